// Stand-in for the logging library's JPLogger: a small working replacement written from the CM's
// calls, not the library itself.
package com.klg.commonconsole.logging;

/**
 * The known logs, each with its java.util.logging logger name and the short name that the debug
 * option uses for it. MESSAGES and SNAPSHOT are children of CM.
 */
public enum JPLogger {

    CM("cm", "cm"),
    MESSAGES("cm.msg", "msg"),
    SNAPSHOT("cm.snapshot", "snapshot");

    private final String mName;
    private final String mOptionName;

    JPLogger(String name, String optionName) {
        mName = name;
        mOptionName = optionName;
    }

    /** @return the java.util.logging logger name */
    public String getName() {
        return mName;
    }

    /** @return the name of the log in the debug option */
    public String getOptionName() {
        return mOptionName;
    }
}
