package jalterix.SAFTE;

/**SAFTE单元中的一个设备, typeCode: 1 电源, 2 风扇, 3 温度, 5 电压, 11 电池;
 * 状态, 数值和安全范围由Device.getDeviceStatus设置
 *
 */
public class SAFTEDevice {
    public SAFTEUnit unit;
    public int index;
    public int typeCode;
    public int status;
    public int value;
    public int low;
    public int high;

    /**
     * Status stays 0, not failed, until getDeviceStatus first sets it.
     */
    public boolean isFail() {
        return status != 0;
    }
}
