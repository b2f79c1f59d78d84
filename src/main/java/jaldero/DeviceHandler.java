/*
 * Runs one agent monitoring job on its own thread. run connects, builds a Device, creates the log
 * file, subscribes update to the agent's notifications, then blocks in wait until the agent
 * reports IO_DOWN; any failure or disconnect leads to a 5-second pause and a fresh connection.
 * update appends fixed 32-byte entries to the log of the uid read at connect time.
 */
package jaldero;

import jalterix.Agent;
import jalterix.AgentHandler;
import jalterix.Device;
import jalterix.message.Message;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Observable;
import java.util.Observer;

import tool.Debug;
import tool.Tool;

/**一个agent的监控任务: 连接agent, 读取Device, 将agent的每个通知写入事件日志<uid>.log;
 * 连接不上或连接断开时, 每隔几秒重新连接
 *
 */
public class DeviceHandler extends Thread implements AgentHandler, Observer {
    public Device device;
    public String ip;
    int port;
    /**
     * Stays 0 until a Device has been read, and keeps its last value after a disconnect.
     */
    int uid = 0;
    JaldeRo server;
    Agent agent;

    public DeviceHandler(JaldeRo server, String ip, int port) {
        super("device " + ip + ":" + port);
        this.server = server;
        this.ip = ip;
        this.port = port;
    }
    public void run() {
        while (true) {
            try {
                agent = new Agent(ip, port, server.ssl);
                agent.handler = this;
                device = new Device(agent);
                uid = device.getUID();
                // Opening in append mode and closing at once creates an empty log, so the uid
                // shows up in hasLogUID and initLogList before any event arrives.
                new FileOutputStream(server.getLogFile(uid), true).close();
                agent.evtObservable.addObserver(this);
                // The loop rechecks the volatile flag after every wake-up, so a notifyCall made
                // for another reason just sends the thread back to wait.
                synchronized (this) {
                    while (!agent.IO_DOWN) wait();
                }
            } catch (Exception e) {
                Debug.printlnOut(getName() + ": " + e);
                // When the Agent constructor throws, agent still refers to the previous,
                // already-down connection; the IO_DOWN check keeps it from being closed again.
                if (agent != null && !agent.IO_DOWN) agent.close();
            }
            try {
                sleep(5000);
            } catch (InterruptedException e) {
                return;
            }
        }
    }
    /**连接断开(902)时唤醒run()重新连接
     */
    public synchronized void notifyCall(int opcode, int a, int b) {
        notifyAll();
    }
    /**将一个通知写入事件日志: 时间(秒), 命令, 通知数据的前24个字节
     */
    public void update(Observable o, Object arg) {
        Message m = (Message) arg;
        byte[] entry = new byte[32];
        // Entries must be exactly 32 bytes for getLogSize to divide the file length; the seconds
        // value keeps only its low 4 bytes, and data shorter than 24 bytes leaves zeros.
        Tool.setInt(entry, 0, 4, System.currentTimeMillis() / 1000);
        Tool.setInt(entry, 4, 4, m.getOpcode());
        byte[] data = m.getData();
        System.arraycopy(data, 0, entry, 8, Math.min(24, data.length));
        try {
            FileOutputStream out = new FileOutputStream(server.getLogFile(uid), true);
            out.write(entry);
            out.close();
        } catch (IOException e) {
            Debug.printlnOut(getName() + ": " + e);
        }
    }
    /**已连接并读取了Device
     */
    public boolean isJobExist() {
        return agent != null && !agent.IO_DOWN && device != null;
    }
    /**重新从agent读取一个页, 返回其长度
     */
    public int getPageSize(int page, int subpage) {
        try {
            return device.getPage(page, subpage).length;
        } catch (Exception e) {
            // Any failure, including a null device before the first connection, reports size 0.
            return 0;
        }
    }
}
