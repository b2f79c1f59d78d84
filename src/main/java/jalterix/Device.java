/*
 * Models one array card read through an Agent. The constructor loads the controller page, then the
 * channel, disk and logical-drive records, then the SAFTE layout, and publishes itself as
 * agent.device only at the end, so pollers never see a half-built object. Every command goes
 * through the private send, which turns a nonzero reply status into EIException, while
 * AgentException from the connection passes through unchanged. Later calls either read status,
 * such as pages and SAFTE readings, or send disk commands whose arguments become 4-byte ints in
 * the order listed.
 */
package jalterix;

import jalterix.SAFTE.Battery;
import jalterix.SAFTE.SAFTEDevice;
import jalterix.SAFTE.SAFTEUnit;
import jalterix.SAFTE.TemperatureSensor;
import jalterix.SAFTE.VoltageSensor;
import jalterix.data.Channel;
import jalterix.data.DataManager;
import jalterix.data.Disk;
import jalterix.data.EIObject;
import jalterix.data.LogicalDrive;
import jalterix.data.PeripheralDeviceStatus;
import jalterix.message.Message;

import java.util.ArrayList;
import java.util.HashMap;

import tool.Tool;

/**一个阵列卡: 创建时从agent读取控制器页, 通道, 硬盘, 逻辑盘和SAFTE设备
 *
 */
public class Device {
    public Agent agent;
    public DataManager dataManager = new DataManager();
    /**SAFTEUnit到其SAFTEDevice列表的映射, 没有SAFTE设备时为null
     */
    public HashMap SAFTEDevices;
    EIObject page10;

