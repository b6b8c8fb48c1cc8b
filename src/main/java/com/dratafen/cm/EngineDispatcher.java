package com.dratafen.cm;

/**
 * Dispatcher for messages received from the engine. The sole difference with
 * the parent class concerns disconnect and snapshot processing messages.
 */
public class EngineDispatcher extends CMDispatcher implements CMMessageIDs {

    public EngineDispatcher(Admin admin, CMQueue consoleOutput) {
        super(admin, consoleOutput);
    }

    /**
     * Handles the engine's disconnect and snapshot available messages and
     * passes the others to the parent.
     * @param message the message
     * @return null or the CMMessage returned by the parent
     */
    @Override
    public CMMessage dispatch(CMMessage message) {

        // Disconnect and snapshot-available messages go to Admin and the snapshot service. Null
        // makes CMReader allocate a new buffer rather than overwrite the one handed to them. Other
        // IDs go to the parent.
        switch (message.MID) {
            case ENGINE_DISCONNECT:
                mAdmin.engineDisconnect(message);
                return null;
            case SNAPSHOT_AVAILABLE:
                mAdmin.getSnapshotService().available(message);
                return null;
            default:
                return super.dispatch(message);
        }
    }

}
