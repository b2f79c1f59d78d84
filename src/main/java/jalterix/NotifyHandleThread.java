/*
 * Drains queued notification frames one at a time from index 0, wrapping each in a Message and
 * delivering it synchronously to the observers, so a slow observer delays the rest. While the
 * queue is empty it sleeps 5 ms, and an interrupt during that sleep ends the thread.
 */
package jalterix;

import jalterix.concurrent.CopyOnWriteArrayList;
import jalterix.message.Message;

import java.util.Observable;

/**按顺序将notifyBuf中的通知交给observable, 被中断时结束
 *
 */
public class NotifyHandleThread implements Runnable {
    CopyOnWriteArrayList notifyBuf;
    Observable observable;

    public NotifyHandleThread(Agent agent, CopyOnWriteArrayList notifyBuf, Observable observable) {
        this.notifyBuf = notifyBuf;
        this.observable = observable;
    }
    public void run() {
        try {
            while (true) {
                if (notifyBuf.isEmpty()) {
                    Thread.sleep(5);
                } else {
                    observable.notifyObservers(new Message((byte[]) notifyBuf.remove(0)));
                }
            }
        } catch (InterruptedException e) {
        }
    }
}