    public Device(Agent agent) throws AgentException, EIException {
        this.agent = agent;
        // Field names such as UID and the name offsets come from controller.def, and every getter
        // below reads this one page.
        page10 = new EIObject(getPage(1, 0), 1, "controller.def", this);
        for (int type = 10; type <= 12; type++) {
            // Each record is a 4-byte length followed by that many bytes; lengths 3 and 2 move off
            // from 0 to 7 to 13, and a truncated reply throws ArrayIndexOutOfBoundsException.
            byte[] data = send(2, new int[] {type}).getData();
            ArrayList list = new ArrayList();
            for (int off = 0; off < data.length;) {
                byte[] rec = new byte[Tool.getInt(data, off, 4)];
                System.arraycopy(data, off + 4, rec, 0, rec.length);
                off += 4 + rec.length;
                list.add(type == 10 ? new Channel(rec, this) : type == 11 ? new Disk(rec, this) : new LogicalDrive(rec, this));
            }
            // Each of the three types gets a list, empty when the reply had no data, so
            // getEIObjects returns non-null for 10, 11 and 12.
            dataManager.put(new Integer(type), list);
        }
        byte[] data = send(3, new int[0]).getData();
        HashMap units = new HashMap();
        // Each 12-byte record holds unit number, unit type and device type; records (1,2,3) and
        // (1,2,5) give one unit 1 holding a TemperatureSensor at index 0 and a VoltageSensor at
        // index 1.
        for (int off = 0; off < data.length; off += 12) {
            Integer number = new Integer(Tool.getInt(data, off, 4));
            // SAFTEUnit has no equals or hashCode, so units maps each number to the single
            // instance that keys SAFTEDevices; a unit's type is taken from its first record.
            SAFTEUnit unit = (SAFTEUnit) units.get(number);
            if (unit == null) {
                units.put(number, unit = new SAFTEUnit(number.intValue(), Tool.getInt(data, off + 4, 4)));
                if (SAFTEDevices == null) SAFTEDevices = new HashMap();
                SAFTEDevices.put(unit, new ArrayList());
            }
            ArrayList list = (ArrayList) SAFTEDevices.get(unit);
            int type = Tool.getInt(data, off + 8, 4);
            SAFTEDevice dev = type == 3 ? new TemperatureSensor() : type == 5 ? new VoltageSensor() : type == 11 ? new Battery() : new SAFTEDevice();
            dev.unit = unit;
            // index is the device's position within its unit, the second argument getDeviceStatus
            // sends.
            dev.index = list.size();
            dev.typeCode = type;
            list.add(dev);
        }
        // Set last so SESPollThread sees the device only after every list is filled.
        agent.device = this;
    }
    /**发送命令, agent回复非0状态时抛出EIException
     */
    private Message send(int opcode, int[] params) throws AgentException, EIException {
        Message m = agent.send(opcode, params);
        if (m.getStatus() != 0) throw new EIException(opcode, m.getStatus());
        return m;
    }
    /**从agent读取一个页
     */
    public byte[] getPage(int page, int subpage) throws AgentException, EIException {
        return send(1, new int[] {page, subpage}).getData();
    }
    /**控制器页(page 1, subpage 0)
     */
    public EIObject getPage10() {
        return page10;
    }
    public int getUID() {
        return page10.getIntValue("UID");
    }
    public String getModelName() {
        return page10.getStringValue(page10.getIntValue("ModelNameOffset"), page10.getIntValue("ModelNameLength"));
    }
    public String getControllerName() {
        return page10.getStringValue(page10.getIntValue("ControllerNameOffset"), page10.getIntValue("ControllerNameLength"));
    }
    public int getRedundantCfg() {
        return page10.getIntValue("RedundantCfg");
    }
    public PeripheralDeviceStatus getPeripheralDeviceStatus() {
        try {
            return new PeripheralDeviceStatus(Tool.getInt(send(5, new int[0]).getData(), 0, 4));
        } catch (Exception e) {
            // Failures become unchecked, so callers of this getter need not declare AgentException
            // or EIException.
            throw new IllegalStateException(e);
        }
    }
    /**从agent读取SAFTE设备的状态, 数值和安全范围
     */
    public void getDeviceStatus(SAFTEDevice dev) throws AgentException, EIException {
        // The reply holds four little-endian ints in order: status, value, low limit and high
        // limit.
        byte[] data = send(4, new int[] {dev.unit.number, dev.index}).getData();
        dev.status = Tool.getInt(data, 0, 4);
        dev.value = Tool.getInt(data, 4, 4);
        dev.low = Tool.getInt(data, 8, 4);
        dev.high = Tool.getInt(data, 12, 4);
    }
    public Channel getChannelObject(int logicalChannel, int n) {
        // Linear search by logical channel number; returns null when no channel matches.
        ArrayList channels = dataManager.getEIObjects(10);
        for (int i = 0; i < channels.size(); i++) {
            Channel c = (Channel) channels.get(i);
            if (c.getLogicalChannelNumber() == logicalChannel) return c;
        }
        return null;
    }
    /**将硬盘加入spare pool
     *
     * @param logicalDriveId  -1:移除; 0:global spare; 其他: 该逻辑盘的local spare
     */
    public void addSpareDisk(int logicalDriveId, Disk disk) throws AgentException, EIException {
        send(10, new int[] {disk.getLogicalChannelNumber(), disk.getScsiID(), disk.getScsiLun(), logicalDriveId});
    }
    public void setDiskClone(boolean replace, int ldChannel, int scsiId, int scsiLun, int channel, int id, int lun) throws AgentException, EIException {
        // The agent receives the channel, id, lun triple first and the ldChannel, scsiId, scsiLun
        // triple last, the reverse of the parameter order; the three commands below use the same
        // order without the flag.
        send(11, new int[] {channel, id, lun, replace ? 1 : 0, ldChannel, scsiId, scsiLun});
    }
    public void setDiskCopyAndReplace(int ldChannel, int scsiId, int scsiLun, int channel, int id, int lun) throws AgentException, EIException {
        send(12, new int[] {channel, id, lun, ldChannel, scsiId, scsiLun});
    }
    public void setDiskCopyAndReplaceAbort(int ldChannel, int scsiId, int scsiLun, int channel, int id, int lun) throws AgentException, EIException {
        send(13, new int[] {channel, id, lun, ldChannel, scsiId, scsiLun});
    }
    public void setReplaceClone(int ldChannel, int scsiId, int scsiLun, int channel, int id, int lun) throws AgentException, EIException {
        send(14, new int[] {channel, id, lun, ldChannel, scsiId, scsiLun});
    }
    public void setDiskMediaScan(Disk disk, int mode, int priority) throws AgentException, EIException {
        send(15, new int[] {disk.getLogicalChannelNumber(), disk.getScsiID(), disk.getScsiLun(), mode, priority});
    }
    public void setDiskMediaScanAbort(Disk disk) throws AgentException, EIException {
        send(16, new int[] {disk.getLogicalChannelNumber(), disk.getScsiID(), disk.getScsiLun()});
    }
    public void setDiskReserveSpace(int channel, int id, int lun, int reserveSpace) throws AgentException, EIException {
        send(17, new int[] {channel, id, lun, reserveSpace});
    }
    public byte[] getDiskReserveSpaceValueList(int channel, int id, int lun) throws AgentException, EIException {
        return send(18, new int[] {channel, id, lun}).getData();
    }
}
