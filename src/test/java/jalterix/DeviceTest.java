/*
 * Runs each test against a RaidAgent started on a free local port from stubs/agent.properties. The
 * agent is reached through a plain-socket Agent wrapped in a Device, so the assertions check how
 * Device and Disk decode the controller records and SAFTE readings that the properties describe.
 * setUp starts the server before the Agent connects, and tearDown closes the client before the
 * server.
 */
package jalterix;

import static org.junit.Assert.*;

import agent.RaidAgent;
import jalterix.SAFTE.SAFTEDevice;
import jalterix.SAFTE.SAFTEUnit;
import jalterix.SAFTE.TemperatureSensor;
import jalterix.SAFTE.VoltageSensor;
import jalterix.data.Disk;

import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Properties;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class DeviceTest {
    RaidAgent stand;
    Agent agent;
    Device device;

    /** The agent stand-in serving stubs/agent.properties on a free port. */
    public static RaidAgent startAgent(boolean ssl) throws Exception {
        Properties p = new Properties();
        p.load(new FileInputStream("stubs/agent.properties"));
        // Port 0 lets the system choose a free port; callers read the chosen port back from
        // server.getLocalPort().
        RaidAgent stand = new RaidAgent(p, 0, ssl);
        stand.start();
        return stand;
    }

    @Before
    public void setUp() throws Exception {
        stand = startAgent(false);
        agent = new Agent("127.0.0.1", stand.server.getLocalPort(), false);
        device = new Device(agent);
    }

    @After
    public void tearDown() throws Exception {
        agent.close();
        stand.close();
    }

    Disk disk(int i) {
        // RaidAgent files disk records under key 11, which is 10 plus the index of "disk" in its
        // TYPES, so this list holds the served disks.
        return (Disk) device.dataManager.getEIObjects(11).get(i);
    }

    @Test
    public void diskProperties() {
        Disk online = disk(0), failed = disk(1);
        assertEquals(70000, online.getDiskSize());
        assertEquals("On-Line Drive", online.getDriveStatusString());
        assertEquals("Failed Drive", failed.getDriveStatusString());
        assertEquals("160MB", online.getSpeedString());
        assertEquals("300MB", failed.getSpeedString());
        assertEquals("SN000001", online.getSerialNumber());
        assertEquals("SEAGATE ST373", online.getVendor());
        assertEquals("0005", online.getFWString());
        assertEquals("2000000C50A1B2C3", online.getWWNName());
        assertEquals(2, online.getAltPathLogicalDriveNo());
        assertEquals(-1, failed.getAltPathLogicalDriveNo());
        assertTrue(online.isGood());
        assertFalse(failed.isGood());
    }

    @Test
    public void diskCommandCarriesTheDiskAddress() throws Exception {
        disk(1).setCopyAndReplace(0, 1, 0);
        // The command opens with the target disk's channel, ID and LUN, here 1:2:0, followed by
        // the three arguments 0, 1, 0.
        assertEquals("command 12[1, 2, 0, 0, 1, 0]", stand.lastCommand);
        // Byte 2 of the cloned record holds the ID, as the expected command 0:9:0 shows. No served
        // disk has that address, so the agent answers status 1 and the Disk throws. lastCommand is
        // set before the lookup, so it still shows the request.
        byte[] record = (byte[]) disk(0).source.clone();
        record[2] = 9;
        try {
            new Disk(record, device).setGlobalSpare();
            fail("no disk 0:9:0 on the controller");
        } catch (EIException e) {
            assertEquals("command 10[0, 9, 0, 0]", stand.lastCommand);
        }
    }

    @Test
    public void safteStatus() throws Exception {
        int failedFans = 0, hotSensors = 0, badVoltages = 0;
        for (Iterator it = device.SAFTEDevices.keySet().iterator(); it.hasNext();) {
            SAFTEUnit unit = (SAFTEUnit) it.next();
            ArrayList list = (ArrayList) device.SAFTEDevices.get(unit);
            for (int i = 0; i < list.size(); i++) {
                SAFTEDevice dev = (SAFTEDevice) list.get(i);
                // getDeviceStatus fetches the current reading before the state checks below, so
                // the counts reflect the safte lines of the properties.
                device.getDeviceStatus(dev);
                if (dev.typeCode == 2 && dev.isFail()) failedFans++;
                if (dev instanceof TemperatureSensor && !((TemperatureSensor) dev).isWithinSafeRange()) hotSensors++;
                if (dev instanceof VoltageSensor && !((VoltageSensor) dev).isWithinSafeRange()) badVoltages++;
            }
        }
        assertEquals(1, failedFans);
        assertEquals(2, hotSensors);
        assertEquals(0, badVoltages);
    }
}
