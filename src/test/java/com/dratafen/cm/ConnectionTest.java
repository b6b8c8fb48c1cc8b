package com.dratafen.cm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;

/**
 * The Engine and Console connections, the relay, disconnects and shutdown, behind the licence
 * check.
 */
public class ConnectionTest implements CMMessageIDs {

    private CMProcess cm;

    @After
    public void destroy() {
        cm.destroy();
    }

    private static void assertMessage(Socket s, int id, int... data) throws Exception {
        CMMessage m = CMProcess.read(s);
        assertEquals(id, m.MID);
        byte[] expected = new byte[data.length];
        for (int i = 0; i < data.length; i++) {
            expected[i] = (byte) data[i];
        }
        assertArrayEquals(expected, Arrays.copyOf(m.data, m.length));
    }

    @Test
    public void engineConnectsThroughTheConnectionFile() throws Exception {
        cm = CMProcess.behindLicence();
        cm.engine();
        assertTrue(cm.process.isAlive());
    }

    @Test
    public void wrongEngineProductEndsTheSetup() throws Exception {
        cm = CMProcess.behindLicence();
        cm.readPorts();
        assertEquals(-1, CMProcess.engineHandshake(CMProcess.connect(cm.enginePort), 2));
        assertEquals(1, cm.exit());
        assertTrue(cm.stderr().contains("incorrect Engine product, expected 1, got 2"));
    }

    @Test
    public void removedConnectionFileEndsTheCM() throws Exception {
        cm = CMProcess.behindLicence();
        cm.readPorts();
        assertTrue(cm.connectionFile.delete());
        assertEquals(0, cm.exit());
    }

    @Test
    public void consoleGetsTheEngineHandshakeAndASecondConsoleIsRefused() throws Exception {
        cm = CMProcess.behindLicence();
        cm.engine();
        cm.console();
        Socket second = CMProcess.connect(cm.consolePort);
        assertEquals(0, CMProcess.consoleHandshake(second));
        assertEquals(-1, second.getInputStream().read());
    }

    @Test
    public void nonNumericConsolePortIsReported() throws Exception {
        cm = CMProcess.behindLicence("-jp_console_port=seven");
        assertEquals(1, cm.exit());
        assertTrue(cm.stderr().contains("Error: Invalid Console port \"seven\"."));
    }

    @Test
    public void busyConsolePortMovesToTheNextFreeOne() throws Exception {
        try (ServerSocket busy = new ServerSocket(0)) {
            cm = CMProcess.behindLicence("-jp_console_port=" + busy.getLocalPort());
            cm.engine();
            assertTrue(cm.consolePort > busy.getLocalPort());
            cm.console();
        }
    }

    @Test
    public void unknownConnectionTypeIsReported() throws Exception {
        cm = CMProcess.behindLicence("-jp_connection_type=cloud");
        cm.engine();
        assertEquals(1, cm.exit());
        assertTrue(cm.stderr().contains("Error: Invalid connection type \"cloud\""));
    }

    @Test
    public void messagesAreRelayedBothWays() throws Exception {
        cm = CMProcess.behindLicence();
        Socket engine = cm.engine();
        Socket console = cm.console();
        console.getOutputStream().write(new byte[] {0x12, (byte) 0xBA, 0x45});
        CMProcess.send(console, TAKE_SNAPSHOT, (byte) 5, (byte) 6);
        assertMessage(engine, CONSOLE_CONNECT);
        assertMessage(engine, TAKE_SNAPSHOT, 5, 6);
        CMProcess.send(engine, BASIC_RUNTIME_METRICS, (byte) 9);
        assertMessage(console, BASIC_RUNTIME_METRICS, 9);
    }

    @Test
    public void consoleDisconnectsReachTheEngine() throws Exception {
        cm = CMProcess.behindLicence();
        Socket engine = cm.engine();
        Socket console = cm.console();
        assertMessage(engine, CONSOLE_CONNECT);
        CMProcess.send(console, CONSOLE_DISCONNECT, (byte) 0);
        assertMessage(engine, CONSOLE_DISCONNECT, 0);
        console = cm.console();
        assertMessage(engine, CONSOLE_CONNECT);
        console.close();
        assertMessage(engine, CONSOLE_DISCONNECT, 1);
    }

    @Test
    public void engineDisconnectReachesTheConsoleAndTheCMExitsWhenItLeaves() throws Exception {
        cm = CMProcess.behindLicence("-jp_connection_type=remote");
        Socket engine = cm.engine();
        Socket console = cm.console();
        CMProcess.send(engine, ENGINE_DISCONNECT, (byte) 0);
        assertMessage(console, ENGINE_DISCONNECT, 0);
        Thread.sleep(300);
        assertTrue(cm.process.isAlive());
        CMProcess.send(console, CONSOLE_DISCONNECT, (byte) 0);
        assertEquals(0, cm.exit());
    }

    @Test
    public void droppedEngineEndsARemoteCMWithoutConsoleAtOnce() throws Exception {
        cm = CMProcess.behindLicence("-jp_connection_type=remote");
        cm.engine().close();
        assertEquals(0, cm.exit());
    }

    @Test
    public void localCMWaitsForAConsoleToComeAndGo() throws Exception {
        cm = CMProcess.behindLicence("-jp_connection_type=local");
        cm.engine().close();
        Thread.sleep(500);
        assertTrue(cm.process.isAlive());
        Socket console = cm.console();
        assertMessage(console, ENGINE_DISCONNECT, 1);
        console.close();
        assertEquals(0, cm.exit());
    }

    @Test
    public void nextConsoleIsRelayedToAfterASlowConsoleLeaves() throws Exception {
        cm = CMProcess.behindLicence("-jp_connection_type=remote");
        Socket engine = cm.engine();
        Thread sender = new Thread(() -> {
            try {
                for (int i = 0; i < 100000; i++) {
                    CMProcess.send(engine, BASIC_RUNTIME_METRICS, new byte[60000]);
                }
            } catch (Exception closed) {
                // the CM has ended
            }
        });
        sender.setDaemon(true);
        sender.start();
        Socket slow = cm.console();
        Thread.sleep(2000);
        CMProcess.send(slow, CONSOLE_DISCONNECT, (byte) 0);
        while (slow.getInputStream().read(new byte[65536]) >= 0) {
            // the slow Console reads what is left until the CM closes it
        }
        Socket next = cm.console();
        assertEquals(BASIC_RUNTIME_METRICS, CMProcess.read(next).MID);
    }
}
