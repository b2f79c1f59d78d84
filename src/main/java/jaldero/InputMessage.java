/*
 * Holds one client request as its own copy of the received bytes and reads header fields
 * little-endian at fixed offsets.
 */
package jaldero;

import java.util.zip.CRC32;

import tool.Tool;

/**客户端发来的一个请求: 52字节的包头, 然后是数据
 *
 */
public class InputMessage {
    byte[] msg;

    public InputMessage(byte[] buf, int len) {
        msg = new byte[len];
        System.arraycopy(buf, 0, msg, 0, len);
    }
    /**读取包头的字段
     *
     * @param field  2:命令, 16:个数, 2048:数据长度
     */
    public int getValue(int field) {
        switch (field) {
        case 2:
            return Tool.getInt(msg, 2, 2);
        case 16:
            return Tool.getInt(msg, 16, 4);
        default:
            return Tool.getInt(msg, 20, 4);
        }
    }
    /**检查包头
     *
     * @return  350:正确; 347:长度不足52, magic错误或CRC不符
     */
    public int checkHeaderCRC() {
        if (msg.length < 52 || msg[0] != (byte) 0xfa || msg[1] != (byte) 0xae) return 347;
        CRC32 crc = new CRC32();
        crc.update(msg, 8, 44);
        // getLong keeps the stored CRC unsigned; getInt would turn a value such as 0x80000000
        // negative and it would never equal crc.getValue().
        return Tool.getLong(msg, 4, 4) == crc.getValue() ? 350 : 347;
    }
}
