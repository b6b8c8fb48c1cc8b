package com.dratafen.cm;

import java.text.MessageFormat;
import java.util.Enumeration;
import java.util.Properties;
import java.util.ResourceBundle;

/**
 * Entry point. It loads messages and option names, parses the command line, then starts CMAdmin on
 * its own thread.
 */
public class CM
{

    /** Options set from the command line */
    static Properties sOptions;

    /**
     * Creates a new CM instance.
     */
    private CM()
    {
    }

    /**
     * Get the value of an option
     * 
     * @param option_key
     *            option key
     */
    static String getOptionValue(String option_key)
    {
        // Options are two-level. option_key maps to an option name from CommandLineParameters, and
        // that name maps to the value set from the command line.
        String name = sOptions.getProperty(option_key);
        return sOptions.getProperty(name);
    }

    /**
     * Read in properties file.
     * 
     * @param argv
     *            arguments
     */
    public static void main(String argv[])
    {
        // get messages
        sResources = ResourceBundle.getBundle("com.dratafen.cm.Messages");
        
        // get option strings
        ResourceBundle bundle = ResourceBundle
            .getBundle("com.dratafen.cm.CommandLineParameters");
        // create on properties object to hold both the flag
        // and flag value options
        sOptions = new Properties();
        // Every bundle key is copied, so option names and their values share one Properties
        // object.
        Enumeration e = bundle.getKeys();
        while (e.hasMoreElements())
        {
            String key = (String)e.nextElement();
            Object value = bundle.getString(key);
            sOptions.put(key, value);
        }

        // extract arguments
        String[] args = JPArgs.extractJPArgs(sOptions, argv);
        // Logging is set up before the arguments are checked so that the errors below reach the
        // log.
        CMLog.init(getOptionValue("option_debug"));
        if (args.length != 0)
        {
            for (int i = 0; i < args.length; i++)
                CMLog.CM.severe("Unrecognized parameter: " + args[i]);
            // Any argument left over after extraction is fatal, with exit status 1.
            System.exit(1);
        }

        // start administration
        try
        {
            // main returns right after starting this thread; the JVM keeps running on the
            // administration thread, which is not a daemon.
            Runnable admin = (Runnable)Class
                .forName("com.dratafen.cm.CMAdmin")
                .newInstance();
            new Thread(admin).start();
        }
        catch (Exception ex)
        {
            throw new CMInternalException("fatal error starting CM:", ex);
        }
    }

    /** Resource bundle to use to output messages */
    private static ResourceBundle sResources;

    /**
     * Output a message in a resource bundle
     * 
     * @param title_key
     *            title of message
     * @param message_key
     *            key of message format
     * @param args
     *            arguments
     */
    private static void output(String title_key, String message_key,
        Object[] args)
    {
        // Output is the localized title, a space, then the formatted message, written to standard
        // error.
        StringBuffer main = new StringBuffer(sResources.getString(title_key));
        main.append(' ');
        MessageFormat fmt = new MessageFormat(sResources
            .getString(message_key));
        fmt.format(args, main, null);
        System.err.println(main);
    }

    /**
     * Output a localized error
     * 
     * @param message_key
     *            key of format in message catalog
     * @param args
     *            arguments
     */
    static void error(String message_key, Object[] args)
    {
        output("error", message_key, args);
    }

    /**
     * Output a localized error
     * 
     * @param message_key
     *            key of format in message catalog
     * @param arg
     *            argument
     */
    static void error(String message_key, String arg)
    {
        Object[] args = new Object[1];
        args[0] = arg;
        error(message_key, args);
    }

    /**
     * Output a localized error
     * 
     * @param message_key
     *            key of format in message catalog
     */
    static void error(String message_key)
    {
        // An empty array suits messages that have no placeholders.
        Object[] args = {};
        error(message_key, args);
    }

    /**
     * Output a localized info message
     * 
     * @param message_key
     *            key of format in message catalog
     * @param args
     *            arguments
     */
    static void info(String message_key, Object[] args)
    {
        output("info", message_key, args);
    }

    /**
     * Output a localized info message
     * 
     * @param message_key
     *            key of format in message catalog
     * @param arg
     *            argument
     */
    static void info(String message_key, String arg)
    {
        Object[] args = new Object[1];
        args[0] = arg;
        info(message_key, args);
    }

    /**
     * Output a localized info message
     * 
     * @param message_key
     *            key of format in message catalog
     */
    static void info(String message_key)
    {
        Object[] args = {};
        info(message_key, args);
    }
}
