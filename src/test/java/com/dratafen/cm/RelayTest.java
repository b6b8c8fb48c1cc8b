package com.dratafen.cm;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import org.junit.Test;

/**
 * The queue and writer that the relay rests on when a Console leaves.
 */
public class RelayTest implements CMMessageIDs {

    @Test(timeout = 10000)
    public void resetWakesAnEnqueueWaitingOnAFullQueue() throws Exception {
        CMQueue queue = new CMQueue(true);
        for (int i = 0; i < 16; i++) {
            queue.enqueue(new CMMessage());
        }
        Thread engineReader = new Thread(() -> queue.enqueue(new CMMessage()));
        engineReader.start();
        Thread.sleep(200);
        queue.reset();
        engineReader.join();
    }

    @Test(timeout = 10000)
    public void writerWaitsForAnOutputStream() throws Exception {
        CMQueue queue = new CMQueue(true);
        CMWriter writer = new CMWriter("Console Writer", null, queue, null);
        Thread thread = new Thread(writer);
        thread.setDaemon(true);
        thread.start();
        CMMessage m = new CMMessage();
        m.MID = TAKE_SNAPSHOT;
        m.length = 0;
        queue.enqueue(m);
        Thread.sleep(200);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        writer.setOutput(new DataOutputStream(bytes));
        while (bytes.size() < 8) {
            Thread.sleep(20);
        }
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
        assertEquals(MESSAGE_START_IDENTIFIER, in.readInt());
        assertEquals(TAKE_SNAPSHOT, in.readUnsignedShort());
    }
}
