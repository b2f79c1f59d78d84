/* Stand-in for a RAID controller's agent, a device that these machines lack: it listens on the
 * given port (with SSL where asked, client certificate required) and serves the controller that a
 * properties file describes (sample: stubs/agent.properties). A line "event <opcode> <int>..."
 * on its standard input is sent as a notification to each connected client. */
package agent;

import COM.claymoresystems.ptls.SSLContext;
import jalterix.data.Disk;
import jalterix.data.EIObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;
import java.util.Vector;

import javax.net.ssl.SSLServerSocket;

import tool.Tool;

public class RaidAgent extends Thread {
    static final String[] TYPES = {"channel", "disk", "logicaldrive"};
    public ServerSocket server;
    /** The last disk command received, as printed. */
    public String lastCommand;
    byte[] controller;
    HashMap records = new HashMap();
    ArrayList safte = new ArrayList();
    int redundant;
    Vector clients = new Vector();

    public RaidAgent(Properties p, int port, boolean ssl) throws Exception {
        controller = record(p.getProperty("controller"), "controller.def");
        for (int t = 0; t < TYPES.length; t++) {
            ArrayList list = new ArrayList();
            for (int i = 0; p.getProperty(TYPES[t] + "." + i) != null; i++) {
                list.add(record(p.getProperty(TYPES[t] + "." + i), TYPES[t] + ".def"));
            }
            records.put(new Integer(10 + t), list);
        }
        for (int i = 0; p.getProperty("safte." + i) != null; i++) {
            safte.add(ints(p.getProperty("safte." + i).trim().split("\\s+"), 0));
        }
        redundant = Integer.parseInt(p.getProperty("redundant", "0"));
        if (ssl) {
            SSLContext ctx = new SSLContext();
            ctx.loadRootCertificates(RaidAgent.class.getResourceAsStream("/jalterix/rootca.pem"));
            ctx.loadEAYKeyFile(new FileInputStream("stubs/agent.pem"), "password");
            SSLServerSocket s = (SSLServerSocket) ctx.getJSSEContext().getServerSocketFactory().createServerSocket(port);
            s.setNeedClientAuth(true);
            server = s;
        } else {
            server = new ServerSocket(port);
        }
    }

    /** A record of a def file from "Field value, ..., @offset text, ...". */
    static byte[] record(String spec, String defFile) {
        HashMap def = EIObject.getDef(defFile);
        byte[] rec = new byte[4096];
        int end = 0;
        for (Iterator it = def.values().iterator(); it.hasNext();) {
            int[] f = (int[]) it.next();
            end = Math.max(end, f[0] + f[1]);
        }
        String[] items = spec.split(",");
        for (int i = 0; i < items.length; i++) {
            String[] kv = items[i].trim().split("\\s+", 2);
            if (kv[0].startsWith("@")) {
                byte[] s = kv[1].getBytes();
                int off = Integer.parseInt(kv[0].substring(1));
                System.arraycopy(s, 0, rec, off, s.length);
                end = Math.max(end, off + s.length);
            } else {
                int[] f = (int[]) def.get(kv[0]);
                Tool.setInt(rec, f[0], f[1], Long.parseLong(kv[1]));
            }
        }
        return Arrays.copyOf(rec, end);
    }

    static int[] ints(String[] words, int from) {
        int[] v = new int[words.length - from];
        for (int i = 0; i < v.length; i++) {
            v[i] = Integer.parseInt(words[from + i]);
        }
        return v;
    }

    static byte[] frame(int opcode, int reqId, int status, byte[] data) {
        byte[] f = new byte[44 + data.length];
        f[0] = (byte) 0xfa;
        f[1] = (byte) 0xae;
        Tool.setInt(f, 2, 2, opcode);
        Tool.setInt(f, 8, 4, status);
        Tool.setInt(f, 12, 4, reqId);
        Tool.setInt(f, 20, 4, data.length);
        System.arraycopy(data, 0, f, 44, data.length);
        return f;
    }

    static void putInt(ByteArrayOutputStream out, int v) {
        byte[] b = new byte[4];
        Tool.setInt(b, 0, 4, v);
        out.write(b, 0, 4);
    }

