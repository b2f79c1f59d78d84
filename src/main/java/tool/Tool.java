/*
 * Reads and writes unsigned little-endian numbers in byte arrays for both the client and agent
 * protocols.
 */
package tool;

/**字节数组的读写工具, 所有数值都是little-endian
 *
 */
public class Tool {
    public static int getInt(byte[] b, int off, int len) {
        return (int) getLong(b, off, len);
    }
    /**读取len(1-8)个字节的无符号数值
     */
    public static long getLong(byte[] b, int off, int len) {
        // Reads from the highest byte down, shifting left each step: bytes 34 12 with len 2 give
        // 0x12, then 0x1234 = 4660; with len 8 a set top bit makes the result negative.
        long value = 0;
        for (int i = len - 1; i >= 0; i--) {
            value = (value << 8) | (b[off + i] & 0xff);
        }
        return value;
    }
    public static String getIPString(byte[] b, int off) {
        return (b[off] & 0xff) + "." + (b[off + 1] & 0xff) + "." + (b[off + 2] & 0xff) + "." + (b[off + 3] & 0xff);
    }
    public static void printHexBytes(byte[] b, String title) {
        StringBuffer sb = new StringBuffer(title);
        for (int i = 0; i < b.length; i++) {
            // OR-ing 0x100 and dropping the first char forces two digits: 0x5 becomes "105",
            // printed as "05".
            sb.append(' ').append(Integer.toHexString((b[i] & 0xff) | 0x100).substring(1));
        }
        Debug.printlnOut(sb.toString());
    }
    public static void setInt(byte[] b, int off, int len, long value) {
        for (int i = 0; i < len; i++) {
            // Only the low len bytes are written; 0x100000005 with len 4 stores 5.
            b[off + i] = (byte) (value >> (8 * i));
        }
    }
}
