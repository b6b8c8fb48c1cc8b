package com.dratafen.cm;

import java.util.logging.Level;

/**
 * An exception thrown from internal errors.
 */
class CMInternalException extends RuntimeException {

    /**
     * Create a new exception and log a severe error.
     * 
     * @param msg message as summary
     * @param ex exception (cause)
     */
    public CMInternalException(String msg, Throwable ex) {
        super(msg, ex);
        // Logs at construction, so every thrown instance is recorded at SEVERE even if a caller
        // catches it.
        CMLog.CM.log(Level.SEVERE, msg, ex);
    }

    /**
     * Create a new exception and log a severe error.
     * 
     * @param msg
     *            message as summary
     */
    public CMInternalException(String msg) {
        super(msg);
        CMLog.CM.log(Level.SEVERE, msg);
    }
}
