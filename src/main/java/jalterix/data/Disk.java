/*
 * Wraps one disk record reported by the array controller. The raw buffer is handed to EIObject
 * together with the definition name disk.def, and the getters read named fields through
 * getIntValue, getLongValue and getStringValue. Other getters turn those fields into sizes, status
 * text and speed labels. Every change (spares, clones, copy-and-replace, media scans, reserved
 * space) is delegated to the owning Device and addressed by this disk's logical channel, SCSI ID
 * and LUN; Disk itself adds only a cached reserve-space list.
 */
package jalterix.data;

import jalterix.AgentException;
import jalterix.Device;
import jalterix.EIException;

import tool.Tool;

/**硬盘类型，所有对硬盘进行操作的方法都在Disk中进行
 *
 */
public class Disk extends EIObject{
    /**
     * 硬盘的保留空间列表
     */
    private byte[] reserveSpaceList;
    transient public static final int STATE_MEDIA_SCANING = 1;
    transient public static final int STATE_OFF_LINE = 128;
    /**创建一个硬盘类型
     *
     * @param inputBuf  构造硬盘的数据
     * @param dev   硬盘所属的阵列卡
     */
    public Disk(byte[] inputBuf,Device dev) {
        // The constant 11 and disk.def are passed unchanged to EIObject, which supplies the
        // named-field lookups used below.
        super(inputBuf,11,"disk.def",dev);
    }
    /**将该硬盘所属组中的clone硬盘删除
     *
     * @throws AgentException
     * @throws EIException
     */
    public void deleteClone() throws AgentException, EIException{
        // Calls the same Device operation as setCopyAndReplaceAbort, but takes the source address
        // from this disk's own cloned-drive fields instead of from arguments.
        device.setDiskCopyAndReplaceAbort(getLdChannelNumOfCloned(),
                getScsiIDOfCloned(),getScsiLunOfCloned(),
                getChannel().getLogicalChannelNumber(),getScsiID(),getScsiLun());
    }
    /**删除该硬盘特删除的硬盘所属的spare_pool
     *
     * @throws AgentException
     * @throws EIException
     */
    public void deleteSpare() throws AgentException, EIException{
        // Passes pool id -1, where setGlobalSpare passes 0 and setLocalSpareDrive passes a logical
        // drive id.
        device.addSpareDisk(-1,this);
    }
    /**获取其他路径硬盘列表信息
     *
     * @return  其他路径信息，获取失败返回null
     */
    public byte[] getAltPath(){
        // Offset and length come from the record; any exception from the slice read is swallowed,
        // so callers must handle null.
        int O = getIntValue("AlternatePathListOffset");
        int L = getIntValue("AlternatePathListLength");
        byte[] altBytes = null;
        try {
            altBytes =getByteValue(O,L);
        }catch (Exception Ex){}
        return altBytes;
    }
    /**其他路径磁盘所属逻辑盘编号
     *
     * @return  如果获取失败返回-1，成功返回id
     */
    public int getAltPathLogicalDriveNo(){
        int chlNo = -1;
        byte[] altPath = getAltPath();
        if (altPath != null && altPath.length >= 0x10)
            chlNo = Tool.getInt(altPath, 0, 1) & 0x3f;
        return chlNo;
    }
    /**获取磁盘一个BLOCK的大小
     *
     */
    public long getBlockSize(){
        // Example: a BlockSizeIndex of 9 gives 1 << 9 = 512 bytes per block.
        return 1 << getIntValue("BlockSizeIndex");
    }
    public Channel getChannel(){
        return device.getChannelObject(getLogicalChannelNumber(),0);
    }
    public int getChannelType(){
        return device.getChannelObject(getLogicalChannelNumber(),0).getChannelType();
    }
    public int getCurDataWidth(){
        return getIntValue("CurrentDriveDataWidth");
    }
    public int getCurOffset(){
        return getIntValue("CurrentDriveOffset");
    }
    public int getCurSpeed(){
        return getIntValue("CurrentDriveSpeed");
    }
    /**获取硬盘的大小
     *
     * @return  硬盘大小，单位为M
     */
    public long getDiskSize(){
        // DriveSize counts blocks; shifting right by 20 minus the block-size index converts the
        // count to megabytes. Example: index 9 shifts by 11, so 4,194,304 blocks give 2048. The
        // conversion assumes an index no greater than 20.
        return getLongValue("DriveSize") >> (20 - getIntValue("BlockSizeIndex"));
    }
    public int getDriveState(){
        return getIntValue("DriveState");
    }
    /**获取硬盘的状态信息
     *
     */
    public int getDriveStatus(){
        return getIntValue("DriveStatus");
    }
    /**获取硬盘的状态信息，用任务描述的方式返回
     *
     */
    public String getDriveStatusString(){
        int status = getIntValue("DriveStatus");
        String strStatus = "";
        // Codes without a case fall to default: 0x80 to 0x8e are reported as SCSI devices, and
        // anything else shows its decimal value, so 0x08 gives "Unknow status (8)".
        switch (status) {
            case 0x00:
                strStatus = "New Drive";
                break;
            case 0x01:
                strStatus = "On-Line Drive";
                break;
            case 0x02:
                strStatus = "Used Drive";
                break;
            case 0x03:
                strStatus = "Spare Drive";
                break;
            case 0x04:
                strStatus = "Drive Initialization in Progress";
                break;
            case 0x05:
                strStatus = "Drive Rebuild in Progress";
                break;
            case 0x06:
                strStatus = "Add Drive to Logical Drive in Progress";
                break;
            case 0x07:
                strStatus =
                        "Drive in Progress of Being Migrated (Ceded) Out of Logical Drive";
                break;
            case 0x09:
                strStatus = "Global Spare Drive";
                break;
            case 0x11:
                strStatus = "Drive is in process of Cloning another Drive";
                break;
            case 0x12:
                strStatus = "Drive is a valid Clone of another Drive";
                break;
            case 0x13:
                strStatus = "Drive is in process of Copying from another Drive";
                break;
            case 0x3f:
                strStatus = "Drive Absent";
                break;
            case 0xfc:
                strStatus = "Missing Global Spare Drive";
                break;
            case 0xfd:
                strStatus = "Missing Spare Drive";
                break;
            case 0xfe:
                strStatus = "Missing Drive";
                break;
            case 0xff:
                strStatus = "Failed Drive";
                break;
            default:
                if (status >= 0x80 && status <= 0x8e)
                    strStatus = "SCSI Device";
                else
                    strStatus = "Unknow status (" + status + ")";
                break;
        }
        return strStatus;
    }
    /**获取硬盘固件信息
     *
     */
    public String getFWString(){
        int O = getIntValue("FWRevStringStartingOffset");
        int L = getIntValue("FWRevStringLength");
        return getStringValue(O, L);
    }
    /**获取被clone硬盘的逻辑通道
     *
     */
    public int getLdChannelNumOfCloned(){
        return getIntValue("LogicalDriveChannelnumberofdrivebeingcloned");
    }
    public int getLogicalChannelNumber(){
        return getIntValue("LogicalChannelNumber");
    }
    /**获取硬盘所属的逻辑盘ID
     *
     */
    public int getLogicalDriveID(){
        return getIntValue("LogicalDriveID");
    }
    /**获取硬盘所属逻辑盘的描述
     *
     */
    public String getLogicalDriveIdString(){
        // Hex without a prefix: 26 gives "1a", and 0 gives "None".
        String id=Integer.toHexString(getLogicalDriveID());
        if(id.equals("0"))
            id="None";
        return id;
    }
    /**获取硬盘block的数量
     *
     */
    public long getNumberOfBlock(){
        // Raw block count; getDiskSize converts it to megabytes using the block-size index.
        return getLongValue("DriveSize");
    }
    public int getPhysicalChannelNumber(){
        return getIntValue("PhysicalChannelNumber");
    }
    /**获取硬盘的保留空间列表，结果保存在reserveSpaceList中
     * 
     */
    public void getReserveSpaceList(){
        // Fetched from the device only once and then cached; on failure the trace is printed and
        // the field stays null, so the next call retries. The result is kept only in the field,
        // not returned.
        if(reserveSpaceList==null){
        try{
            reserveSpaceList=device.getDiskReserveSpaceValueList(getLogicalChannelNumber(),getScsiID(),getScsiLun());
        }catch(Exception ex){ex.printStackTrace();}
        }
    }
    public int getReservedSpaceSize(){
        return getIntValue("DriveReservedSpaceSize");
    }
    public int getScsiID(){
        return getIntValue("SCSIID");
    }
    public int getScsiIDOfCloned(){
        return getIntValue("SCSIIDofdrivebeingcloned");
    }
    public int getScsiLun(){
        return getIntValue("SCSILUN");
    }
    /**获取被clone硬盘的SCSI LUN
     *
     */
    public int getScsiLunOfCloned(){
        return getIntValue("SCSILUNofdrivebeingcloned");
    }
    /**获取硬盘编号
     *
     */
    public String getSerialNumber(){
        int O = getIntValue("SerialNumberStringStartingOffset");
        int L = getIntValue("SerialNumberStringLength");
        return getStringValue(O, L);
    }
    /**获取硬盘的槽位号
     * 
     */
    public int getSlotNumber(){
        return getIntValue("SlotNumber");
    }
    /**硬盘所在的spare pool编号
     *
     * @return 没有spare pool ID，返回-1
     */
    public int getSparePoolId() {
        // Only a global spare (status 0x09) has a pool; its id is the low byte of LogicalDriveID,
        // so 0x0103 gives 3.
        if (getDriveStatus() == 0x09) {
            return getIntValue("LogicalDriveID") & 0xFF;
        } else
            return -1;
    }
    /**硬盘的速度
     *
     */
    public String getSpeedString(){
        String rc=null;
        // Fiber (also with 64 added to the type), SATA and SAS treat the code as a divisor of
        // 3200, except the SATA/SAS codes 0x15 and 0xa. PATA uses its table and then the same
        // divisor. All other types use their table and then 250 divided by the code.
        int value=getIntValue("CurrentDriveSpeed");
        float v=value;
        int type = getChannelType();
        // Example: fiber with code 32 gives 3200/32 = 100; SATA with code 0xa gives 300 directly.
        if(type==Channel.FIBER||type-64==Channel.FIBER||type==Channel.SATA||type==Channel.SAS){
            if((type==Channel.SATA||type==Channel.SAS)&&value==0x15)
                v=150;
            else if((type==Channel.SATA||type==Channel.SAS)&&value==0xa)
                v=300;
            else
                v=3200/v;
        }else{
            if(type==Channel.PATA){
                switch(value){
                    case 0x00: rc="Auto";
                    break;
                    case 0x15: rc="150 Mhz";
                    break;
                    case 0x18: rc="133 Mhz";
                    break;
                    case 0x20: rc="100 Mhz";
                    break;
                    case 0x30: rc="66 Mhz";
                    break;
                    case 0x48: rc="44 Mhz";
                    break;
                    case 0x60: rc="33 Mhz";
                    break;
                    default:
                        v=3200/v;
                }
            }else{
               switch(value){
                case 0x00:
                    rc="Async";
                    break;
                case 0x08:
                    rc="160 Mhz";
                    break;
                case 0x09:
                    rc="80 Mhz";
                    break;
                case 0x0A:
                    rc="40 Mhz";
                    break;
                case 0x0B:
                    rc="33 Mhz";
                    break;
                case 0x0C:
                    rc="20 Mhz";
                    break;
                case 0xFA:
                    rc="1 Mhz";
                    break;
                default:
                    v=250/v;
                }
            }
        }
        // Computed values are truncated to one decimal: 3200/0x30 = 66.666… becomes 66.6, giving
        // "66.6 Mhz".
        if(rc==null) {
            v = v * 10;
            v=(int)v;
            v = v / 10;
            rc = Float.toString(v) + " Mhz";
        }
        // Any result containing a space becomes a whole number plus "MB": the number is truncated,
        // multiplied by 2 to the data-width power on SCSI, and the M is taken from the unit.
        // Example: SCSI code 0x0C with width 1 gives 20 × 2 = "40MB". "Auto" and "Async" contain
        // no space and pass through unchanged.
        int index=rc.indexOf(" ");
        if(index!=-1){
            float vv=Float.parseFloat(rc.substring(0,index));
            if(type==Channel.SCSI)
                vv= vv* (1 << getCurDataWidth());
            rc=Integer.toString((int)vv)+rc.substring(index+1,index+2)+"B";
        }
        return rc;
    }
    /**不格式化空间的大小
     *
     */
    public long getUnformattedCap() {
        return getLongValue("UnformattedCapacityofDrive");
    }
    /**获取硬盘的说明信息
     *
     */
    public String getVendor() {
        int O = getIntValue("DriveModelStringStartingOffset");
        int L = getIntValue("DriveModelStringLength");
        return getStringValue(O, L);
    }
    /**硬盘的World Wide Name,硬盘的唯一标示
     *
     */
    public String getWWNName() {
        int O = getIntValue("DeviceNodeNameWWNOffset");
        int L = getIntValue("DeviceNodeNameWWNLength");
        return getStringValue(O, L);
    }
    /**根据硬盘状态判断硬盘好坏
     *
     * @return  硬盘状态值小于0x3f时返回true
     */
    public boolean isGood(){
        // Every code from 0x3f up counts as bad: absent, the SCSI-device codes 0x80 to 0x8e, and
        // the missing or failed codes 0xfc to 0xff.
        if(getDriveStatus()<0x3f)
            return true;
        else
            return false;
    }
    /**判断硬盘是否属于scsi通道或fiber通道
     *
     * @return  true:属于scsi或fiber通道; false:属于其他通道
     */
    public boolean isScsiChannel(){
        if(getChannelType()==Channel.SCSI||getChannelType()==Channel.FIBER)
            return true;
        else
            return false;
    }
    /**将当前的磁盘设置为一个clone硬盘
     *
     * @param replace   true:将被clone硬盘替换桑；fasle：保留
     * @param beCopiedLogicalChannelNumber  被copy的逻辑通道
     * @param beCopiedScsiId    被copy的组编号
     * @param beCopiedScsiLun   被copy的磁盘编号
     * @throws AgentException
     * @throws EIException
     */
    public void setClone(boolean replace, int beCopiedLogicalChannelNumber,
            int beCopiedScsiId,int beCopiedScsiLun) throws AgentException, EIException{
        // The source disk's address goes first and this disk, the target, second; replace is
        // passed through unchanged.
        device.setDiskClone(replace, beCopiedLogicalChannelNumber,beCopiedScsiId,
                beCopiedScsiLun,getChannel().getLogicalChannelNumber(),getScsiID(),getScsiLun());
    }
    /**从被copy的硬盘中拷贝数据并存储到current硬盘上
     *
     * @param beCopiedLogicalChannelNumber
     * @param beCopiedScsiId
     * @param beCopiedScsiLun
     * @throws AgentException
     * @throws EIException
     */
    public void setCopyAndReplace(int beCopiedLogicalChannelNumber,
            int beCopiedScsiId,int beCopiedScsiLun) throws AgentException, EIException{
        // Same argument order as setClone: the source first, then this disk as the destination.
        device.setDiskCopyAndReplace(beCopiedLogicalChannelNumber, beCopiedScsiId,
                beCopiedScsiLun,getChannel().getLogicalChannelNumber(),getScsiID(),getScsiLun());
    }
    /**取消将被copy硬盘中拷贝数据存储到current盘
     *
     * @param beCopiedLogicalChannelNumber
     * @param beCopiedScsiId
     * @param beCopiedScsiLun
     * @throws AgentException
     * @throws EIException
     */
    public void setCopyAndReplaceAbort(int beCopiedLogicalChannelNumber,
            int beCopiedScsiId,int beCopiedScsiLun) throws AgentException, EIException{
        device.setDiskCopyAndReplaceAbort(beCopiedLogicalChannelNumber, beCopiedScsiId,
                beCopiedScsiLun,getChannel().getLogicalChannelNumber(),getScsiID(),getScsiLun());

    }
    /**设置该磁盘为Global Spare Drive，当有盘坏时，这种盘可以顶替坏盘数据
     *
     * @throws AgentException
     * @throws EIException
     */
    public void setGlobalSpare() throws AgentException, EIException{
        // Pool 0 here, against -1 in deleteSpare and a logical drive id in setLocalSpareDrive.
        device.addSpareDisk(0,this);
    }
    /**设置该磁盘为某个特定组所对应的硬盘。
     *
     * @param logicalDriveId  组编号
     * @throws AgentException
     * @throws EIException
     */
    public void setLocalSpareDrive(int logicalDriveId) throws AgentException, EIException {
        device.addSpareDisk(logicalDriveId, this);
    }
    /**磁盘扫描
     *
     * @param mode  扫描的类型
     * @param priority  扫描的优先级
     * @throws AgentException
     * @throws EIException
     */
    public void setMediaScan(int mode,int priority) throws AgentException, EIException{
        device.setDiskMediaScan(this,mode,priority);
    }
    /**取消磁盘扫描
     *
     * @throws AgentException
     * @throws EIException
     */
    public void setMediaScanAbort() throws AgentException, EIException{
        device.setDiskMediaScanAbort(this);
    }
    /**将被clone盘替换掉
     *
     * @throws AgentException
     * @throws EIException
     */
    public void setReplaceClone() throws AgentException, EIException{
        // Like deleteClone, the source address comes from this disk's cloned-drive fields rather
        // than from arguments.
        device.setReplaceClone(getLdChannelNumOfCloned(),getScsiIDOfCloned(),
                getScsiLunOfCloned(), getChannel().getLogicalChannelNumber(),
                getScsiID(),getScsiLun());
    }
    /**设置或者移除当前硬盘上的保留空间
     *
     * @param remove  true:移除保留空间; false:设置保留空间
     * @throws AgentException
     * @throws EIException
     */
    public void setReservedSpace(boolean remove) throws AgentException, EIException{
        // Only two codes are ever sent: 0xff for removal and 2 for setting a reservation.
        int reserveSpace=0xff;
        if(!remove)
        	reserveSpace=2;
        device.setDiskReserveSpace(getLogicalChannelNumber(),getScsiID(),
                getScsiLun(),reserveSpace);
    }
    public String toString(){
        // Shows the raw DriveStatus number, not the text from getDriveStatusString.
        return "Disk(L:"+getLogicalChannelNumber()+",P:"+getPhysicalChannelNumber()+",id:"
        +getScsiID()+",Slot:"+getSlotNumber()+", status:"+getDriveStatus()+")";
    }
}
