package com.dratafen.cm;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.logging.Level;

/**
 * This class handles a Reader for CMMessages. Specifically, it reads the
 * header of a CMMessage, reads the zero or more bytes of data and calls the
 * dispatch() method on the Dispatcher. If the latter indicates that it has
 * consumed the CMMessage, allocate a new one for the next message.
 * <p>
 * Its methods run on a single Thread.
 */
class CMReader implements Runnable, CMMessageIDs {

    /**
     * The name of this instance.
     */
    private final String mName;

    /**
     * Admin instance.
     */
    private final Admin mAdmin;

    /**
     * Dispatcher.
     */
    private final CMDispatcher mDispatcher;

    /**
     * Input reader stream.
     */
    private DataInputStream mInput;

    /**
     * The last message. If non-null, recycle the instance.
     */
    private CMMessage mMessage;

    /**
     * Set up the reader but do not start it.
     * @param name display name
     * @param admin callback on network errors
     * @param dispatcher message dispatcher
     * @param input input stream
     */
    public CMReader(String name, Admin admin, CMDispatcher dispatcher,
            DataInputStream input) {
        mName = name;
        mDispatcher = dispatcher;
        mAdmin = admin;
        mInput = input;
        mMessage = null;
    }

    /**
     * Set the current input stream and wake up a reader waiting for input.
     * @param input the new input stream
     */
    synchronized public void setInput(DataInputStream input) {
        mInput = input;
        // Wakes run() if it is waiting for a non-null stream.
        notifyAll();
    }

    /**
     * Acquire the current input stream.
     * @return current DataInputStream
     */
    synchronized public DataInputStream getInput() {
        return mInput;
    }

    /**
     * Read CMMessages from the current input stream. The start identifier
     * is read first, then the message ID and the data length. If the data
     * length is non-zero, that much data is read in the CMMessage data array.
     * After this is done, call the dispatcher and keep the CMMessage instance
     * it returns for the next message. If the dispatcher returns null, a new
     * instance is allocated for the next message.
     */
    public void run() {
        Thread.currentThread().setPriority(Thread.NORM_PRIORITY);
        while (true) {
            try {
                DataInputStream input = null;
                // Only the stream reference is taken under the lock, so setInput() is never held
                // up by a blocking read. A new stream is used from the next message on.
                synchronized (this) {
                    // block until an input stream is set
                    while (mInput == null) {
                        CMLog.MSG.fine(new StringBuffer().append(mName)
                            .append(": Waiting for input")
                            .toString());
                        wait();
                    }
                    input = mInput;
                }

                // Null after the dispatcher kept the previous message. Otherwise the returned
                // instance is reused and its data overwritten.
                if (mMessage == null) {
                    mMessage = new CMMessage();
                }

                CMLog.MSG.finer(new StringBuffer().append(mName)
                   .append(": Reading message header").toString());
                // Skips bytes until the full sync word has been seen.
                readStartIdentifier(input);

                // Both fields are unsigned 16-bit, so length is at most 65535 and fits the data
                // buffer.
                mMessage.MID = input.readUnsignedShort();
                mMessage.length = input.readUnsignedShort();

                CMLog.MSG.finer(new StringBuffer().append(mName)
                    .append(": Message ").append(mMessage.MID)
                    .append(", reading ").append(mMessage.length)
                    .append(" bytes").toString());
                if (mMessage.length > 0) {
                    // Blocks until all bytes arrive. If the stream ends first, this throws
                    // EOFException.
                    input.readFully(mMessage.data, 0, mMessage.length);
                }

                CMLog.MSG.fine(new StringBuffer()
                    .append(mName)
                    .append(": Dispatch ").append(mMessage.MID)
                    .append(", data ").append(mMessage.length)
                    .append(" bytes").toString());
                mMessage.dump(mName);
                // The dispatcher returns null to keep this message, or an instance to use for the
                // next read.
                mMessage = mDispatcher.dispatch(mMessage);
            } catch (EOFException e) {
                CMLog.CM.finest(new StringBuffer()
                    .append(mName).append(": EOF").toString());
                // The loop keeps going after networkError(). It waits again only if the stream has
                // been set to null.
                mAdmin.networkError(this);
            } catch (IOException e) {
                CMLog.CM.log(Level.FINEST, new StringBuffer()
                    .append(mName).append(": Unexpected network error: ")
                    .toString(), e);
                mAdmin.networkError(this);
            } catch (Exception e) {
                // Anything else, including an interrupted wait(), ends the thread with
                // CMInternalException.
                throw new CMInternalException(new StringBuffer()
                    .append(mName).append(": unexpected exception:")
                    .toString(),
                    e);
            }
        }
    }

    /**
     * try to get in synch by reading the start identifier bytes one at a time.
     * This causes undesired byte shifting if the messages are sent in chunks.
     * @param s the input stream
     * @throws java.io.IOException
     */
    private void readStartIdentifier(DataInputStream s) throws IOException {
        // Bytes are compared high byte first, the order writeInt() sends them. On a mismatch,
        // matching restarts at the high byte, with the mismatched byte itself if it is the high
        // byte. No other byte of the sync word repeats one before it.
        int i = 4;
        do {
            i -= 1;
            // i = 3 selects bits 24..31, and i = 0 the low byte.
            final byte expected =
                    (byte) ((MESSAGE_START_IDENTIFIER >> i * 8) & 0xFF);
            final byte actual = s.readByte();
            if (actual != expected) {
                CMLog.MSG.finest(new StringBuffer()
                    .append(mName).append(": Synch error: expected ")
                    .append(expected).append(", got ")
                    .append(actual).toString());
                i = (actual == (byte) (MESSAGE_START_IDENTIFIER >> 24)) ? 3 : 4;
            }
        } while (i > 0);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString() {
        return mName;
    }
}
