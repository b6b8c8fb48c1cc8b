package com.dratafen.cm;

/*
 * This class implements a size bounded queue for CMMessage instances. When
 * a message is enqueued and the queue is full, that is it already has
 * 16 enqueued elements, enqueue() blocks until an element is dequeued.
 * <p>
 *
 * If the queue is not active, the enqueue method just returns its
 * argument.
*/
public class CMQueue {

    /**
     * Indices wrap with & sMask, so sMax must stay a power of two: with 16, (15 + 1) & 15 is 0.
     */
    private static final int sMax = 16;
    private static final int sMask = sMax - 1;
    /**
     * mHead is the next slot to fill and mTail the oldest message. Head and tail are equal both
     * when the queue is empty and when it is full, so mSize tells the two apart.
     */
    private int mHead = 0;
    private int mTail = 0;
    private int mSize = 0;
    private boolean mActive;
    /**
     * enqueue() and dequeue() swap instances with the slots, so CMMessage buffers circulate rather
     * than being allocated per message.
     */
    private CMMessage[] mQueue = new CMMessage[sMax];

    /** Whether enqueue() stores messages in the queue.
     * @param active initial active state */
    public CMQueue(boolean active) {
        mActive = active;
    }

    synchronized public void setActive(boolean active) {
        mActive = active;
    }

    /** Reset (lose) all messages in the queue. The queue is marked inactive
     * and its enqueue() will return its arguments.
     */
    synchronized public void reset() {
        // Slots are cleared, so the next enqueue() into them returns null. The notify wakes an
        // enqueue() blocked on a full queue; a blocked dequeue() keeps waiting.
        while(mSize > 0) {
            mSize--;
            mQueue[mTail] = null;
            mTail++;
            mTail &= sMask;
        }
        mActive = false;
        notifyAll();
    }

    /** If the queue is inactive, the given message is returned.
     * If the queue is full, block until a slot is free. The message
     * is stored in the head slot and the instance previously held by that
     * slot is returned.
     * @return a CMMessage instance for reuse, possibly null
     * @param m the message
     */
    synchronized public CMMessage enqueue(CMMessage m) {
        if (mActive) {
            try {
                while (mSize == sMax) {
                    wait();
                }
            } catch (InterruptedException e) {
                throw new CMInternalException("Interrupted enqueue()", e);
            }
            final CMMessage r = mQueue[mHead];
            mQueue[mHead] = m;
            mSize++;
            mHead++;
            mHead &= sMask;

            // Wakes dequeue() callers waiting on an empty queue.
            notifyAll();
            return r;
        } else {
            // When inactive, nothing is stored and the caller keeps its own instance.
            return m;
        }
    }

    /** If the queue is empty, block until an element is available. The oldest
     * element is returned and the given instance takes its slot.
     * @return the oldest CMMessage instance
     * @param m the instance to put in the freed slot
     */
    synchronized public CMMessage dequeue(CMMessage m) {
        // Blocks whether or not the queue is active.
        try {
            while (mSize == 0) {
                wait();
            }
        } catch (InterruptedException e) {
            throw new CMInternalException("Interrupted dequeue()", e);
        }
        final CMMessage r = mQueue[mTail];
        mQueue[mTail] = m;
        mSize--;
        mTail++;
        mTail &= sMask;

        // Wakes enqueue() callers waiting for a free slot.
        notifyAll();
        return r;
    }

}
