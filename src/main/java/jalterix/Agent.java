/*
 * Wraps one agent connection: send frames a request with a 44-byte header and hands it to
 * IOService for the reply, while IO_DOWN and evtObservable let other threads follow the connection
 * state and its notifications. device is set by the Device constructor once the card has been
 * read.
 */
package jalterix;

import jalterix.message.Message;

import java.io.IOException;
import java.util.Observable;

import tool.Tool;

/**与一个阵列卡agent的连接
 *
 */
public class Agent {
    public boolean useSSL;
    public volatile boolean IO_DOWN = false;
    public AgentHandler handler;
    /**agent发出的每个通知都会交给它的observer
     */
    public Observable evtObservable = new Observable() {
        public void notifyObservers(Object arg) {
            // Observable notifies only when its changed flag is set, so setting it on every call
            // makes each notification reach the observers.
            setChanged();
            super.notifyObservers(arg);
        }
    };
    public Device device;
    IOService io;
    int reqId = 0;

    public Agent(String ip, int port, boolean useSSL) throws IOException {
        this.useSSL = useSSL;
        io = new IOService(this, ip, port);
    }
    /**发送请求并返回回复, 请求编号从1开始, 不为0
     *
     * @param opcode  命令
     * @param params  参数, 每个4字节
     */
    public Message send(int opcode, int[] params) throws AgentException {
        byte[] data = new byte[44 + params.length * 4];
        System.arraycopy(IOService.MAGICCODE, 0, data, 0, 2);
        Tool.setInt(data, 2, 2, opcode);
        synchronized (this) {
            // Incremented under the lock so concurrent senders get distinct ids; after the counter
            // wraps through negative values, 0 is skipped.
            if (++reqId == 0) reqId++;
            Tool.setInt(data, 12, 4, reqId);
        }
        Tool.setInt(data, 20, 4, params.length * 4);
        for (int i = 0; i < params.length; i++) {
            Tool.setInt(data, 44 + i * 4, 4, params[i]);
        }
        return io.sendAndReceive(data);
    }
    public void close() {
        io.close();
    }
}
