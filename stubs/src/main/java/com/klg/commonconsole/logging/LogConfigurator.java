// Stand-in for the logging library's LogConfigurator: a small working replacement written from the
// CM's calls, not the library itself.
package com.klg.commonconsole.logging;

import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Sets the levels of the logs from the dratafen.debug system property.
 */
public class LogConfigurator {

    private static final String DEBUG_PROPERTY = "dratafen.debug";

    private LogConfigurator() {
    }

    /**
     * Reads dratafen.debug, a comma-separated list of option-name:LEVEL elements such as
     * <code>cm:FINER,msg:FINEST</code>, sets the level of each JPLogger named there, and lets the
     * records at those levels reach standard error through the root console handler. Names that
     * are no JPLogger's are ignored.
     */
    public static void configLogs() {
        final String debug = System.getProperty(DEBUG_PROPERTY);
        if (debug == null || debug.length() == 0) {
            return;
        }
        final String[] elements = debug.split(",");
        for (int i = 0; i < elements.length; i++) {
            final int sep = elements[i].lastIndexOf(':');
            final JPLogger[] loggers = JPLogger.values();
            for (int j = 0; j < loggers.length; j++) {
                if (sep > 0 && loggers[j].getOptionName().equals(elements[i].substring(0, sep))) {
                    Logger.getLogger(loggers[j].getName())
                        .setLevel(Level.parse(elements[i].substring(sep + 1)));
                }
            }
        }
        final Handler[] handlers = Logger.getLogger("").getHandlers();
        for (int i = 0; i < handlers.length; i++) {
            handlers[i].setLevel(Level.ALL);
        }
    }
}
