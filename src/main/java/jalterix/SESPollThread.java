/*
 * Every 5 seconds refreshes the readings of each SAFTE device through Device.getDeviceStatus.
 * agent.device is read anew each round, so a device that appears later is picked up. An exception
 * ends the rest of that round and is logged, and polling resumes next round; an interrupt returns
 * at once, while setStop takes effect after the current sleep.
 */
package jalterix;

import jalterix.SAFTE.SAFTEDevice;

import java.util.ArrayList;
import java.util.Iterator;

import tool.Debug;

/**定时刷新agent.device中每个SAFTE设备的状态, device尚未读取时不做任何事
 *
 */
public class SESPollThread implements Runnable {
    Agent agent;
    volatile boolean stop = false;

    public SESPollThread(Agent agent) {
        this.agent = agent;
    }
    public void setStop() {
        stop = true;
    }
    public void run() {
        while (!stop) {
            try {
                Thread.sleep(5000);
                Device dev = agent.device;
                if (stop || dev == null || dev.SAFTEDevices == null) continue;
                for (Iterator it = dev.SAFTEDevices.values().iterator(); it.hasNext();) {
                    ArrayList list = (ArrayList) it.next();
                    for (int i = 0; i < list.size(); i++) {
                        dev.getDeviceStatus((SAFTEDevice) list.get(i));
                    }
                }
            } catch (InterruptedException e) {
                return;
            } catch (Exception e) {
                Debug.printlnOut("SES poll: " + e);
            }
        }
    }
}