    /** Answers one request into out; returns its status. */
    int answer(int opcode, int[] params, ByteArrayOutputStream out) {
        switch (opcode) {
        case 1:
            if (params[0] == 1 && params[1] == 0) out.write(controller, 0, controller.length);
            return 0;
        case 2:
            ArrayList list = (ArrayList) records.get(new Integer(params[0]));
            for (int i = 0; list != null && i < list.size(); i++) {
                byte[] rec = (byte[]) list.get(i);
                putInt(out, rec.length);
                out.write(rec, 0, rec.length);
            }
            return 0;
        case 3:
            for (int i = 0; i < safte.size(); i++) {
                int[] s = (int[]) safte.get(i);
                putInt(out, s[0]);
                putInt(out, s[1]);
                putInt(out, s[2]);
            }
            return 0;
        case 4:
            for (int i = 0, n = 0; i < safte.size(); i++) {
                int[] s = (int[]) safte.get(i);
                if (s[0] == params[0] && n++ == params[1]) {
                    for (int j = 3; j < 7; j++) putInt(out, s[j]);
                    return 0;
                }
            }
            return 1;
        case 5:
            putInt(out, redundant);
            return 0;
        }
        if (opcode < 10 || opcode > 18) return 1;
        lastCommand = "command " + opcode + Arrays.toString(params);
        System.out.println(lastCommand);
        ArrayList disks = (ArrayList) records.get(new Integer(11));
        for (int i = 0; i < disks.size(); i++) {
            Disk d = new Disk((byte[]) disks.get(i), null);
            if (d.getLogicalChannelNumber() == params[0] && d.getScsiID() == params[1] && d.getScsiLun() == params[2]) {
                if (opcode == 18) putInt(out, d.getReservedSpaceSize());
                return 0;
            }
        }
        return 1;
    }

    void write(Socket so, byte[] frame) throws IOException {
        OutputStream out = so.getOutputStream();
        synchronized (so) {
            out.write(frame);
            out.flush();
        }
    }

    void serve(Socket so) {
        try {
            DataInputStream in = new DataInputStream(so.getInputStream());
            byte[] head = new byte[44];
            while (true) {
                in.readFully(head);
                byte[] data = new byte[Tool.getInt(head, 20, 4)];
                in.readFully(data);
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                int[] params = new int[data.length / 4];
                for (int i = 0; i < params.length; i++) params[i] = Tool.getInt(data, 4 * i, 4);
                int status = answer(Tool.getInt(head, 2, 2), params, out);
                write(so, frame(Tool.getInt(head, 2, 2), Tool.getInt(head, 12, 4), status, out.toByteArray()));
            }
        } catch (IOException e) {
        }
        clients.remove(so);
    }

    public void run() {
        try {
            while (true) {
                Socket so = server.accept();
                clients.add(so);
                new Thread(() -> serve(so)).start();
            }
        } catch (IOException e) {
        }
    }

    /** Sends a notification (request id 0) to each connected client. */
    public void sendEvent(int opcode, int[] values) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < values.length; i++) putInt(out, values[i]);
        byte[] f = frame(opcode, 0, 0, out.toByteArray());
        Object[] all = clients.toArray();
        for (int i = 0; i < all.length; i++) {
            try {
                write((Socket) all[i], f);
            } catch (IOException e) {
            }
        }
    }

    /** Stops listening and drops every client. */
    public void close() throws IOException {
        server.close();
        Object[] all = clients.toArray();
        for (int i = 0; i < all.length; i++) ((Socket) all[i]).close();
    }

    /** args: properties file, port, and "ssl" for SSL. */
    public static void main(String[] args) throws Exception {
        Properties p = new Properties();
        p.load(new FileInputStream(args[0]));
        RaidAgent agent = new RaidAgent(p, Integer.parseInt(args[1]), args.length > 2 && args[2].equals("ssl"));
        agent.start();
        System.out.println("agent listening on port " + agent.server.getLocalPort());
        BufferedReader r = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = r.readLine()) != null;) {
            String[] words = line.trim().split("\\s+");
            if (words[0].equals("event") && words.length > 1) {
                agent.sendEvent(Integer.parseInt(words[1]), ints(words, 2));
            }
        }
    }
}
