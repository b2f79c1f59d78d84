/*
 * Wraps a raw record and reads named fields at the offsets and lengths a def resource gives.
 * Tables are parsed once per file name and cached in a static map shared by every instance, so all
 * objects of one kind use one table.
 */
package jalterix.data;

import jalterix.Device;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.HashMap;

import tool.Tool;

/**阵列卡的一个数据对象, 字段的位置由def文件给出, 每行一个字段: 名称 偏移 长度
 *
 */
public class EIObject {
    static HashMap defs = new HashMap();
    public byte[] source;
    public Device device;
    HashMap fields;

    public EIObject(byte[] inputBuf, int type, String defFile, Device dev) {
        source = inputBuf;
        device = dev;
        fields = getDef(defFile);
    }
    /**读取def文件, 每个文件只读取一次
     *
     * @return  字段名称到{偏移, 长度}的映射
     */
    public static synchronized HashMap getDef(String defFile) {
        HashMap def = (HashMap) defs.get(defFile);
        if (def == null) {
            def = new HashMap();
            try {
                // The name resolves relative to this class's package; a missing resource makes the
                // reader constructor throw, which surfaces as IllegalStateException and caches
                // nothing, so the next call tries again.
                BufferedReader r = new BufferedReader(new InputStreamReader(EIObject.class.getResourceAsStream(defFile)));
                for (String line; (line = r.readLine()) != null;) {
                    String[] f = line.trim().split("\\s+");
                    // Lines that do not split into exactly three tokens, such as blank ones, are
                    // skipped.
                    if (f.length == 3) {
                        def.put(f[0], new int[] {Integer.parseInt(f[1]), Integer.parseInt(f[2])});
                    }
                }
                r.close();
            } catch (Exception e) {
                throw new IllegalStateException("def file " + defFile, e);
            }
            defs.put(defFile, def);
        }
        return def;
    }
    public int getIntValue(String name) {
        return (int) getLongValue(name);
    }
    public long getLongValue(String name) {
        int[] f = (int[]) fields.get(name);
        // An unknown name leaves f null and throws NullPointerException; the value is unsigned
        // little-endian.
        return Tool.getLong(source, f[0], f[1]);
    }
    public byte[] getByteValue(int off, int len) {
        byte[] b = new byte[len];
        System.arraycopy(source, off, b, 0, len);
        return b;
    }
    public String getStringValue(int off, int len) {
        // Uses the platform charset; trim also strips NUL padding, as it removes every char up to
        // U+0020.
        return new String(source, off, len).trim();
    }
}
