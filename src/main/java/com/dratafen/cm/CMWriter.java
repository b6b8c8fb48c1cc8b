package com.dratafen.cm;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.logging.Level;

/**
 * This class is responsible for reading a CMMessage from a CMQueue and
 * writing that message onto an output stream.
 * <p>
 * Its methods run on a single Thread.
 */
public class CMWriter implements Runnable, CMMessageIDs {

    /**
     * Name of the instance.
     */
    private final String mName;

    /**
     * Admin instance.
     */
    private final Admin mAdmin;

    /**
     * The size bound queue.
     */
    private final CMQueue mQueue;

    /**
     * Current output stream.
     */
    private DataOutputStream mOutput;

    /**
     * Message to write to the output.
     */
    private CMMessage mMessage;

    /**
     * At most 256 data bytes of each sent message are dumped.
     */
    private static final int DUMP_MAX = 256;

    /**
     * Set up the writer but do not start it.
     * @param name name of the instance
     * @param admin callback on network errors
     * @param queue the output queue
     * @param output currently active output stream
     */
    public CMWriter(String name, Admin admin, CMQueue queue,
            DataOutputStream output) {
        mName = name;
        mAdmin = admin;
        mQueue = queue;
        mOutput = output;
        mMessage = null;
    }

    /**
     * set a reference to the output stream. Messages dequeued afterwards
     * will be sent on that stream.
     * @param output the new DataOutputStream
     */
    synchronized public void setOutput(DataOutputStream output) {
        mOutput = output;
        notifyAll();
    }

    /**
     * Acquire the current DataOutputStream. This does not block.
     * @return the current DataOutputStream
     */
    synchronized public DataOutputStream getOutput() {
        return mOutput;
    }

    /**
     * De-queue a message from the output queue. The dequeue method puts the
     * given CMMessage instance in the queue slot and returns the message
     * currently stored there.
     * <p>
     * Sends a 4-byte start block followed by the message ID, the data length,
     * and the data. The method flushes after each message is sent.
     */
    public void run() {
        Thread.currentThread().setPriority(Thread.NORM_PRIORITY);
        while (true) {
            try {
                // Hands back the previously sent instance (null the first time) and takes the
                // oldest queued one.
                mMessage = mQueue.dequeue(mMessage);
                // Read per message, so setOutput() applies from the next message. As in CMReader,
                // a null stream waits for setOutput().
                DataOutputStream output;
                synchronized (this) {
                    while (mOutput == null) {
                        wait();
                    }
                    output = mOutput;
                }

                CMLog.MSG.fine(new StringBuffer()
                    .append(mName).append(": Send ")
                    .append(mMessage.MID).append(", data ")
                    .append(mMessage.length).append(" bytes").toString());
                // Frame layout is a 4-byte sync word, a 2-byte ID and a 2-byte length, big-endian,
                // as CMReader reads it. writeShort() keeps the low 16 bits, which
                // readUnsignedShort() restores as 0..65535.
                output.writeInt(MESSAGE_START_IDENTIFIER);
                output.writeShort(mMessage.MID);
                output.writeShort(mMessage.length);
                if (mMessage.length > 0) {
                    output.write(mMessage.data, 0, mMessage.length);
                }
                // Flushed per message so it is not held in any stream buffer.
                output.flush();
                // The message is dumped only after it has been sent.
                mMessage.dump(mName, DUMP_MAX);
            } catch (IOException e) {
                CMLog.CM.log(Level.FINEST, new StringBuffer()
                    .append(mName).append(": Unexpected network error: ")
                    .toString(), e);
                // The failed message is not resent. The loop continues with the next dequeue().
                mAdmin.networkError(this);
            } catch (Exception e) {
                throw new CMInternalException(new StringBuffer()
                    .append(mName).append(": unexpected exception:")
                    .toString(), e);
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString() {
        return mName;
    }
}
