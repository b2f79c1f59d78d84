/*
 * Builds the reply frames the server sends to clients. Each public method packs its own payload
 * with Tool's little-endian setInt and hands it to create, which reuses the request's 52-byte
 * header, stamps the magic, status and payload length, then recomputes the header CRC. Most
 * replies carry status 350, the same code checkHeaderCRC returns for a good header, while
 * createMsg sends any status with an empty payload.
 */
package jaldero;

import jalterix.Device;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.zip.CRC32;

import tool.Tool;

/**生成回复客户端的数据包: 与请求相同的包头(状态为rc, CRC重新计算), 然后是数据
 *
 */
public class CreateOutputMsg {
    byte[] create(InputMessage in, int rc, byte[] data) {
        byte[] out = new byte[52 + data.length];
        // The request header is copied only up to its real length, so a short request leaves the
        // rest of the reply header zero; status and length are overwritten below either way.
        System.arraycopy(in.msg, 0, out, 0, Math.min(52, in.msg.length));
        out[0] = (byte) 0xfa;
        out[1] = (byte) 0xae;
        Tool.setInt(out, 8, 4, rc);
        Tool.setInt(out, 20, 4, data.length);
        System.arraycopy(data, 0, out, 52, data.length);
        CRC32 crc = new CRC32();
        // The CRC covers bytes 8 through 51 only, so it must be computed after status and length
        // are written; it is stored at 4, outside that range, and the payload itself is not
        // covered.
        crc.update(out, 8, 44);
        Tool.setInt(out, 4, 4, crc.getValue());
        return out;
    }
    static void setIP(byte[] b, int off, String ip) {
        // Each of the first four dot-separated parts becomes one byte in written order, so the
        // loopback address gives 7f 00 00 01, the same bytes as the little-endian int 0x0100007f;
        // fewer than four parts throws.
        String[] part = ip.split("\\.");
        for (int i = 0; i < 4; i++) {
            b[off + i] = (byte) Integer.parseInt(part[i]);
        }
    }
    public byte[] createMsg(InputMessage in, int rc) {
        return create(in, rc, new byte[0]);
    }
    /**个数, 然后每个DeviceHandler: uid, IPv4地址, 端口, 任务是否运行
     */
    public byte[] createGetAllDevice(InputMessage in, List list) {
        // Each device takes a 16-byte slot after the 4-byte count; with one device the reply
        // carries the count at byte 52, uid at 56, address at 60, port at 64 and the job flag at
        // 68.
        byte[] data = new byte[4 + 16 * list.size()];
        Tool.setInt(data, 0, 4, list.size());
        for (int i = 0; i < list.size(); i++) {
            DeviceHandler devH = (DeviceHandler) list.get(i);
            Tool.setInt(data, 4 + 16 * i, 4, devH.uid);
            setIP(data, 8 + 16 * i, devH.ip);
            Tool.setInt(data, 12 + 16 * i, 4, devH.port);
            Tool.setInt(data, 16 + 16 * i, 4, devH.isJobExist() ? 1 : 0);
        }
        return create(in, 350, data);
    }
    public byte[] createGetAuthenticateKey(InputMessage in, byte[] key) {
        return create(in, 350, key);
    }
    /**设备个数, 0; 然后每个设备: uid, IPv4地址, 端口, 型号名称长度, 控制器名称长度, 错误码个数, 0, 0,
     * 型号名称, 控制器名称, 每个错误码: 错误码(2字节), 个数(2字节)
     */
    public byte[] createGetDeviceErrInfo(InputMessage in, HashMap errDevice, int dataLen) {
        // dataLen must be at least 8 plus, for each device, 32 + model length + name length + 4
        // per error code; a smaller value throws ArrayIndexOutOfBoundsException, a larger one
        // sends trailing zeros.
        byte[] data = new byte[dataLen];
        Tool.setInt(data, 0, 4, errDevice.size());
        int off = 8;
        for (Iterator it = errDevice.entrySet().iterator(); it.hasNext();) {
            Map.Entry e = (Map.Entry) it.next();
            Device dev = (Device) e.getKey();
            HashMap errData = (HashMap) e.getValue();
            DeviceHandler devH = (DeviceHandler) dev.agent.handler;
            byte[] model = dev.getModelName().getBytes();
            byte[] name = dev.getControllerName().getBytes();
            Tool.setInt(data, off, 4, dev.getUID());
            setIP(data, off + 4, devH.ip);
            Tool.setInt(data, off + 8, 4, devH.port);
            Tool.setInt(data, off + 12, 4, model.length);
            Tool.setInt(data, off + 16, 4, name.length);
            Tool.setInt(data, off + 20, 4, errData.size());
            // The fixed part is 32 bytes, so its last 8 bytes stay zero, as does the word at 4 of
            // the payload.
            off += 32;
            System.arraycopy(model, 0, data, off, model.length);
            System.arraycopy(name, 0, data, off + model.length, name.length);
            off += model.length + name.length;
            // off advances by 4 in the loop header for each pair; pairs come out in HashMap
            // iteration order, which is not fixed.
            for (Iterator codes = errData.entrySet().iterator(); codes.hasNext(); off += 4) {
                Map.Entry code = (Map.Entry) codes.next();
                Tool.setInt(data, off, 2, ((Integer) code.getKey()).intValue());
                Tool.setInt(data, off + 2, 2, ((Integer) code.getValue()).intValue());
            }
        }
        return create(in, 350, data);
    }
    public byte[] createGetDevicePage(InputMessage in, DeviceHandler devH, byte[] page) {
        return create(in, 350, page);
    }
    /**uid, 第一条的编号, 然后是日志条目
     */
    public byte[] createGetEventLog(InputMessage in, byte[] entries, int first, int uid) {
        byte[] data = new byte[8 + entries.length];
        Tool.setInt(data, 0, 4, uid);
        Tool.setInt(data, 4, 4, first);
        System.arraycopy(entries, 0, data, 8, entries.length);
        return create(in, 350, data);
    }
    public byte[] createGetEvtLogSize(InputMessage in, int uid, int size) {
        byte[] data = new byte[8];
        Tool.setInt(data, 0, 4, uid);
        Tool.setInt(data, 4, 4, size);
        return create(in, 350, data);
    }
}
