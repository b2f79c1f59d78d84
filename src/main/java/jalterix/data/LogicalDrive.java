/*
 * Wraps one logical-drive record from Device's type-12 reply, with fields named in
 * logicaldrive.def.
 */
package jalterix.data;

import jalterix.Device;

/**阵列卡的一个逻辑盘
 *
 */
public class LogicalDrive extends EIObject {
    public LogicalDrive(byte[] inputBuf, Device dev) {
        super(inputBuf, 12, "logicaldrive.def", dev);
    }
    public int getStatus() {
        return getIntValue("Status");
    }
}
