/*
 * Holds the single int Device.getPeripheralDeviceStatus reads from the first four bytes of the
 * command 5 reply.
 */
package jalterix.data;

/**阵列卡的外围设备状态
 *
 */
public class PeripheralDeviceStatus {
    int redundantStatus;

    public PeripheralDeviceStatus(int redundantStatus) {
        this.redundantStatus = redundantStatus;
    }
    public int getRedundantStatus() {
        return redundantStatus;
    }
}
