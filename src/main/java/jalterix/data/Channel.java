/*
 * Wraps one channel record from Device's type-10 reply, reading fields by the names in
 * channel.def. The constants hold the numeric channel type codes 0 to 4.
 */
package jalterix.data;

import jalterix.Device;

/**阵列卡的一个通道
 *
 */
public class Channel extends EIObject {
    public static final int SCSI = 0;
    public static final int FIBER = 1;
    public static final int SATA = 2;
    public static final int SAS = 3;
    public static final int PATA = 4;

    public Channel(byte[] inputBuf, Device dev) {
        super(inputBuf, 10, "channel.def", dev);
    }
    public int getLogicalChannelNumber() {
        return getIntValue("LogicalChannelNumber");
    }
    public int getChannelType() {
        return getIntValue("ChannelType");
    }
}
