/*
 * Drives the server end to end over a real socket. setUp starts an agent from
 * DeviceTest.startAgent, builds a JaldeRo with passwords admin and operator and a temporary log
 * directory, serves it on a free port in a background thread and connects a client. Each test
 * sends frames through ask and checks reply statuses and payload fields, which sit 52 bytes past
 * their offsets inside CreateOutputMsg's payloads.
 */
package jaldero;

import static org.junit.Assert.*;

import agent.RaidAgent;
import jalterix.DeviceTest;

import java.io.DataInputStream;
import java.math.BigInteger;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.interfaces.RSAPrivateKey;
import java.util.Properties;
import java.util.zip.CRC32;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import tool.Tool;

public class JaldeRoTest {
    /**
     * A fresh folder per test keeps each test's <uid>.log files apart.
     */
    @Rule
    public TemporaryFolder logs = new TemporaryFolder();
    RaidAgent stand;
    JaldeRo server;
    Socket client;

    @Before
    public void setUp() throws Exception {
        stand = DeviceTest.startAgent(false);
        Properties p = new Properties();
        p.setProperty("passwords", "admin,operator");
        p.setProperty("logdir", logs.getRoot().getPath());
        server = new JaldeRo(p);
        final ServerSocket ss = new ServerSocket(0);
        new Thread(() -> {
            try {
                server.serve(ss);
            } catch (Exception e) {
            }
        }).start();
        client = new Socket("127.0.0.1", ss.getLocalPort());
    }

    @After
    public void tearDown() throws Exception {
        client.close();
        stand.close();
    }

    /** Sends a frame; returns the reply, whose status is at 8 and data from 52. */
    byte[] ask(int command, int count, byte[] params, byte[] data) throws Exception {
        // Builds the header as CreateOutputMsg.create does, with the two params at 40 and the CRC
        // over bytes 8 to 51, so checkHeaderCRC accepts it.
        byte[] f = new byte[52 + data.length];
        f[0] = (byte) 0xfa;
        f[1] = (byte) 0xae;
        Tool.setInt(f, 2, 2, command);
        Tool.setInt(f, 16, 4, count);
        Tool.setInt(f, 20, 4, data.length);
        System.arraycopy(params, 0, f, 40, params.length);
        System.arraycopy(data, 0, f, 52, data.length);
        CRC32 crc = new CRC32();
        crc.update(f, 8, 44);
        Tool.setInt(f, 4, 4, crc.getValue());
        client.getOutputStream().write(f);
        DataInputStream in = new DataInputStream(client.getInputStream());
        byte[] head = new byte[52];
        in.readFully(head);
        // Reads the fixed header first, then exactly the payload length it announces at 20, so
        // each call consumes one whole reply.
        byte[] reply = new byte[52 + Tool.getInt(head, 20, 4)];
        System.arraycopy(head, 0, reply, 0, 52);
        in.readFully(reply, 52, reply.length - 52);
        return reply;
    }

    static byte[] params(int a, int b) {
        byte[] p = new byte[8];
        Tool.setInt(p, 0, 4, a);
        Tool.setInt(p, 4, 4, b);
        return p;
    }

    static int status(byte[] reply) {
        return Tool.getInt(reply, 8, 4);
    }

