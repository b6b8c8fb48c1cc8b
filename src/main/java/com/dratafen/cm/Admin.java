package com.dratafen.cm;

/**
 * Callbacks that readers, writers and dispatchers use to reach the object running the CM.
 */
public interface Admin
    extends Runnable
{

    public SnapshotService getSnapshotService();
    
    public void engineDisconnect(CMMessage message);
    
    public void consoleDisconnect(CMMessage message);
    
    /**
     * Called to report a network error
     * 
     * @param source
     *            object that detected the error
     */
    public void networkError(Object source);

}
