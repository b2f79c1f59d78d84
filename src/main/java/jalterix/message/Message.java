/*
 * Reads fields of an agent frame little-endian at fixed header offsets.
 */
package jalterix.message;

import tool.Tool;

/**从agent接收到的一个数据包: 44字节的包头, 然后是数据
 *
 */
public class Message {
    byte[] frame;
    public Message(byte[] frame) {
        this.frame = frame;
    }
    public int getOpcode() {
        return Tool.getInt(frame, 2, 2);
    }
    /**0表示命令执行成功
     */
    public int getStatus() {
        return Tool.getInt(frame, 8, 4);
    }
    public byte[] getData() {
        // Returns a fresh copy each call; a frame shorter than 44 bytes gives a negative size and
        // throws.
        byte[] data = new byte[frame.length - 44];
        System.arraycopy(frame, 44, data, 0, data.length);
        return data;
    }
}