    @Test
    public void monitoringJob() throws Exception {
        byte[] none = new byte[0];
        // 0x0100007f written little-endian is 7f 00 00 01, the loopback address in setIP's byte
        // order.
        byte[] primary = params(0x0100007f, stand.server.getLocalPort());
        // Before a login, adding a job is expected to fail with 370; the login then uses slot 1,
        // where "operator" sits.
        assertEquals(370, status(ask(83, 0, primary, none)));
        assertEquals(0, Tool.getInt(ask(80, 0, params(0, 0), none), 52, 4));
        assertEquals(350, status(ask(85, 0, params(0, 1), "operator".getBytes())));
        assertEquals(350, status(ask(83, 0, primary, none)));
        byte[] list = ask(80, 0, params(0, 0), none);
        // The job connects on its own thread, so the list is polled up to 100 times at 50 ms until
        // the flag at 68 becomes nonzero.
        for (int i = 0; i < 100 && Tool.getInt(list, 68, 4) == 0; i++) {
            Thread.sleep(50);
            list = ask(80, 0, params(0, 0), none);
        }
        assertEquals(1, Tool.getInt(list, 52, 4));
        assertEquals(4660, Tool.getInt(list, 56, 4));
        assertEquals("127.0.0.1", Tool.getIPString(list, 60));
        assertEquals(stand.server.getLocalPort(), Tool.getInt(list, 64, 4));

        byte[] page = ask(87, 0, params(4660, 1), none);
        assertEquals(350, status(page));
        assertEquals(4660, Tool.getInt(page, 52, 4));
        // Page 2 and an unknown uid are expected to fail with 357 and 349.
        assertEquals(357, status(ask(87, 0, params(4660, 2), none)));
        assertEquals(349, status(ask(87, 0, params(1, 1), none)));

        byte[] errors = ask(88, 0, none, none);
        assertEquals(1, Tool.getInt(errors, 52, 4));
        // The error count sits at 52 + 8 + 20 = 80; codes start after the 32-byte fixed part and
        // model and name bytes of 7 and 12, at 60 + 32 + 19 = 111.
        assertEquals(4, Tool.getInt(errors, 80, 4));
        String codes = "";
        for (int off = 60 + 32 + 7 + 12; off < errors.length; off += 4) {
            codes += Integer.toHexString(Tool.getInt(errors, off, 2)) + ":" + Tool.getInt(errors, off + 2, 2) + " ";
        }
        // Lookaheads accept the four code:count pairs in any order, since the server emits them in
        // HashMap order.
        assertTrue(codes, codes.matches("(?=.*ca:1 )(?=.*cb:1 )(?=.*cc:1 )(?=.*ce:1 ).*"));

        stand.sendEvent(7, new int[] {1, 2});
        byte[] size = ask(81, 0, params(4660, 0), none);
        // The event is logged through the job's observer, not during this call, so the size is
        // polled until it is nonzero.
        for (int i = 0; i < 100 && Tool.getInt(size, 56, 4) == 0; i++) {
            Thread.sleep(50);
            size = ask(81, 0, params(4660, 0), none);
        }
        assertEquals(1, Tool.getInt(size, 56, 4));
        byte[] log = ask(9, 5, params(4660, 1), none);
        // Asking for 5 entries from entry 1 returns only the one that exists: 52 header bytes, 8
        // for uid and first, one 32-byte entry.
        assertEquals(52 + 8 + 32, log.length);
        // The opcode sits at 52 + 8 + 4 = 64; offset 72 is entry byte 12, the second int of the
        // event data.
        assertEquals(7, Tool.getInt(log, 64, 4));
        assertEquals(2, Tool.getInt(log, 72, 4));
        assertEquals(349, status(ask(81, 0, params(1, 0), none)));
        assertEquals(349, status(ask(9, 1, params(1, 1), none)));

        // With first param 1 the same command lists logged devices rather than jobs.
        byte[] logs = ask(80, 0, params(1, 0), none);
        assertEquals(1, Tool.getInt(logs, 52, 4));
        assertEquals(4660, Tool.getInt(logs, 56, 4));
    }

    @Test
    public void passwords() throws Exception {
        byte[] slot0 = params(0, 0);
        // A wrong password and a right one at slot 7, past the two configured, are both expected
        // to give 345.
        assertEquals(345, status(ask(85, 0, slot0, "wrong".getBytes())));
        assertEquals(345, status(ask(85, 0, params(0, 7), "admin".getBytes())));
        // Changing a password before any login is expected to give 370.
        assertEquals(370, status(ask(86, 0, slot0, "new".getBytes())));
        java.io.PrintStream console = System.out;
        java.io.ByteArrayOutputStream log = new java.io.ByteArrayOutputStream();
        // Output is captured during the successful login to check that ClientHandler logs the
        // received frame without the password's bytes in printHexBytes form.
        System.setOut(new java.io.PrintStream(log, true));
        byte[] key;
        try {
            key = ask(85, 0, slot0, "admin".getBytes());
        } finally {
            System.setOut(console);
        }
        assertTrue(log.toString().contains("ClientHandler rec:"));
        assertFalse(log.toString().contains("61 64 6d 69 6e"));
        assertEquals(350, status(key));
        byte[] encrypted = new byte[key.length - 52];
        for (int i = 0; i < encrypted.length; i++) {
            // The payload is little-endian while BigInteger reads big-endian two's complement, so
            // the bytes are reversed before decrypting with the private key.
            encrypted[i] = key[key.length - 1 - i];
        }
        RSAPrivateKey rsa = (RSAPrivateKey) server.rsa.keys.getPrivate();
        // The decrypted value equals the int the tests use for the loopback address.
        assertEquals(BigInteger.valueOf(0x0100007f), new BigInteger(encrypted).modPow(rsa.getPrivateExponent(), rsa.getModulus()));
        assertEquals(350, status(ask(86, 0, slot0, "new".getBytes())));
        // After the change, the old password fails and the new one logs in.
        assertEquals(345, status(ask(85, 0, slot0, "admin".getBytes())));
        assertEquals(350, status(ask(85, 0, slot0, "new".getBytes())));
    }

    @Test
    public void headerChecksAndProxy() throws Exception {
        byte[] none = new byte[0];
        // An unknown command is expected to return 348.
        assertEquals(348, status(ask(99, 0, none, none)));
        assertEquals(350, status(ask(85, 0, params(0, 0), "admin".getBytes())));
        // 0x0302010a is sent as bytes 0a 01 02 03, which the assertion expects back as one dotted
        // string in proxies.
        assertEquals(350, status(ask(84, 0, params(0x0302010a, 0), none)));
        assertEquals("[10.1.2.3]", server.proxies.toString());
        // A 5-byte frame is shorter than the 52-byte header, so a reply with status 347 is
        // expected.
        client.getOutputStream().write(new byte[] {(byte) 0xfa, (byte) 0xae, 1, 2, 3});
        byte[] reply = new byte[52];
        new DataInputStream(client.getInputStream()).readFully(reply);
        assertEquals(347, status(reply));
    }
}
