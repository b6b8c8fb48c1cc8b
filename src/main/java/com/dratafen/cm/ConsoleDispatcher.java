package com.dratafen.cm;

/**
 * Dispatcher for messages received from the console. The sole difference with
 * the parent class concerns disconnect and snapshot processing messages.
 */
public class ConsoleDispatcher extends CMDispatcher implements CMMessageIDs {

    public ConsoleDispatcher(Admin admin, CMQueue engineOutput) {
        super(admin, engineOutput);
    }

    /**
     * Handles the console's disconnect, connect and snapshot messages and
     * passes the others to the parent.
     * @param message the message
     * @return null or the CMMessage returned by the parent
     */
    @Override
    public CMMessage dispatch(CMMessage message) {

        // Returning null leaves the message with its handler and makes CMReader allocate a new
        // buffer. Returning the parent's result lets the reader reuse an instance.
        switch (message.MID) {
            case CONSOLE_DISCONNECT:
                mAdmin.consoleDisconnect(message);
                return null;
            case CONSOLE_CONNECT:
                // The snapshot service sees the connect before the parent handles the message like
                // any other.
                mAdmin.getSnapshotService().consoleConnect();
                return super.dispatch(message);
            // Dropped without a handler. Null still makes the reader allocate a fresh buffer.
            case SNAPSHOT_READY:
                // ignored
                return null;
            case SNAPSHOT_DOWNLOAD:
                mAdmin.getSnapshotService().upload(message);
                return null;
            case SNAPSHOT_RECEIVED:
                mAdmin.getSnapshotService().received(message);
                return null;
            case SNAPSHOT_CANCEL:
                mAdmin.getSnapshotService().cancel(message);
                return null;
            default:
                return super.dispatch(message);
        }
    }

}
