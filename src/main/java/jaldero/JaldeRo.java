/*
 * Holds the server's shared state: passwords, RSA key pair, monitoring jobs, proxy addresses and
 * the log directory. main loads the properties, opens the listening socket and calls serve, which
 * starts a ClientHandler per connection in one thread group. Logs live as <uid>.log in logdir,
 * written by DeviceHandler and read back here in 32-byte entries, and initLogList replaces uids
 * and allLogs as a matching pair.
 */
package jaldero;

import java.io.File;
import java.io.FileInputStream;
import java.io.RandomAccessFile;
import java.net.ServerSocket;
import java.util.Iterator;
import java.util.Properties;
import java.util.Vector;

/**JaldeRo监控服务器: 读取设置文件jaldero.properties, 为每个客户端连接启动一个ClientHandler
 *
 */
public class JaldeRo {
    public String[] password;
    public RSA rsa;
    /**监控任务(DeviceHandler)
     */
    public Vector deviceThreads = new Vector();
    /**有事件日志的设备, 每个日志一个DeviceHandler, 由initLogList填写
     */
    public Vector allLogs = new Vector();
    public Vector uids = new Vector();
    public Vector proxies = new Vector();
    String logdir;
    boolean ssl;

    public JaldeRo(Properties settings) throws Exception {
        password = settings.getProperty("passwords", "").split(",");
        logdir = settings.getProperty("logdir", "logs");
        // A missing ssl property parses as false.
        ssl = Boolean.valueOf(settings.getProperty("ssl")).booleanValue();
        new File(logdir).mkdirs();
        rsa = new RSA();
    }
    public static void main(String[] args) throws Exception {
        Properties settings = new Properties();
        FileInputStream in = new FileInputStream(args.length > 0 ? args[0] : "jaldero.properties");
        settings.load(in);
        in.close();
        // The port property is required; without it parseInt throws and the server does not start.
        ServerSocket ss = new ServerSocket(Integer.parseInt(settings.getProperty("port")));
        System.out.println("JaldeRo listening on port " + ss.getLocalPort());
        new JaldeRo(settings).serve(ss);
    }
    /**接受客户端连接, 每个连接由一个ClientHandler处理
     */
    public void serve(ServerSocket ss) throws Exception {
        ThreadGroup group = new ThreadGroup("clients");
        while (true) {
            new ClientHandler(ss.accept(), this, group).start();
        }
    }
    /**启动一个监控任务
     */
    public void addJob(String ip, int port) {
        DeviceHandler devH = new DeviceHandler(this, ip, port);
        // The job is registered before it starts, so lookups see it at once, but its uid is 0
        // until it has read its device, so a lookup for uid 0 can match an unconnected job.
        deviceThreads.add(devH);
        devH.start();
    }
    public void addProxy(String ip) {
        proxies.add(ip);
    }
    public boolean checkPWD(String pwd, int index) {
        // An index past the configured list yields false.
        return index < password.length && password[index].equals(pwd);
    }
    /**读取日志目录(dir为null时为logdir)中的<uid>.log, 填写uids和allLogs
     */
    public synchronized void initLogList(String dir) {
        // Both lists are built aside and assigned together at the end, so readers see the old pair
        // or the new one, and uids.get(i) always belongs to allLogs.get(i).
        Vector newUids = new Vector();
        Vector logs = new Vector();
        File[] files = new File(dir == null ? logdir : dir).listFiles();
        // A missing directory makes listFiles return null, which leaves both lists empty.
        for (int i = 0; files != null && i < files.length; i++) {
            String name = files[i].getName();
            if (!name.endsWith(".log")) continue;
            int uid;
            try {
                uid = Integer.parseInt(name.substring(0, name.length() - 4));
            } catch (NumberFormatException e) {
                continue;
            }
            DeviceHandler devH = getDeviceThreadByUID(uid);
            if (devH == null) {
                devH = new DeviceHandler(this, "0.0.0.0", 0);
                devH.uid = uid;
            }
            newUids.add(new Integer(uid));
            logs.add(devH);
        }
        uids = newUids;
        allLogs = logs;
    }
    public DeviceHandler getDeviceThreadByUID(int uid) {
        // Locking the Vector itself matches the lock Vector.add takes in addJob, so the loop
        // cannot run during an add.
        synchronized (deviceThreads) {
            for (Iterator it = deviceThreads.iterator(); it.hasNext();) {
                DeviceHandler devH = (DeviceHandler) it.next();
                if (devH.uid == uid) return devH;
            }
        }
        return null;
    }
    File getLogFile(int uid) {
        return new File(logdir, uid + ".log");
    }
    public boolean hasLogUID(int uid) {
        return getLogFile(uid).exists();
    }
    /**事件日志的条目数, 每个条目32字节
     */
    public int getLogSize(int uid) {
        // A trailing partial entry is ignored: a 100-byte file counts as 3 entries, and a missing
        // file as 0.
        return (int) (getLogFile(uid).length() / 32);
    }
    /**读取事件日志中第first(从1开始)到first+count-1个条目, 超出日志末尾的部分不返回
     */
    public byte[] getLogByte(int uid, int first, int count) {
        // Example: with 5 entries, first 4 and count 10 give n = min(10, 2) = 2, read from byte
        // 96; first 6 gives n = 0 and an empty array.
        int n = Math.max(0, Math.min(count, getLogSize(uid) - first + 1));
        byte[] entries = new byte[n * 32];
        try {
            RandomAccessFile f = new RandomAccessFile(getLogFile(uid), "r");
            // A first below 1 makes the offset negative; the exception it raises, like a missing
            // file, returns an empty array.
            f.seek((first - 1) * 32L);
            f.readFully(entries);
            f.close();
        } catch (Exception e) {
            return new byte[0];
        }
        return entries;
    }
}
