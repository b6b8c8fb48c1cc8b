package com.dratafen.cm;

import com.sitraka.dratafen.licensing.LicenseValidator;
import com.sitraka.licensing.LicenseProperties;
import com.sitraka.licensing.client.LicenseManager;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.logging.Level;

public class CMAdmin
    implements Runnable, Admin, CMMessageIDs
{

    // Port constants
    // 0 means use any available port
    // MAX_PORT is the maximum legal port
    private static final int ANY_PORT   = 0;
    /**
     * Upper bound for the port search in createServerSocket. A search starting at 65000 tries at
     * most 536 ports.
     */
    private static final int MAX_PORT   = 65535;

    // Linger time for console
    private static final int LINGER_TIME = 10;

    // Socket timeout for Engine connections
    private static final int ENGINE_CHECK_TIMEOUT = 5 * 1000; // 5 seconds
    /**
     * With the 5 second accept timeout, this deadline allows roughly 120 accept attempts.
     */
    private static final int ENGINE_FINAL_TIMEOUT = 10 * 60 * 1000; // 10 minutes

    // Properties keys
    private static final String DRATAFEN_HOME = "dratafen.home";

    // Handshake data bytes
    private int                 mMagic;
    private byte                mVersionMajor;
    private byte                mVersionMinor;

    // Console
    /** The reader object for the console input */
    private CMReader            mConsoleReader       = null;

    /** The queue to write to the console */
    private CMQueue             mConsoleQueue        = null;

    /** The writer object for the console output */
    private CMWriter            mConsoleWriter       = null;

    /** The dispatcher object for the console */
    private CMDispatcher        mConsoleDispatcher   = null;

    /** The server socket waiting for console connections */
    private ServerSocket        mConsoleServerSocket = null;

    /** The socket connected to the console */
    private Socket              mConsoleSocket       = null;

    // Engine

    /** The reader object for the engine input */
    private CMReader            mEngineReader        = null;

    /** The queue to write to the engine */
    private CMQueue             mEngineQueue         = null;

    /** The writer object for the engine output */
    private CMWriter            mEngineWriter        = null;

    /** The dispatcher object for the engine */
    private CMDispatcher        mEngineDispatcher    = null;

    /** The socket connected to the engine */
    private Socket              mEngineSocket        = null;

    private SnapshotService     mSnapshotService = null;
    
    private ProductInfo mProduct;

    /**
     * init looks entries up by function and takes the first match. heapdump and memory map to the
     * same name and product code.
     */
    private static ProductInfo[] sProducts = {
        new ProductInfo("performance", "profiler", 0x01),
        new ProductInfo("coverage", "coverage", 0x02),
        new ProductInfo("heapdump", "memorydebugger", 0x08),
        new ProductInfo("memory", "memorydebugger", 0x08), };

    private static class ProductInfo
    {

        public final String function;
        public final String name;
        public final byte   product;

        public ProductInfo(String function, String name, int product)
        {
            this.function = function;
            this.name = name;
            this.product = (byte)product;
        }
    }

    private LicenseValidator mLicenseValidator;

    // Console states
    private static final int CONSOLE_DISALLOWED      = 0;

    /**
     * The local connection type starts here, so shutdown waits until a console has connected and
     * then disconnected.
     */
    private static final int CONSOLE_NEVER_CONNECTED = 1;

    private static final int CONSOLE_CONNECTED       = 2;

    /**
     * The remote connection type starts here; shutdown does not wait for a console in this state.
     */
    private static final int CONSOLE_DISCONNECTED    = 3;

    /** State of console */
    private int              mConsoleState           = CONSOLE_DISALLOWED;

    final class StateLock {
    }
    
    /**
     * Guards mConsoleState. Every change notifies the waiters in waitForConsoleComplete.
     */
    final private StateLock mConsoleLock = new StateLock();
    
    // Shutdown states
    private static final int RUNNING                = 0;
    
    private static final int SHUTDOWN_IN_PROGRESS      = 1;
    
    private static final int SHUTDOWN_COMPLETE              = 2;

    private int              mShutdown           = RUNNING;
    
    /**
     * Guards mShutdown. Only one thread moves it from RUNNING; the others wait for
     * SHUTDOWN_COMPLETE.
     */
    final private StateLock mShutdownLock = new StateLock();
    
    public SnapshotService getSnapshotService() {
        return mSnapshotService;
    }
    
    /**
     * Initialize the CM.
     */
    void init()
    {
        
        // The option must match a function in sProducts, or init fails before any socket is
        // opened.
        String func = CM.getOptionValue("option_function");
        for (int i = 0; i < sProducts.length; i++)
        {
            if (sProducts[i].function.equals(func))
            {
                mProduct = sProducts[i];
                break;
            }
        }
        if (mProduct == null)
        {
            CM.error("unknown_product", func);
            throw new CMInternalException("unknown product: " + func);
        }
        
        String dratafenHome = System.getProperty(DRATAFEN_HOME);
        if (dratafenHome == null)
        {
            CM.error("unknown_home");
            throw new CMInternalException("Missing DrataFen home");
        }
        
        // Registered before the license check so that a license taken by the validator is returned
        // on any JVM exit.
        Runtime.getRuntime().addShutdownHook(new Thread(new CMShutdown(this)));
        if (!isLicenseValid(mProduct.name, dratafenHome))
        {
            CM.error("invalid_license");
            throw new CMInternalException("License error");
        }
        start();
    }

    /**
     * Set up the connections and start the reader, writer and snapshot threads.
     */
    void start()
    {
        // When no Engine connects, shutdown(true) exits at once. The console state is still
        // CONSOLE_DISALLOWED, so there is no console wait, and mSnapshotService is still null.
        if (!setupConnections())
        {
            CMLog.CM.info("Engine failed to connect");
            shutdown(true);
        }
        
        // Each dispatcher writes to the other side's queue, so console messages go to the engine
        // and engine messages go to the console.
        mConsoleQueue = new CMQueue(false);
        mEngineQueue = new CMQueue(true);
        mConsoleDispatcher = new ConsoleDispatcher(this, mEngineQueue);
        mEngineDispatcher = new EngineDispatcher(this, mConsoleQueue);
        mConsoleReader = new CMReader("Console Reader", this, mConsoleDispatcher, null);
        mConsoleWriter = new CMWriter("Console Writer", this, mConsoleQueue, null);
        try
        {
            mEngineReader = new CMReader("Engine Reader", this, mEngineDispatcher,
                new DataInputStream(mEngineSocket.getInputStream()));
            mEngineWriter = new CMWriter("Engine Writer", this, mEngineQueue,
                new DataOutputStream(mEngineSocket.getOutputStream()));
        }
        catch (IOException ex)
        {
            throw new CMInternalException("unable to create Engine reader/writer: ", ex);
        }
        
        mSnapshotService = new SnapshotService(mConsoleQueue);

        String type = CM.getOptionValue("option_connection_type");
        String lcl = CM.sOptions.getProperty("value_connection_type_local");
        String rem = CM.sOptions.getProperty("value_connection_type_remote");
        // Local starts in CONSOLE_NEVER_CONNECTED, which makes shutdown wait for a console to come
        // and go. Remote starts as already disconnected.
        if (type.equals(lcl))
            setConsoleState(CONSOLE_NEVER_CONNECTED);
        else if (type.equals(rem))
            setConsoleState(CONSOLE_DISCONNECTED);
        else
        {
            CM.error("invalid_connection_type", type);
            throw new CMInternalException("invalid connection type: " + type);
        }

        // start the reader, writer and snapshot daemons
        (new Thread(mConsoleWriter, "Console Writer Thread")).start();
        (new Thread(mEngineWriter, "Engine Writer Thread")).start();
        (new Thread(mConsoleReader, "Console Reader Thread")).start();
        (new Thread(mEngineReader, "Engine Reader Thread")).start();
        (new Thread(mSnapshotService, "Snapshot Service Thread")).start();
    }

    class CMShutdown
        extends Thread
    {

        private final CMAdmin mAdmin;

        CMShutdown(CMAdmin admin)
        {
            mAdmin = admin;
        }

        public void run()
        {
            CMLog.CM.info("Executing CM shutdown hook.");
            // Passes false because calling System.exit from a shutdown hook blocks while the JVM
            // is already shutting down.
            mAdmin.shutdown(false);
        }

    }

    /**
     * Run the CM.
     */
    public void run()
    {
        Thread.currentThread().setName("CM Administration Thread");
        Thread.currentThread().setPriority(Thread.NORM_PRIORITY);
                
        try
        {
            // Any setup failure surfaces as an exception that is logged here; the finally block
            // still removes the connection file.
            init();
            handleConsoles();
        } catch (Exception ex) 
        {
            CMLog.CM.log(Level.WARNING, "CM Administration thread exiting by exception:", ex);
        }
        finally
        {
            // delete connection file
            new File(CM.getOptionValue("option_connection_file")).delete();
        }
    }

    /**
     * Handle engine disconnection.
     */
    private void engineDisconnect()
    {
        CMLog.CM.warning("Unexpected Engine disconnect");
        // Built locally so that a network failure takes the same path as a disconnect message
        // received from the engine.
        CMMessage msg = new CMMessage();
        // engine status message: disconnect
        msg.MID = ENGINE_DISCONNECT;
        msg.data[0] = ENGINE_DISCONNECT_CONNECTION_DROP;
        msg.length = 1;
        engineDisconnect(msg);
    }

    /**
     * Handle engine disconnection.
     * 
     * @param msg
     *            disconnect message
     */
    public void engineDisconnect(CMMessage msg)
    {
        CMLog.CM.info("Handling Engine disconnect");
        // kill off engine processing
        mEngineQueue.reset();
        mEngineReader.setInput(null);
        mEngineWriter.setOutput(null);
        try
        {
            CMLog.CM.finest("Closing Engine socket on ENGINE_DISCONNECT");
            mEngineSocket.close();
        }
        catch (IOException ex)
        {
            CMLog.CM.log(Level.SEVERE, "Exception closing Engine socket:", ex);
        }

        mSnapshotService.engineDisconnect(msg);
        
        // let the console process the disconnect
        mConsoleQueue.enqueue(msg);
        
        // End the CM
        shutdown(true);
    }

  
    
    /**
     * Initiate shutdown
     * 
     */
    private boolean startShutdown()
    {
        boolean start = false;
        synchronized (mShutdownLock)
        {
            // Only the first caller sees RUNNING and gets true; later callers see
            // SHUTDOWN_IN_PROGRESS or SHUTDOWN_COMPLETE.
            if (mShutdown == RUNNING)
            {
                mShutdown = SHUTDOWN_IN_PROGRESS;
                start = true;
            }
        }
        return start;
    }
    
    private void shutdownComplete()
    {
        synchronized (mShutdownLock)
        {
            mShutdown = SHUTDOWN_COMPLETE;
            mShutdownLock.notifyAll();
        }
    }
    
    private void waitForShutdown()
    {
        synchronized (mShutdownLock)
        {
            // Loops because wait can return early. An interrupt is logged and the wait resumes.
            while (mShutdown != SHUTDOWN_COMPLETE)
                try
                {
                    mShutdownLock.wait();
                }
                catch (InterruptedException e)
                {
                    CMLog.CM.finest("interrupted while waiting for shutdown");
                }
        }
    }

    /**
     * Shut down the CM.
     * It is thread safe and can be called multiple times.
     * 
     * @param exit if true, call System.exit()
     */
    private void shutdown(boolean exit)
    {
        // prevent multiple, recursive shutdowns
        if (startShutdown())
        {
            CMLog.CM.info("Starting shutdown, Waiting for Console Completion");
            // In local mode this blocks until the console disconnects. Afterwards the state is
            // CONSOLE_DISALLOWED, which ends handleConsoles and makes later handshakes refuse.
            waitForConsoleComplete(); // wait for clean console disconnect

            // Still null when shutdown starts from init before the service has been created.
            if (mSnapshotService != null) {
                mSnapshotService.shutdown();
            }

            CMLog.CM.info("Returning license.");
            returnLicense();

            CMLog.CM.info("Shutdown actions complete.");
            
            // Releases every thread blocked in waitForShutdown.
            shutdownComplete();
        }
        else
        {
            CMLog.CM.info("Waiting for shutdown.");
            // A second caller, such as the shutdown hook, blocks here until the first caller
            // finishes.
            waitForShutdown();
            CMLog.CM.info("Shutdown.");
        }
        
        // Reached by every caller, so a waiting caller with exit true also exits once shutdown is
        // complete.
        if (exit)
        {
            CMLog.CM.info("Shutdown calling exit()");
            System.exit(0);
        }
    }

    /**
     * Report a network error
     * 
     * @param source
     *            source of error reader/writer
     */
    public void networkError(Object source)
    {
        // report errors that are meaningful
        if (source == mConsoleReader || source == mConsoleWriter)
            consoleDisconnect();
        else if (source == mEngineReader || source == mEngineWriter)
            engineDisconnect();
        else
            // Internal Error
            throw new CMInternalException(source + ": network error");
    }

    /**
     * Set up communication sockets.
     * 
     * @return true if the Engine connected, false if not
     */
    private boolean setupConnections()
    {
        try
        {
            CMLog.CM.fine("Creating Engine ServerSocket");
            // The engine gets any free port. The chosen ports reach the engine and the console
            // only through the connection file.
            ServerSocket engineServerSocket = createServerSocket(ANY_PORT);
            CMLog.CM.fine("Creating Console ServerSocket");
            mConsoleServerSocket = createConsoleServerSocket();
            CMLog.CM.fine("Writing connection file");
            // Written before the wait so the engine can read the ports. Removing the file also
            // cancels the wait.
            writeConnectionFile(engineServerSocket, mConsoleServerSocket);
            CMLog.CM.fine("Waiting for Engine connection");
            mEngineSocket = getEngineConnection(engineServerSocket);
            CMLog.CM.finest("Closing Engine Server socket");
            // Closed whether or not an engine connected, so at most one engine connection is ever
            // accepted.
            engineServerSocket.close();
            if (mEngineSocket != null)
            {
                CMLog.CM.fine("Handshake with Engine");
                // Must finish before any console handshake, because that handshake relays the
                // magic number and version read here.
                engineHandshake(mEngineSocket);
            }
        }
        catch (Exception ex)
        {
            throw new CMInternalException("exception during setup: ", ex);
        }
        return mEngineSocket != null;
    }

    /**
     * Create the console server socket.
     * 
     * @return the server socket
     */
    private ServerSocket createConsoleServerSocket()
    {
        String portStr = CM.getOptionValue("option_console_port");
        ServerSocket socket = null;
        try
        {
            // A non-numeric port is reported and is fatal; a busy port moves the search upward
            // instead.
            int portNum = Integer.parseInt(portStr);
            socket = createServerSocket(portNum);
        }
        catch (NumberFormatException ex)
        {
            CM.error("invalid_console_port", portStr);
            throw new CMInternalException("invalid Console port: " + portStr, ex);
        }

        return socket;
    }

    /**
     * Create a server socket. If a specific port is busy, the following
     * ports are tried in turn.
     * 
     * @param portNum
     *            port number, <code>ANY_PORT</code> if any port is okay
     * @return a server socket
     */
    private ServerSocket createServerSocket(int portNum)
    {
        // ANY_PORT never searches, because the system picks the port and a failure throws. A busy
        // fixed port is retried at the next number, e.g. 7000 busy, then 7001.
        boolean searching = portNum != ANY_PORT;

        ServerSocket socket = null;
        do
        {
            try
            {
                socket = new ServerSocket(portNum);
                searching = false;
            }
            catch (IOException ex)
            {
                if (!searching)
                {
                    throw new CMInternalException(
                        "unable to create server socket on port " + portNum,
                        ex);
                }
                CMLog.CM.log(Level.FINEST,
                    "Failed to create server socket on port " + portNum, ex);
                portNum++;
            }
        }
        while (searching && portNum <= MAX_PORT);

        // Null if every port from the start up to MAX_PORT failed.
        return socket;
    }

    /**
     * Write a connection file.
     * 
     * @param engineServerSocket
     *            server socket for Engine
     * @param consoleServerSocket
     *            server socket for Console
     * @throws FileNotFoundException
     * @throws UnsupportedEncodingException
     */
    private void writeConnectionFile(ServerSocket engineServerSocket,
        ServerSocket consoleServerSocket) throws FileNotFoundException,
        UnsupportedEncodingException
    {
        // open the file
        String fileName = CM.getOptionValue("option_connection_file");
        CMLog.CM.fine("Writing connection file " + fileName);
        // ISO-8859-1 keeps each key=value line single-byte. Connection.File.End is written last,
        // so a reader that sees it has every line.
        PrintStream
            out = new PrintStream(new FileOutputStream(fileName), false,
            "ISO-8859-1");

        // Client.Port
        String param = "Client.Port=" + consoleServerSocket.getLocalPort();
        CMLog.CM.finest(param);
        out.println(param);

        // Agent.Port
        param = "Agent.Port=" + engineServerSocket.getLocalPort();
        CMLog.CM.finest(param);
        out.println(param);
        out.println("Connection.File.End=true");

        out.flush();
        out.close();
        
        CMLog.CM.fine("Connection file written.");
    }

    /**
     * Get a connection from a server socket.
     * 
     * @param serverSocket
     * @return accepted socket
     */
    private Socket getConnection(ServerSocket serverSocket)
    {
        // accept connection from client
        Socket connection = null;
        try
        {
            // Blocks until a client connects, with no timeout.
            connection = serverSocket.accept();
        }
        catch (IOException ex)
        {
            throw new CMInternalException("error on accept() on " + connection,
                ex);
        }

        return connection;
    }

    /**
     * Get a connection for the Engine. This makes sure that the CM does
     * not sit waiting for an Engine when the Engine never starts.
     * 
     * @param serverSocket
     *            server socket
     * @return accepted socket or <code>null</code> if the attempt has timed
     *         out or the connection file is removed
     */
    private Socket getEngineConnection(ServerSocket serverSocket)
    {
        Socket engineSocket = null;
        String fileName = CM.getOptionValue("option_connection_file");
        File file = new File(fileName);
        // Deadline for the Engine to connect
        long deadline = System.currentTimeMillis() + ENGINE_FINAL_TIMEOUT;
        // If the file is already gone, no accept is tried and null is returned.
        boolean waiting = file.exists();
        try
        {
            // The short accept timeout lets the loop recheck the file and the deadline every 5
            // seconds.
            serverSocket.setSoTimeout(ENGINE_CHECK_TIMEOUT);
            // Wait for the engine to connect or for us to timeout
            while (waiting)
            {
                try
                {
                    CMLog.CM.finest("Waiting for engine connection");
                    engineSocket = serverSocket.accept();
                }
                catch (SocketTimeoutException ex)
                {
                    CMLog.CM.finest("Engine accept() timed out");
                }
                if (engineSocket == null)
                {
                    // Deleting the connection file cancels the wait before the deadline.
                    if (!file.exists())
                    {
                        CMLog.CM.fine("Connection file " + fileName + " removed.");
                        waiting = false;
                    }
                    else if (System.currentTimeMillis() > deadline)
                    {
                        CMLog.CM.fine("Timeout before Engine connect");
                        waiting = false;
                    }
                }
                else
                {
                    // engine connnected
                    waiting = false;
                }
            }
            // Restores blocking accept; setupConnections closes this socket right afterwards.
            serverSocket.setSoTimeout(0); // infinite timeout
        }
        catch (SocketException ex)
        {
            throw new CMInternalException("socket exception on " + engineSocket, ex);
        }
        catch (IOException ex)
        {
            throw new CMInternalException("error on accept() on " + engineSocket,
                ex);
        }

        return engineSocket;
    }

    /**
     * Conduct the handshake for the Engine.
     * 
     * @param socket
     *            socket connected to Engine
     */
    private void engineHandshake(Socket socket)
    {
        // get streams
        try
        {
            // The order is fixed: a magic int, then two version bytes, then one product byte, each
            // answered with 0x01.
            DataInputStream in = new DataInputStream(socket.getInputStream());
            OutputStream out = socket.getOutputStream();

            // magic number
            mMagic = in.readInt();
            CMLog.CM.finer("Magic number: "
                + Integer.toHexString(mMagic));
            // acknowledge
            out.write(0x01);
            // ok

            // version
            mVersionMajor = in.readByte();
            mVersionMinor = in.readByte();
            CMLog.CM.finer("Version: "
                + mVersionMajor
                + "."
                + mVersionMinor);
            // acknowledge
            out.write(0x01);
            // ok

            // product
            byte product = in.readByte();
            CMLog.CM.finer("Product: "
                + product);
            // The engine must report the product code of the selected function, or setup fails.
            if (product != mProduct.product)
            {
                CMLog.CM.severe("Incorrect product: " + product + "expecting " + mProduct.product);
                throw new CMInternalException("incorrect Engine product, expected "
                    + mProduct.product
                    + ", got "
                    + product);
            }
            // acknowledge
            out.write(0x01);
            // ok
        }
        catch (IOException ex)
        {
            throw new CMInternalException("Socket error during Engine handshake: ", ex);
        }

    }

    /**
     * Set console state.
     * 
     * @param state
     *            new state
     */
    private void setConsoleState(int state)
    {
        synchronized (mConsoleLock)
        {
            mConsoleState = state;
            mConsoleLock.notifyAll();
        }
    }

    /**
     * The the console state.
     * 
     * @return the console state
     */
    private int getConsoleState()
    {
        synchronized (mConsoleLock)
        {
            return mConsoleState;
        }
    }

    /**
     * Wait for the console to disconnect.
     */
    private void waitForConsoleComplete()
    {
        synchronized (mConsoleLock)
        {
            // Returns at once for CONSOLE_DISALLOWED and CONSOLE_DISCONNECTED;
            // CONSOLE_NEVER_CONNECTED and CONSOLE_CONNECTED block.
            while (mConsoleState != CONSOLE_DISCONNECTED && mConsoleState != CONSOLE_DISALLOWED)
            {
                CMLog.CM.finest("Console state: "
                    + mConsoleState);
                try
                {
                    mConsoleLock.wait();
                }
                catch (InterruptedException e)
                {
                    // ignored
                    CMLog.CM.finest("interrupted waiting for Console");
                }
            }

            // Setting DISALLOWED stops handleConsoles and makes later console handshakes send
            // product 0.
            mConsoleState = CONSOLE_DISALLOWED;
        }
        CMLog.CM.finer("Console complete.");
    }

    /**
     * Handle connections from Consoles.
     */
    void handleConsoles()
    {
        try
        {
            // The state is checked only after accept returns, so the loop ends at the first
            // connection attempt after shutdown.
            while (getConsoleState() != CONSOLE_DISALLOWED)
            {
                Socket socket;
                CMLog.CM.fine("Waiting for Console connection.");
                socket = getConnection(mConsoleServerSocket);
                if (socket != null)
                {
                    if (consoleHandshake(socket))
                    {
                        mConsoleSocket = socket;
                        // set linger in case we close the socket
                        // before all data is read from the queue
                        try
                        {
                            // SO_LINGER lets close wait up to LINGER_TIME seconds for queued data
                            // to be sent.
                            mConsoleSocket.setSoLinger(true, LINGER_TIME);
                        }
                        catch (Exception ex)
                        {
                            CMLog.CM.log(Level.FINEST, "Unable to set SO_LINGER", ex);
                        }
                        InputStream in = mConsoleSocket.getInputStream();
                        mConsoleReader.setInput(new DataInputStream(in));
                        OutputStream out = mConsoleSocket.getOutputStream();
                        mConsoleWriter.setOutput(new DataOutputStream(out));
                        mConsoleQueue.setActive(true);
                        CMLog.CM.fine("Console connected.");
                    }
                    else
                    {
                        // A refused handshake leaves the console state unchanged.
                        CMLog.CM.finest("Closing socket; already connected");
                        socket.close();
                    }
                }
            }
        }
        catch (Exception ex)
        {
            CMLog.CM.log(Level.SEVERE, "Error handling Consoles: ", ex);
        }
    }

    class ClientHandshakeException
        extends Exception
    {

        ClientHandshakeException(String invalid)
        {
            super(invalid);
        }

    }

    /**
     * Conduct the handshake for a console.
     * 
     * @param socket
     *            the connection
     * @return true if the handshake succeded or false if it failed
     */
    boolean consoleHandshake(Socket socket)
    {
        boolean result = true;
        CMLog.CM.finer("Console handshake");
        try
        {
            InputStream in = socket.getInputStream();
            DataOutputStream out = new DataOutputStream(socket
                .getOutputStream());

            // Sequence
            // CM -> Console Magic number
            // Console ACK or NACK (magic, then availability)
            // CM -> Console Version
            // Console ACK or NACK
            // CM -> Console Available Product(s)
            // Console ACK or NACK

            // magic number
            CMLog.CM.finest("Sending magic: "
                + Integer.toHexString(mMagic));
            // Relays the values read in engineHandshake. The console answers the magic number
            // twice, first as acknowledgement, then for availability.
            out.writeInt(mMagic);
            validateResponse(in.read(), "magic number");

            // ok
            validateResponse(in.read(), "availability");

            // version
            CMLog.CM.finest("Sending version: "
                + mVersionMajor
                + "."
                + mVersionMinor);
            out.writeByte(mVersionMajor);
            out.writeByte(mVersionMinor);
            validateResponse(in.read(), "version");

            // > 1 console is a no-no
            byte bcandidate = 0;
            // A second console, or one arriving after shutdown began, gets product 0 instead of
            // the real code.
            int state = getConsoleState();
            if ((state == CONSOLE_CONNECTED)
                || (state == CONSOLE_DISALLOWED))
                result = false;
            else
            {
                bcandidate = mProduct.product;
            }

            CMLog.CM.finest("Sending product: "
                + bcandidate);
            // Sent even when refusing so the console still gets the full sequence; result stays
            // false whatever the reply is.
            out.writeByte(bcandidate);
            validateResponse(in.read(), "product");
        }
        catch (ClientHandshakeException ex)
        {
            CMLog.CM.fine("Client handshake validation error: "
                + ex.getMessage());
            result = false;
        }
        catch (IOException ex)
        {
            CMLog.CM.log(Level.SEVERE, "Socket error during Console handshake:", ex);
            result = false;
        }

        if (result)
        {
            CMLog.CM.finer("Console handshake succeeded.");
            // CONNECTED makes shutdown wait for this console to disconnect.
            setConsoleState(CONSOLE_CONNECTED);
        }
        else
        {
            CMLog.CM.finer("Console handshake failed, Console not connected");
        }
        return result;
    }

    /**
     * Validate a handshake response.
     * 
     * @param response
     *            response byte
     * @param msgKey
     *            key of error message if not valid
     * @throws ClientHandshakeException
     *             if response is not valid
     */
    private void validateResponse(int response, String msgKey)
        throws ClientHandshakeException
    {
        // 0 is a refusal and -1 the end of the stream; any other value passes.
        if (response <= 0)
        {
            throw new ClientHandshakeException(msgKey);
        }
    }

    /**
     * Handle console disconnection.
     */
    private void consoleDisconnect()
    {
        CMLog.CM.warning("Unexpected Console disconnect");
        CMMessage msg = new CMMessage();
        // console message: disconnect
        msg.MID = CONSOLE_DISCONNECT;
        msg.data[0] = CONSOLE_DISCONNECT_CONNECTION_DROP;
        msg.length = 1;
        consoleDisconnect(msg);
    }

    /**
     * Handle console disconnection.
     * 
     * @param msg
     *            disconnect message
     */
    public void consoleDisconnect(CMMessage msg)
    {
        CMLog.CM.info("Handling Console disconnect");
        // kill off console processing
        mConsoleQueue.reset();
        mSnapshotService.consoleDisconnect();
        mConsoleReader.setInput(null);
        mConsoleWriter.setOutput(null);

        try
        {
            CMLog.CM.finest("Closing Console socket on CONSOLE_DISCONNECT");
            mConsoleSocket.close();
        }
        catch (IOException ex)
        {
            CMLog.CM.log(Level.SEVERE, "Exception closing Console socket:", ex);
        }
        // Wakes waitForConsoleComplete; handleConsoles can then accept the next console.
        setConsoleState(CONSOLE_DISCONNECTED);
        // let the engine process the disconnect
        mEngineQueue.enqueue(msg);
    }
    
    /**
     * Checks whether a valid license for the product is available.
     * 
     * @param productName The licensed product name.
     * @param home The location of dratafen.home.
     * @return boolean Valid. True for success otherwise false.
     */
    public boolean isLicenseValid(String productName, String home)
    {
        mLicenseValidator = new LicenseValidator(productName, home, null,
            true, false, true);
        LicenseProperties licenseProps = mLicenseValidator.checkForValidProduct();

        boolean ok;
        if (licenseProps != null)
        {
            // valid
            ok = true;
            mLicenseValidator.clearErrorMessages();
            CMLog.CM.fine("License Serial: "
                + licenseProps.getSerialNumber());
        }
        else
        {
            // invalid
            ok = false;
            if (mLicenseValidator.hasErrorMessage())
            {
                CMLog.CM.fine("License validation failed with errors:");
                CMLog.CM.fine(mLicenseValidator.getFullErrorMessage());
            }
            else
            {
                CMLog.CM.fine("License validation failed\n");
            }
        }
        return ok;
    }

    /**
     * Return the license and delete the error log file.
     */
    public void returnLicense()
    {
        // Null after the first return, so repeated calls do nothing.
        if (mLicenseValidator != null) {
            LicenseManager manager = mLicenseValidator.queryLicenseManager();
            if (manager != null) {
                manager.returnLicense();
                CMLog.CM.fine("Returned license");
            }
            mLicenseValidator.deleteLogFile();
            mLicenseValidator = null;
        }
    }
    
    
}
