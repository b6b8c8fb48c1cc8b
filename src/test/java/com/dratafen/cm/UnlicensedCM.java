package com.dratafen.cm;

import java.lang.reflect.Field;
import java.util.Enumeration;
import java.util.Properties;
import java.util.ResourceBundle;

/**
 * Test main: starts the CM behind the licence check. It loads the messages and options as CM.main
 * does, lets init() choose the product and refuse at the licence, then starts the connections and
 * handles the Consoles as CMAdmin.run would after a licence was granted.
 */
public class UnlicensedCM {

    public static void main(String[] argv) throws Exception {
        Field resources = CM.class.getDeclaredField("sResources");
        resources.setAccessible(true);
        resources.set(null, ResourceBundle.getBundle("com.dratafen.cm.Messages"));
        ResourceBundle bundle = ResourceBundle.getBundle("com.dratafen.cm.CommandLineParameters");
        CM.sOptions = new Properties();
        for (Enumeration<String> e = bundle.getKeys(); e.hasMoreElements();) {
            String key = e.nextElement();
            CM.sOptions.put(key, bundle.getString(key));
        }
        JPArgs.extractJPArgs(CM.sOptions, argv);
        CMLog.init(CM.getOptionValue("option_debug"));

        CMAdmin admin = new CMAdmin();
        try {
            admin.init();
        } catch (CMInternalException refused) {
            // the licence stand-in always refuses
        }
        admin.start();
        admin.handleConsoles();
    }
}
