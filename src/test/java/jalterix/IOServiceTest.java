/*
 * Exercises the Agent's link layer from the peer side in three ways: a bare ServerSocket feeds it
 * hand-built frames in uneven pieces, a RaidAgent serves it over SSL and then disappears, and an
 * IOTimeoutThread is driven directly. Frames are a 44-byte header, starting with the bytes 0xfa
 * 0xae, followed by the data. A frame with request id 0 is a notification and goes to the
 * evtObservable observers, while a non-zero id is matched to the pending send.
 */
package jalterix;

import static org.junit.Assert.*;

import agent.RaidAgent;
import jalterix.message.Message;

import java.io.DataInputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Vector;

import org.junit.Test;

import tool.Tool;

public class IOServiceTest {
    /**
     * Builds a 48-byte frame with the opcode at bytes 2-3, the request id at 12-15, data length 4
     * at 20-23 and one 4-byte value at 44; the status at 8-11 stays 0.
     */
    static byte[] frame(int opcode, int reqId, int value) {
        byte[] f = new byte[48];
        f[0] = (byte) 0xfa;
        f[1] = (byte) 0xae;
        Tool.setInt(f, 2, 2, opcode);
        Tool.setInt(f, 12, 4, reqId);
        Tool.setInt(f, 20, 4, 4);
        Tool.setInt(f, 44, 4, value);
        return f;
    }

    @Test
    public void answersAndNotificationsSplitAcrossReads() throws Exception {
        ServerSocket ss = new ServerSocket(0);
        Agent agent = new Agent("127.0.0.1", ss.getLocalPort(), false);
        final Vector events = new Vector();
        agent.evtObservable.addObserver((o, arg) -> events.add(arg));
        // The Agent already connected in its constructor, so accept returns that pending
        // connection at once.
        Socket peer = ss.accept();
        // With Nagle off, each write below leaves as its own segment, so the Agent sees frames
        // torn across reads.
        peer.setTcpNoDelay(true);
        new Thread(() -> {
            try {
                byte[] request = new byte[48];
                new DataInputStream(peer.getInputStream()).readFully(request);
                byte[] both = new byte[96];
                System.arraycopy(frame(7, 0, 55), 0, both, 0, 48);
                // The answer reuses the request id from bytes 12-15 of the Agent's 48-byte
                // request, which is the 44-byte header plus one parameter.
                System.arraycopy(frame(1, Tool.getInt(request, 12, 4), 42), 0, both, 48, 48);
                OutputStream out = peer.getOutputStream();
                // The pieces are bytes 0-1, 1-20, 20-49 and 49-96, sent 50 ms apart: a lone first
                // byte, a header cut midway, and the notification's tail sent together with the
                // answer's first byte.
                int[] cuts = {0, 1, 20, 49, 96};
                for (int i = 1; i < cuts.length; i++) {
                    out.write(both, cuts[i - 1], cuts[i] - cuts[i - 1]);
                    out.flush();
                    Thread.sleep(50);
                }
            } catch (Exception e) {
            }
        }).start();
        // Blocks until the frame carrying this request's id arrives, which comes after the
        // notification that precedes it.
        Message answer = agent.send(1, new int[] {1});
        assertEquals(0, answer.getStatus());
        assertEquals(42, Tool.getInt(answer.getData(), 0, 4));
        // Gives the notification time to reach the observer.
        Thread.sleep(100);
        assertEquals(1, events.size());
        assertEquals(7, ((Message) events.get(0)).getOpcode());
        assertEquals(55, Tool.getInt(((Message) events.get(0)).getData(), 0, 4));

        // An 8-byte entry placed directly in the receive buffer must make the next send fail with
        // opcode 900.
        agent.io.recBuf.add(new byte[8]);
        try {
            agent.send(1, new int[] {1});
            fail("timeout packet");
        } catch (AgentException e) {
            assertEquals(900, e.opcode);
        }
        // Of the three queued frames, the send must return the one with id 3 and value 43; the
        // frames with ids 98 and 99 carry value 0.
        agent.io.recBuf.add(frame(1, 3, 43));
        agent.io.recBuf.add(frame(1, 98, 0));
        agent.io.recBuf.add(frame(1, 99, 0));
        assertEquals(43, Tool.getInt(agent.send(1, new int[] {1}).getData(), 0, 4));
        agent.close();
        peer.close();
        ss.close();
    }

    @Test
    public void sslLinkAndLinkDown() throws Exception {
        RaidAgent stand = DeviceTest.startAgent(true);
        Agent agent = new Agent("127.0.0.1", stand.server.getLocalPort(), true);
        final Vector heard = new Vector();
        agent.handler = (opcode, a, b) -> heard.add(new Integer(opcode));
        // Asking for SSL makes the Agent connect through the COM.claymoresystems SSLSocket class.
        assertTrue(agent.io.so instanceof COM.claymoresystems.ptls.SSLSocket);
        // Opcode 5 returns the agent's redundant value with status 0, which shows that the
        // handshake and a full round trip work.
        assertEquals(0, agent.send(5, new int[0]).getStatus());
        // Closing the server also closes this client's socket. Within 500 ms the Agent must report
        // 902 to its handler exactly once, set IO_DOWN and let its notify thread end.
        stand.close();
        Thread.sleep(500);
        assertEquals("[902]", heard.toString());
        assertTrue(agent.IO_DOWN);
        assertFalse(agent.io.notifyThread.isAlive());
        try {
            // The server socket is closed, so a new connection must fail with an IOException.
            new Agent("127.0.0.1", stand.server.getLocalPort(), true);
            fail("no agent listens");
        } catch (java.io.IOException e) {
        }
    }

    @Test
    public void timeoutMonitorSurvivesAQuickReply() throws Exception {
        IOService.IOTimeoutThread monitor = new IOService.IOTimeoutThread(null);
        // Holding the monitor's lock while starting it keeps the thread BLOCKED at its
        // synchronized entry. The reply id is then set before the thread can start waiting, so the
        // test checks that an early reply leaves it alive and WAITING rather than ending it.
        synchronized (monitor) {
            monitor.start();
            while (monitor.getState() != Thread.State.BLOCKED) Thread.sleep(5);
            monitor.setReqId(1);
            monitor.setResGot(1);
        }
        Thread.sleep(200);
        assertTrue(monitor.isAlive());
        assertEquals(Thread.State.WAITING, monitor.getState());
        // setStop ends the thread so it does not outlive the test.
        monitor.setStop();
    }
}
