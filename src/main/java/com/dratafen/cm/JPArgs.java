package com.dratafen.cm;

import java.util.ArrayList;
import java.util.Properties;

/**
 * Parses "[-<jp_xxx>=<val>]*" style arguments and adds non-DrataFen arguments to 
 * a String array
 */
public class JPArgs {

    private JPArgs() {
    }

    /**
     * Parses "-<jp_prop>=<val>" style arguments; a value whose key is already
     * in the properties replaces it. Other command line Strings are returned
     * @param jpArgs known DrataFen properties to update
     * @param args command line arguments
     * @return array of additional command line arguments 
     */
    public static String[] extractJPArgs(Properties jpArgs, String[] args) {
        ArrayList clArgs = new ArrayList(args.length);

        for (int i = 0; i < args.length; i++) {
            String arg = args[i];
            // Only "-jp_" arguments are considered. All others pass through in their original
            // order.
            if (!arg.startsWith("-jp_"))
                clArgs.add(arg);
            else {
                // The first '=' splits the argument: "-jp_x=1" gives key "-jp_x" and value "1".
                // Property keys therefore include the leading '-', and a value may contain '='.
                int eqInd = arg.indexOf('=');
                if (eqInd == -1)
                    clArgs.add(arg);
                else {
                    String key = arg.substring(0, eqInd);
                    String val = arg.substring(eqInd + 1);
                    // An empty value, as in "-jp_x=", passes the argument through unchanged.
                    if (val == null || val.length() == 0)
                        clArgs.add(arg);
                    else if (jpArgs.containsKey(key)) {
                        jpArgs.remove(key);
                        jpArgs.put(key, val);
                    } else
                        // pass through unknown jpargs
                        clArgs.add(arg);
                }
            }
        }
        return (String[]) clArgs.toArray(new String[clArgs.size()]);
    }


}
