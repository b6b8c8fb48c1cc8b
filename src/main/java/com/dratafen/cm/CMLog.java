package com.dratafen.cm;

import com.klg.commonconsole.logging.JPLogger;
import com.klg.commonconsole.logging.LogConfigurator;

import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

/*
 * Class that aids in book keeping of log levels.
 * <p>
 *
 * The options given to init() are a list of comma-separated elements.
 * Each element starts with a name and ends with an optional numeric log
 * level part. Examples:
 * <ul>
 * <li><code>cm:3</code>: The CM log will be set to the FINER level.
 * <li><code>cm(msg1:2)</code>: Enable the msg1 log section, set at level 2.
 * <li><code>cm(msg1:2,agent)</code>: As above, but also enables the agent
 * at the CM level.
 * <li><code>cm(msg1,agent):3</code>: Sets the CM log to level 3; the
 * sections inherit that level.
 * </ul>
 * Levels: 0 is OFF, 1 is INFO, 2 is FINE, 3 is FINER, higher values are
 * FINEST. A level that is not a number turns the log OFF.
 * <p>
 *
 * The <code>CM</code> log is identified using a shortened name.
 * See {@link com.klg.commonconsole.logging.JPLogger JPLogger}.
 * <p>
 */
class CMLog {

    public static final Logger CM = Logger.getLogger(JPLogger.CM.getName());
    public static final Logger MSG = Logger.getLogger(JPLogger.MESSAGES.getName());
    public static final Logger SNAPSHOT = Logger.getLogger(JPLogger.SNAPSHOT.getName());

    private static final String OPTION_SEP = ",";
    /**
     * Splitting on runs of these characters leaves the bare element name in the first piece, e.g.
     * "cm(msg1:2)" gives "cm".
     */
    private static final String DELIMS = "[():]+";
    private static final char VALUE_START = '(';
    private static final char VALUE_END = ')';
    private static final char LEVEL_SEP = ':';
    /**
     * Group 1 is the CM option name, group 3 the text inside the parentheses (greedy up to the
     * last ')') and group 4 the trailing text. For "cm(msg1:2,agent):3", $1$4 is "cm:3" and $3 is
     * "msg1:2,agent".
     */
    private static final String CM_PATTERN = new StringBuffer()
        .append("(").append(JPLogger.CM.getOptionName()).append(")")
        .append("(\\((.*)\\))?([^\\)]*)")
        .toString();
    private static final String CM_REPL = "$1$4";
    private static final String CM_VALUE_REPL = "$3";
    private static final String DEBUG_PROPERTY = "dratafen.debug";

    private CMLog() {
    }

    /**
     * options must not be null. dratafen.debug is set only when a CM element converts to non-empty
     * text, but the logs are configured either way.
     */
    public static void init(String options) {
        final String debug = convert(options);
        if (debug != null && debug.length() != 0) {
            System.setProperty(DEBUG_PROPERTY, debug);
        }
        LogConfigurator.configLogs();
    }

    /**
     * Only the first element named like the CM option is converted. Returns null if there is none.
     */
    private static String convert(String options) {
        final String optionName =
            JPLogger.CM.getOptionName();
        final ArrayList elements = parse(options);
        for (int i = 0; i < elements.size(); i++) {
            final String s = (String) elements.get(i);
            if (optionName.equals(s.split(DELIMS)[0])) {
                return parseCM(s);
            }
        }
        return null;
    }

    /**
     * Commas inside parentheses do not split: "cm(a,b),x" gives "cm(a,b)" and "x". Any imbalance,
     * including a surplus ')', keeps joining to the end, and an imbalance left at the end adds a
     * trailing ','.
     */
    private static ArrayList parse(String options) {
        final String[] pieces = options.split(OPTION_SEP);
        final ArrayList elements = new ArrayList();
        int j = 0;
        while (j < pieces.length) {
            final StringBuffer sb = new StringBuffer(options.length());
            int level = 0;
            // join the pieces until the parentheses are balanced
            do {
                for (int i = 0; i < pieces[j].length(); i++) {
                    final char c = pieces[j].charAt(i);
                    if (c == VALUE_START) {
                        level++;
                    } else if (c == VALUE_END) {
                        level--;
                    }
                    sb.append(c);
                }
                // Puts back the comma that split() removed before joining the next piece.
                if (level != 0) {
                    j++;
                    sb.append(OPTION_SEP);
                }
            } while (j < pieces.length && level != 0);
            elements.add(sb.toString());
            j++;
        }

        return elements;
    }

    /**
     * Example: "cm(msg1:2,agent):3" becomes "cm:FINER,msg1:FINE,agent:FINER".
     */
    private static String parseCM(String cmOption) {
        final String cmPart = cmOption.replaceFirst(CM_PATTERN, CM_REPL);
        final String value = cmOption.replaceFirst(CM_PATTERN, CM_VALUE_REPL);
        final StringBuffer sb = new StringBuffer();
        // Without a trailing ":n" the CM log defaults to 1 (INFO). Sections without their own
        // level inherit this value.
        final int cmLevel = optionLevel(cmPart, 1);
        sb.append(setLevel(cmPart, cmLevel));
        if (value.length() > 0) {
            final ArrayList sections = parse(value);
            for (int i = 0; i < sections.size(); i++) {
                final String section = (String) sections.get(i);
                sb.append(OPTION_SEP).append(setLevel(section, cmLevel));
            }
        }
        return sb.toString();
    }

    /**
     * A ':' counts only when it follows the last ')', so colons inside parentheses belong to the
     * sections. A non-numeric or empty level yields 0 (OFF).
     */
    private static int optionLevel(String s, int defaultLevel) {
        final int valueLen = s.lastIndexOf(VALUE_END);
        final int levelInd = s.lastIndexOf(LEVEL_SEP);
        int level;
        if (levelInd > valueLen) {
            try {
                level = Integer.parseInt(s.substring(levelInd + 1));
            } catch (NumberFormatException e) {
                level = 0;
            }
        } else {
            level = defaultLevel;
        }
        return level;
    }

    /**
     * Negative values also fall through to FINEST.
     */
    private static String getLevel(int level) {
        String l;
        switch (level) {
            case 0: l = Level.OFF.getName();
                    break;
            case 1: l = Level.INFO.getName();
                    break;
            case 2: l = Level.FINE.getName();
                    break;
            case 3: l = Level.FINER.getName();
                    break;
            default: l = Level.FINEST.getName();
        }
        return l;
    }

    /**
     * Replaces a trailing numeric level with its name or appends one: "msg1:2" becomes
     * "msg1:FINE", and "agent" with level 3 becomes "agent:FINER".
     */
    private static String setLevel(String option, int level) {
        String optionName = option;
        final String levelName = getLevel(optionLevel(optionName, level));

        final int valueLen = optionName.lastIndexOf(VALUE_END);
        final int levelInd = optionName.lastIndexOf(LEVEL_SEP);
        if (levelInd > valueLen) {
            optionName = new StringBuffer()
                .append(optionName.substring(0, levelInd + 1))
                .append(levelName)
                .toString();
        } else {
            optionName = new StringBuffer()
                .append(optionName)
                .append(LEVEL_SEP)
                .append(levelName)
                .toString();
        }
        return optionName;
    }

    /**
     * Prints each argument with its converted form, or "null" when it has no CM element.
     */
    public static void main(String[] args) {
        for (int i = 0; i < args.length; i++) {
            String s = convert(args[i]);
            System.out.println(new StringBuffer()
                    .append(args[i])
                    .append(" -> ")
                    .append(s)
                    .toString());
        }
    }

}
