package com.dratafen.cm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;
import java.util.zip.Adler32;
import java.util.zip.Inflater;

import org.junit.After;
import org.junit.Test;

/**
 * The Engine's snapshot files reaching the Console: through the CM, and through SnapshotService
 * over a CMQueue as CMAdmin joins them.
 */
public class SnapshotTest implements CMMessageIDs {

    private CMProcess cm;
    private final CMQueue console = new CMQueue(true);
    private final SnapshotService service = new SnapshotService(console);

    @After
    public void destroy() {
        if (cm != null) {
            cm.destroy();
        }
    }

    /** A snapshot file: the 72-byte header, a 10-byte section with its checksum slot, the body. */
    private static File snapshotFile(boolean compressed, int bodySize) throws IOException {
        byte[] file = new byte[72 + 2 + 10 + 4 + bodySize];
        new Random(bodySize).nextBytes(file);
        file[35] = (byte) (compressed ? 0x41 : 0x40);
        file[72] = 0;
        file[73] = 10;
        for (int i = 88; i < file.length; i += 3) {
            file[i] = 'a';
        }
        File f = File.createTempFile("snapshot", ".snp");
        f.deleteOnExit();
        Files.write(f.toPath(), file);
        return f;
    }

    private static byte[] message(int snapshot, String... strings) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeShort(snapshot);
        for (String s : strings) {
            out.writeUTF(s);
        }
        return bytes.toByteArray();
    }

    private static CMMessage request(int id, int snapshot, String... strings) throws IOException {
        CMMessage m = new CMMessage();
        m.MID = id;
        byte[] data = message(snapshot, strings);
        m.length = data.length;
        System.arraycopy(data, 0, m.data, 0, data.length);
        return m;
    }

    private interface Source {
        CMMessage next() throws IOException;
    }

    /**
     * Reads the SNAPSHOT_DATA messages of one snapshot, with their payloads, up to the last one.
     *
     * @return the type of the last one
     */
    private static int readData(Source source, int snapshot, ByteArrayOutputStream payload)
        throws IOException {
        int progress = 0;
        while (true) {
            CMMessage m = source.next();
            assertEquals(SNAPSHOT_DATA, m.MID);
            assertEquals(snapshot, ((m.data[0] & 0xff) << 8) | (m.data[1] & 0xff));
            int size = ((m.data[4] & 0xff) << 8) | (m.data[5] & 0xff);
            assertEquals(6 + size, m.length);
            payload.write(m.data, 6, size);
            if (m.data[2] != SNAPSHOT_DATA_MORE) {
                assertTrue(m.data[2] != SNAPSHOT_DATA_COMPLETE || m.data[3] == 100);
                return m.data[2];
            }
            assertTrue(m.data[3] >= progress);
            progress = m.data[3];
        }
    }

    private int download(int snapshot, ByteArrayOutputStream payload) throws IOException {
        service.upload(request(SNAPSHOT_DOWNLOAD, snapshot));
        return readData(() -> console.dequeue(null), snapshot, payload);
    }

    private Thread startService() {
        Thread thread = new Thread(service);
        thread.setDaemon(true);
        thread.start();
        return thread;
    }

    @Test(timeout = 60000)
    public void snapshotIsOfferedDownloadedAndReceivedThroughTheCM() throws Exception {
        File file = snapshotFile(false, 100000);
        byte[] available = message(7, "first", file.getPath());
        cm = CMProcess.behindLicence("-jp_connection_type=remote");
        Socket engine = cm.engine();
        Socket first = cm.console();
        CMProcess.send(engine, SNAPSHOT_AVAILABLE, available);
        CMMessage m = CMProcess.read(first);
        assertEquals(SNAPSHOT_AVAILABLE, m.MID);
        assertArrayEquals(available, Arrays.copyOf(m.data, m.length));
        CMProcess.send(first, CONSOLE_DISCONNECT, (byte) 0);
        assertEquals(-1, first.getInputStream().read());

        Socket next = cm.console();
        m = CMProcess.read(next);
        assertEquals(SNAPSHOT_AVAILABLE, m.MID);
        assertArrayEquals(available, Arrays.copyOf(m.data, m.length));
        CMProcess.send(next, SNAPSHOT_DOWNLOAD, (byte) 0, (byte) 7);
        ByteArrayOutputStream payload = new ByteArrayOutputStream();
        assertEquals(SNAPSHOT_DATA_COMPLETE, readData(() -> CMProcess.read(next), 7, payload));
        assertTrue(payload.size() > 88);
        assertTrue(file.exists());
        CMProcess.send(next, SNAPSHOT_RECEIVED, (byte) 0, (byte) 7);
        for (int i = 0; i < 100 && file.exists(); i++) {
            Thread.sleep(50);
        }
        assertFalse(file.exists());
        CMProcess.send(next, SNAPSHOT_DOWNLOAD, (byte) 0, (byte) 7);
        assertEquals(SNAPSHOT_DATA_ERROR, readData(() -> CMProcess.read(next), 7, payload));
    }

    @Test(timeout = 60000)
    public void snapshotsNeverReceivedAreListedAtShutdown() throws Exception {
        File file = snapshotFile(true, 10);
        cm = CMProcess.behindLicence("-jp_connection_type=remote");
        Socket engine = cm.engine();
        byte[] available = message(3, "b", file.getPath());
        CMProcess.send(engine, SNAPSHOT_AVAILABLE, available);
        CMProcess.send(engine, ENGINE_DISCONNECT, (byte) 0);
        assertEquals(0, cm.exit());
        String err = cm.stderr();
        assertTrue(err, err.contains("Info: Snapshots that no Console received are still"));
        assertTrue(err, err.contains("Info: Snapshot file " + file.getCanonicalPath()));
    }

    @Test(timeout = 60000)
    public void uncompressedFileIsSentAsHeaderAndDeflatedBody() throws Exception {
        File file = snapshotFile(false, 200000);
        byte[] bytes = Files.readAllBytes(file.toPath());
        startService();
        service.available(request(SNAPSHOT_AVAILABLE, 5, "a", file.getPath()));
        ByteArrayOutputStream payload = new ByteArrayOutputStream();
        assertEquals(SNAPSHOT_DATA_COMPLETE, download(5, payload));

        byte[] sent = payload.toByteArray();
        byte[] header = Arrays.copyOf(bytes, 88);
        header[35] |= 1;
        Adler32 adler = new Adler32();
        adler.update(header, 0, 84);
        for (int i = 0; i < 4; i++) {
            header[84 + i] = (byte) (adler.getValue() >> (24 - 8 * i));
        }
        assertArrayEquals(header, Arrays.copyOf(sent, 88));
        Inflater inflater = new Inflater();
        inflater.setInput(sent, 88, sent.length - 88);
        byte[] body = new byte[bytes.length - 88];
        assertEquals(body.length, inflater.inflate(body));
        assertTrue(inflater.finished());
        assertArrayEquals(Arrays.copyOfRange(bytes, 88, bytes.length), body);
    }

    @Test(timeout = 60000)
    public void compressedFileIsSentAsItIs() throws Exception {
        File file = snapshotFile(true, 200000);
        startService();
        service.available(request(SNAPSHOT_AVAILABLE, 6, "a", file.getPath()));
        ByteArrayOutputStream payload = new ByteArrayOutputStream();
        assertEquals(SNAPSHOT_DATA_COMPLETE, download(6, payload));
        assertArrayEquals(Files.readAllBytes(file.toPath()), payload.toByteArray());
    }

    @Test(timeout = 60000)
    public void unknownOrUnreadableSnapshotGetsAnError() throws Exception {
        startService();
        service.available(request(SNAPSHOT_AVAILABLE, 2, "gone", "/nonexistent/snapshot.snp"));
        assertEquals(SNAPSHOT_DATA_ERROR, download(9, new ByteArrayOutputStream()));
        assertEquals(SNAPSHOT_DATA_ERROR, download(2, new ByteArrayOutputStream()));
    }

    @Test(timeout = 60000)
    public void cancelOfAQueuedOrUnknownSnapshotGetsCancelled() throws Exception {
        File file = snapshotFile(true, 100);
        service.available(request(SNAPSHOT_AVAILABLE, 4, "a", file.getPath()));
        service.available(request(SNAPSHOT_AVAILABLE, 5, "b", file.getPath()));
        service.upload(request(SNAPSHOT_DOWNLOAD, 4));
        service.upload(request(SNAPSHOT_DOWNLOAD, 5));
        service.cancel(request(SNAPSHOT_CANCEL, 4));
        service.cancel(request(SNAPSHOT_CANCEL, 8));
        ByteArrayOutputStream payload = new ByteArrayOutputStream();
        assertEquals(SNAPSHOT_DATA_CANCEL, readData(() -> console.dequeue(null), 4, payload));
        assertEquals(SNAPSHOT_DATA_CANCEL, readData(() -> console.dequeue(null), 8, payload));
        startService();
        assertEquals(SNAPSHOT_DATA_COMPLETE, readData(() -> console.dequeue(null), 5, payload));
    }

    @Test(timeout = 60000)
    public void cancelOfTheUploadUnderWayStopsIt() throws Exception {
        File file = snapshotFile(true, 4000000);
        startService();
        service.available(request(SNAPSHOT_AVAILABLE, 1, "a", file.getPath()));
        service.upload(request(SNAPSHOT_DOWNLOAD, 1));
        assertEquals(SNAPSHOT_DATA, console.dequeue(null).MID);
        service.cancel(request(SNAPSHOT_CANCEL, 1));
        ByteArrayOutputStream payload = new ByteArrayOutputStream();
        assertEquals(SNAPSHOT_DATA_CANCEL, readData(() -> console.dequeue(null), 1, payload));
        assertTrue(payload.size() < 2000000);
    }
}
