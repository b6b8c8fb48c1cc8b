package com.dratafen.cm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

/**
 * A CM in a child JVM, run from the test classpath, with its Engine and Console played over
 * loopback sockets.
 */
class CMProcess implements CMMessageIDs {

    static final int MAGIC = 0x4A50CAFE;
    static final byte PERFORMANCE = 0x01;

    final File dir;
    final File connectionFile;
    final Process process;
    int consolePort;
    int enginePort;

    /**
     * @param mainClass the main class
     * @param home dratafen.home, or null to leave it unset
     * @param args the program arguments after -jp_connection_file
     */
    CMProcess(String mainClass, String home, String... args) throws IOException {
        dir = Files.createTempDirectory("cm").toFile();
        connectionFile = new File(dir, "cm.connection");
        List<String> command = new ArrayList<>(Arrays.asList(
            new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
            "target/classes" + File.pathSeparator + "target/test-classes"));
        if (home != null) {
            command.add("-Ddratafen.home=" + home);
        }
        command.add(mainClass);
        command.add("-jp_connection_file=" + connectionFile);
        command.addAll(Arrays.asList(args));
        process = new ProcessBuilder(command).redirectError(new File(dir, "err"))
            .redirectOutput(new File(dir, "out")).start();
    }

    /** A CM started behind the licence check, for the performance function. */
    static CMProcess behindLicence(String... args) throws IOException {
        List<String> all = new ArrayList<>(Arrays.asList(args));
        all.add(0, "-jp_function=performance");
        return new CMProcess("com.dratafen.cm.UnlicensedCM", ".", all.toArray(new String[0]));
    }

    String stderr() throws IOException {
        return new String(Files.readAllBytes(new File(dir, "err").toPath()));
    }

    /** Waits for the CM to end and returns its exit status. */
    int exit() throws Exception {
        assertTrue("the CM did not end", process.waitFor(30, TimeUnit.SECONDS));
        return process.exitValue();
    }

    /** Waits for the connection file and reads the ports from it. */
    void readPorts() throws Exception {
        Properties p = new Properties();
        for (int i = 0; i < 200 && !"true".equals(p.getProperty("Connection.File.End")); i++) {
            Thread.sleep(50);
            if (connectionFile.exists()) {
                try (FileInputStream in = new FileInputStream(connectionFile)) {
                    p.load(in);
                }
            }
        }
        assertEquals("true", p.getProperty("Connection.File.End"));
        consolePort = Integer.parseInt(p.getProperty("Client.Port"));
        enginePort = Integer.parseInt(p.getProperty("Agent.Port"));
    }

    static Socket connect(int port) throws IOException {
        Socket s = new Socket("127.0.0.1", port);
        s.setSoTimeout(20000);
        return s;
    }

    /**
     * Plays the Engine's handshake.
     *
     * @return the answer to the product byte, -1 at the end of the stream
     */
    static int engineHandshake(Socket s, int product) throws IOException {
        DataOutputStream out = new DataOutputStream(s.getOutputStream());
        out.writeInt(MAGIC);
        assertEquals(1, s.getInputStream().read());
        out.write(new byte[] {3, 7});
        assertEquals(1, s.getInputStream().read());
        out.write(product);
        return s.getInputStream().read();
    }

    /** Connects the Engine to the CM, whose ports must have been read. */
    Socket engine() throws Exception {
        readPorts();
        Socket s = connect(enginePort);
        assertEquals(1, engineHandshake(s, PERFORMANCE));
        return s;
    }

    /**
     * Plays the Console's handshake.
     *
     * @return the product code the CM sent
     */
    static int consoleHandshake(Socket s) throws IOException {
        DataInputStream in = new DataInputStream(s.getInputStream());
        assertEquals(MAGIC, in.readInt());
        s.getOutputStream().write(new byte[] {1, 1});
        assertEquals(3, in.readByte());
        assertEquals(7, in.readByte());
        s.getOutputStream().write(1);
        int product = in.readByte();
        s.getOutputStream().write(1);
        return product;
    }

    /** Connects a Console that sends CONSOLE_CONNECT, once the CM has taken it on. */
    Socket console() throws Exception {
        Socket s = connect(consolePort);
        assertEquals(PERFORMANCE, consoleHandshake(s));
        Thread.sleep(200);
        send(s, CONSOLE_CONNECT);
        return s;
    }

    static void send(Socket s, int id, byte... data) throws IOException {
        DataOutputStream out = new DataOutputStream(s.getOutputStream());
        out.writeInt(MESSAGE_START_IDENTIFIER);
        out.writeShort(id);
        out.writeShort(data.length);
        out.write(data);
        out.flush();
    }

    static CMMessage read(Socket s) throws IOException {
        DataInputStream in = new DataInputStream(s.getInputStream());
        assertEquals(MESSAGE_START_IDENTIFIER, in.readInt());
        CMMessage m = new CMMessage();
        m.MID = in.readUnsignedShort();
        m.length = in.readUnsignedShort();
        in.readFully(m.data, 0, m.length);
        return m;
    }

    void destroy() {
        process.destroyForcibly();
    }
}
