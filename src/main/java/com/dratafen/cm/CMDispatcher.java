package com.dratafen.cm;

/**
 * Dispatcher for messages.
 */
public class CMDispatcher {

    protected Admin      mAdmin;

    /**
     * The other side's queue. dispatch forwards each request there unchanged and returns what
     * enqueue returns.
     */
    protected CMQueue    mWriterQueue;

    /**
     * @param admin
     * @param queue
     */
    public CMDispatcher(Admin admin, CMQueue queue) {
        mAdmin = admin;
        mWriterQueue = queue;
    }
    
    /**
     * Dispatch a message.
     * 
     * @param req
     *            request
     */
    public CMMessage dispatch(CMMessage req) {
        // The default forwards a request to the other side
        return mWriterQueue.enqueue(req);
    }

}
