/*
 * Runs a request server over a Unix domain socket, plus an optional second control socket, where
 * callers send a binary framed request that names a function. The matching HttpHandler runs on a
 * thread pool, and a status code and a byte count are written back. run() reads settings and
 * routes, then blocks in one selector loop per socket. A ReadableChannel attached to each
 * connection's key steps through the ReadState stages until the whole frame has arrived, then
 * hands it to processRequest on the pool. Both loops and the workers share two shutdown flags, the
 * channel and selector lists, and lastActivity.
 */
package com.elnenia.mcs;

import com.google.common.io.CountingOutputStream;
import com.elnenia.mcs.handlers.Ping;
import com.sun.net.httpserver.HttpHandler;

import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.SocketException;
import java.net.StandardProtocolFamily;
import java.net.URI;
import java.net.UnixDomainSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.channels.WritableByteChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import picocli.CommandLine;

/**
 * Abstract base driven by picocli: startServer fills the annotated option fields from the command
 * line before run() is called.
 */
public abstract class Server implements Runnable {

    /**
     * Each *Key constant names a global property looked up through getPropertyKeys, so an alias
     * registered with addEnvironmentAlias is consulted alongside it; the field that follows holds
     * the default used when the property is absent.
     */
    public static final String serverBasePathKey = "S2_SERVER_BASE_PATH";
    public static final String maxThreadsKey = "S2_MCS_MAX_CONN";
    protected int maxThreads = 512;
    public static final String maxIdleSecondsKey = "S2_MCS_MAX_IDLE";
    /**
     * Idle limit after which the loop calls shutdown() if no pool thread is busy; the default is
     * 30 minutes.
     */
    protected Duration maxIdleSeconds = Duration.ofMinutes(30);
    public static final String sentinelDurationKey = "S2_MCS_SENTINEL_DURATION";
    /**
     * Interval between rewrites of the sentinel file.
     */
    protected Duration sentinelDuration = Duration.ofSeconds(5);
    public static final String authTokenKey = "S2_MCS_AUTH_TOKEN";
    /**
     * Required: run() stops before binding any socket when this is null, and processRequest
     * compares it with the token query parameter.
     */
    protected String authToken;

    /**
     * Query parameter that carries the auth token; redact() hides it in log lines.
     */
    static final String tokenKey = "token";

    /**
     * Status codes written back as the first long of an error reply.
     */
    public static final int statusUnauthorized = 401;
    public static final int statusServerError = 500;

    /**
     * Per-function loggers keyed by function name, filled in createRoutes and handed to each
     * HttpExchangeImpl.
     */
    Map<String, Logger> handlerLoggers = new HashMap<>();

    protected Logger logger;


    FileHandler fileHandler;

    /**
     * Maps a property key to an alternative name that is checked ahead of it.
     */
    Map<String, String> envAliases = new HashMap<>();
    /**
     * Function name to handler for the main socket; controlRoutes serves the control socket, and
     * one handler may sit in both maps.
     */
    Map<String, HttpHandler> routes = new HashMap<>();
    Map<String, HttpHandler> controlRoutes = new HashMap<>();

    /**
     * Separate fixed pools for the two sockets, so long work on one socket does not hold threads
     * needed by the other.
     */
    ThreadPoolExecutor executorService;
    ThreadPoolExecutor controlService;


    /**
     * shutdownInitiated is set by shutdown() and stops new accepts; shutdown is set when a loop
     * exits, so the other loop also stops once its pool is idle.
     */
    AtomicBoolean shutdownInitiated = new AtomicBoolean(false);
    AtomicBoolean shutdown = new AtomicBoolean(false);

    /**
     * The bound channels and their selectors, guarded by lock because both socket threads add to
     * them while shutdown() reads and clears them.
     */
    List<ServerSocketChannel> serverChannels = new ArrayList<>();
    List<Selector> selectors = new ArrayList<>();

    Lock lock = new ReentrantLock();

    /**
     * Time of the last accept, read or finished request, in epoch milliseconds, used for the idle
     * timeout.
     */
    AtomicLong lastActivity = new AtomicLong(System.currentTimeMillis());

    Metrics metrics;

    /**
     * Socket file name, resolved against the user's home directory.
     */
    @CommandLine.Option(names = {"-n", "--socketName"}, description = "Domain socket name", required = true)
    protected String socketName;

    @CommandLine.Option(names = {"-c", "--controlSocketName"}, description = "Control socket name")
    protected String controlSocketName;

    @CommandLine.Option(names = {"-t", "--test"}, description = "Enables some test features")
    protected boolean isTest;

    /**
     * When set, logging goes through a rotating FileHandler.
     */
    @CommandLine.Option(names = {"-l", "--log"}, description = "Log file path")
    protected String logPath;

    /**
     * When set, the main loop rewrites this file with the metrics JSON every sentinelDuration.
     */
    @CommandLine.Option(names = {"-s", "--sentinel"}, description = "Sentinel file path")
    protected String sentinelPath;

    public Server() {
        logger = Logger.getLogger(getClass().getName());
    }

    /**
     * Parses args into the server's options and runs it through picocli; the exit code is 1 if
     * execution throws.
     */
    public static int startServer(Runnable server, String[] args) {
        int exitCode = 1;
        try {
            exitCode = new CommandLine(server).execute(args);
        } catch (Exception ex) {
            ex.printStackTrace(System.err);
        }
        return exitCode;
    }

    public FileHandler getFileHandler() {
        return fileHandler;
    }

    @Override
    public void run() {
        // Created first, so metrics exists before any handler or the sentinel can use it.
        metrics = createMetrics();

        authToken = Util.getGlobalProperty(getPropertyKeys(Server.authTokenKey), isTest);
        if (authToken == null) {
            logger.severe("Missing " + Server.authTokenKey);
            return;
        }

        try {
            if (logPath != null && !logPath.isEmpty()) {
                // Format arguments are date, time with milliseconds, level, source, message and
                // any throwable; the property is set before the SimpleFormatter is built.
                System.setProperty("java.util.logging.SimpleFormatter.format", "%1$tF %1$tT.%1$tL %4$s %2$s %5$s%6$s%n");
                // Rotates across 5 files of up to 32 MiB each and appends to existing logs.
                fileHandler = new FileHandler(logPath, 32 * 1024 * 1024, 5, true);
                fileHandler.setFormatter(new SimpleFormatter());
                // reset() drops the handlers of all loggers, and readConfiguration() reloads the
                // configured logging setup before the file handler is attached.
                LogManager.getLogManager().reset();
                LogManager.getLogManager().readConfiguration();
                addFileHandler(logger);
            }
        } catch (IOException ex) {
            logger.severe(ex.toString());
            return;
        }

        maxThreads = Util.getGlobalPropertyAsInt(getPropertyKeys(Server.maxThreadsKey), maxThreads, isTest);

        // Upper bound on the configured thread count.
        int maxMaxThreads = 100_000;
        // Example: a setting of 250000 is reduced to 100000.
        maxThreads = Math.min(maxThreads, maxMaxThreads);
        maxIdleSeconds = Util.getGlobalPropertyAsDuration(getPropertyKeys(Server.maxIdleSecondsKey), maxIdleSeconds, isTest);
        sentinelDuration = Util.getGlobalPropertyAsDuration(getPropertyKeys(Server.sentinelDurationKey), sentinelDuration, isTest);

        logger.info("Starting server with %d threads".formatted(maxThreads));
        logger.info("Listening on %s".formatted(socketName));
        if (controlSocketName != null) {
            logger.info("Listening on control %s".formatted(controlSocketName));
        }
        logger.info("%d : Answer to the Ultimate Question of Life, the Universe, and Everything".formatted(JNI.giveMeANumber()));

        try {
            createRoutes();
        } catch (IOException ex) {
            logger.severe(ex.toString());
            return;
        }

        // Core and maximum size are equal and the queue is unbounded, so at most maxThreads tasks
        // run and the rest wait in the queue.
        executorService = new ThreadPoolExecutor(maxThreads, maxThreads, 0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<>());
        controlService = new ThreadPoolExecutor(maxThreads, maxThreads, 0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<>());

        Thread.currentThread().setName("main");

        // On init might want to create a thread-pool or something similar.
        // Or do some class path scanning for functions it needs.
        try {
            // A failure in init() is logged but does not stop startup.
            init();
        } catch (Exception ex) {
            logger.severe(ex.toString());
        }

        if (controlSocketName != null) {
            // The control socket gets its own thread and no sentinel, while the main socket runs
            // on this thread.
            new Thread(() -> startProcessing(controlSocketName, controlService, controlRoutes, null), "control").start();
        }

        // Blocks until the main loop exits; the final metrics are logged after that.
        startProcessing(socketName, executorService, routes, sentinelPath);

        try {
            logger.info(getMetrics());
        } catch (Exception ex) {
            logger.severe(ex.getMessage());
        }
    }

    /**
     * Closing the server channels stops new connections, and wakeup() makes each blocked select()
     * return at once so its loop sees shutdownInitiated. The loop then exits on a quiet pass once
     * its pool has no active tasks.
     */
    protected void shutdown() {
        lock.lock();
        try {
            shutdownInitiated.set(true);
            logger.info("Shutdown initiated");
            try {
                for (var ch : serverChannels) {
                    ch.close();
                }
                serverChannels.clear();
                for (var s : selectors) {
                    s.wakeup();
                }
                selectors.clear();
            } catch (IOException e) {
                // can't do anything really
            }
        } finally {
            lock.unlock();
        }
    }

    /**
     * Lets subclasses refresh custom stats before the JSON is built with the active counts of both
     * pools.
     */
    protected String getMetrics() throws Exception {
        updateMetrics();
        return metrics.toJSON(executorService.getActiveCount(), controlService.getActiveCount());
    }

    // Override to add any initialization that needs to happen.
    // For example this is a good spot to create a thread pool to preallocate
    // any resources that will be needed in processing.
    public void init() throws Exception {
    }

    // Override if you have custom function types.
    public String[] getHandlerPackageNames() {
        return null;
    }

    // override to create custom stats
    public Metrics createMetrics() {
        return new Metrics();
    }

    // override to update custom stats
    public void updateMetrics() {
    }

    /**
     * Called on every pass of each loop, after select() returns or times out, about once per
     * second at most idle.
     */
    public void onSelect() {

    }

    /**
     * Called on the worker thread after options are populated and just before the handler runs.
     */
    public void preHandle(S2Request request, String functionName, HttpExchangeImpl exchange) {

    }

    // override to create custom request
    public S2Request createRequest() {
        return new S2Request();
    }

    /**
     * Example: after addEnvironmentAlias(maxThreadsKey, "X"), this returns {"X",
     * "S2_MCS_MAX_CONN"}; with no alias it returns just the key.
     */
    private String[] getPropertyKeys(String key) {
        String alias = envAliases.get(key);
        if (alias == null) {
            return new String[]{key};
        } else {
            return new String[]{alias, key};
        }
    }

    /**
     * Any exception ends this socket's loop; it is printed and logged here rather than thrown to
     * the calling thread.
     */
    private void startProcessing(String socketName, ThreadPoolExecutor executor, Map<String, HttpHandler> routes, String sentinelPath) {
        try {
            processRequests(socketName, executor, routes, sentinelPath);
        } catch (Exception ex) {
            ex.printStackTrace(System.err);
            logger.severe(ex.toString());
        }
    }

    /**
     * Process requests
     */
    private void processRequests(String socketName, ThreadPoolExecutor executor, Map<String, HttpHandler> routes, String sentinelPath) throws IOException {
        // A stale socket file is removed first so bind() does not fail, and the file is removed
        // again when the JVM exits.
        Path socketFile = Path.of(System.getProperty("user.home")).resolve(socketName);
        Files.deleteIfExists(socketFile);
        socketFile.toFile().deleteOnExit();

        UnixDomainSocketAddress address = UnixDomainSocketAddress.of(socketFile);
        logger.info("Binding to " + address);

        // The main socket passes a sentinel path; the control call passes null, so it never writes
        // one.
        boolean useSentinel = sentinelPath != null && !sentinelPath.isEmpty();
        if (useSentinel) {
            logger.info("Sentinel at " + sentinelPath);
        }

        long lastSentinel = 0L;

        var selector = Selector.open();
        var serverChannel = ServerSocketChannel.open(StandardProtocolFamily.UNIX);
        serverChannel.configureBlocking(false);
        serverChannel.bind(address);

        // Registered under the lock so that shutdown() sees this channel and selector.
        lock.lock();
        serverChannels.add(serverChannel);
        selectors.add(selector);
        lock.unlock();

        // At first only accepts are watched; each accepted connection is registered for reads
        // below.
        serverChannel.register(selector, SelectionKey.OP_ACCEPT);

        long idleMs = maxIdleSeconds.toMillis();

        try {
            while (true) {
                // The 1 second timeout lets the loop check shutdown, idle and sentinel timing even
                // with no traffic.
                var n = selector.select(1_000);
                onSelect();
                // Sentinel writes run on the worker pool, at most once per sentinelDuration, and
                // stop once shutdown starts; lastSentinel begins at 0, so the first pass writes at
                // once.
                if (useSentinel && !shutdown.get() && !shutdownInitiated.get() && (System.currentTimeMillis() - lastSentinel) >= sentinelDuration.toMillis()) {
                    lastSentinel = System.currentTimeMillis();
                    executor.submit(() -> updateSentinel(this.sentinelPath));
                }
                if (n == 0) {
                    // A quiet pass is the exit point: the loop returns once shutdown has begun and
                    // no task of this pool is running, so requests in flight finish first.
                    if ((shutdown.get() || shutdownInitiated.get()) && executor.getActiveCount() == 0) {
                        return;
                    }

                    // Check for idle timeout
                    if ((System.currentTimeMillis() - lastActivity.get()) > idleMs && executor.getActiveCount() == 0) {
                        shutdown();
                    }

                    continue;
                }
                var keys = selector.selectedKeys();
                var iterator = keys.iterator();
                while (iterator.hasNext()) {
                    var key = iterator.next();
                    // Removed from the selected set by hand, because the selector does not clear
                    // it.
                    iterator.remove();
                    if (!key.isValid()) {
                        continue;
                    }
                    // Once shutdown has begun, pending accepts are left unserved.
                    if (key.isAcceptable() && !shutdownInitiated.get()) {
                        lastActivity.set(System.currentTimeMillis());
                        var socketChannel = serverChannel.accept();
                        // A non-blocking accept returns null when no connection is pending.
                        if (socketChannel == null) {
                            continue;
                        }
                        socketChannel.configureBlocking(false);
                        socketChannel.register(selector, SelectionKey.OP_READ);
                        metrics.incrementConnections();
                    }
                    if (key.isReadable()) {
                        lastActivity.set(System.currentTimeMillis());
                        SocketChannel socketChannel = (SocketChannel) key.channel();
                        socketChannel.configureBlocking(false);
                        // The key attachment holds the partly read frame between events. A null
                        // attachment means a new frame starts here, and the frame is counted as
                        // waiting until processRequest takes it.
                        ReadableChannel ch = (ReadableChannel) key.attachment();
                        if (ch == null) {
                            ch = new ReadableChannel(this, executor, socketChannel, selector, key, routes);
                            key.attach(ch);
                            metrics.incrementWaiting(1);
                        }
                        try {
                            ch.read();
                        } catch (Throwable ex) {
                            if (ex instanceof EOFException || ex instanceof SocketException) {
                                // This is normal when caller closes connection early
                                if (logger.isLoggable(Level.FINE)) {
                                    logger.fine("Dropping closed connection");
                                }
                            } else {
                                // Any errors are printed here, not thrown.
                                logger.log(Level.SEVERE, ex.toString(), ex);
                            }
                            // Detaching the key and decrementing the waiting count undo the setup
                            // above, and closing the socket makes the client see the connection
                            // end.
                            key.attach(null);
                            metrics.incrementWaiting(-1);
                            Util.closeAndIgnore(ch.channel);
                        }
                    }
                }
            }
        } finally {
            // Setting shutdown also lets the other socket's loop exit on its next quiet pass.
            shutdown.set(true); // if not already set
            serverChannel.close();
            logger.info("Exiting " + Thread.currentThread().getName() + " thread");
        }
    }

    private void updateSentinel(String sentinelPath) {
        // Serialises the writes so two queued sentinel tasks do not write the file at the same
        // time.
        synchronized (this) {
            try (FileOutputStream fos = new FileOutputStream(sentinelPath)) {
                fos.write(getMetrics().getBytes());
            } catch (Exception ex) {
                logger.severe("Error updating sentinel " + sentinelPath + ": " + ex);
            }
        }
    }

    /**
     * Nothing is attached when no log path was given.
     */
    private void addFileHandler(Logger logger) throws IOException {
        if (fileHandler != null) {
            logger.addHandler(fileHandler);
        }
    }

    private void createRoutes() throws IOException {
        // shutdown is served on the control socket alone, while metrics is served on both sockets.
        controlRoutes.put("shutdown", new ShutdownHandler(this));

        var metricsHandler = new MetricsHandler(this);
        routes.put("metrics", metricsHandler);
        controlRoutes.put("metrics", metricsHandler);

        // Built-in handlers come from the package of Ping, then any subclass packages; a later
        // handler with the same name replaces an earlier one.
        createRoutes(Ping.class.getPackageName());
        var handlerPackages = getHandlerPackageNames();
        if (handlerPackages != null) {
            for (String packageName : handlerPackages) {
                createRoutes(packageName);
            }
        }
    }

    private void createRoutes(String packageName) throws IOException {
        Set<Class<?>> handlerClasses = Util.findAllClasses(packageName);
        if (handlerClasses == null) {
            // Package not found; not treated as an error
            return;
        }
        for (Class<?> clz : handlerClasses) {
            Function f = clz.getAnnotation(Function.class);
            // Functions marked test are skipped unless the server runs with --test.
            if (f != null && (isTest || !f.test())) {
                try {
                    // Needs an accessible no-arg constructor. A failure is logged and the class is
                    // left out of the routes, though its logger is still registered below.
                    Object o = clz.getDeclaredConstructor().newInstance();
                    if (o instanceof HttpHandler) {
                        logger.info("Registering %s as function %s".formatted(clz.getName(), f.name()));
                        routes.put(f.name(), (HttpHandler) o);
                        // A control function is served on both sockets under the same name.
                        if (f.control()) {
                            logger.info("Registering %s as control function %s".formatted(clz.getName(), f.name()));
                            controlRoutes.put(f.name(), (HttpHandler) o);
                        }
                    } else {
                        throw new Exception("Class " + clz.getName() + " does not implement HttpHandler");
                    }
                } catch (Exception ex) {
                    logger.severe("Unable to instantiate %s: %s".formatted(clz.getName(), ex.getMessage()));
                }
                /* Per-function logger, sharing the server's file handler */
                var handlerLogger = Logger.getLogger(clz.getName());
                handlerLoggers.put(f.name(), handlerLogger);
                addFileHandler(handlerLogger);
            }
        }
    }

    /**
     * Stages of the inbound frame, in the order Header, FileDescriptors, CacheInfo,
     * FunctionNameAndMessageLength. Each read() returns without advancing until its bytes have all
     * arrived, so one stage may span several selector events.
     */
    private enum ReadState {
        Header {
            @Override
            ReadState nextState() {
                return FileDescriptors;
            }

            @Override
            void read(ReadableChannel rc) throws IOException {
                // The header is 40 bytes: five little-endian longs for version, descriptor count,
                // descriptor message count, payload length and flags.
                if (rc.isReadComplete(40)) {
                    S2Request request = rc.server.createRequest();
                    request.setVersion(rc.getLong());
                    request.setFileDescriptorCount(rc.getLong());
                    request.setFdMessageCount(rc.getLong());
                    request.setPayloadLength(rc.getLong());
                    request.setFlags(rc.getLong());

                    request.initialize();
                    rc.request = request;
                    rc.nextState();
                }
            }
        },
        FileDescriptors {
            @Override
            ReadState nextState() {
                return CacheInfo;
            }

            @Override
            void read(ReadableChannel rc) throws IOException {
                S2Request.FDReaderState fdState = rc.request.fdReaderState;
                assert fdState != null;
                // Descriptors are read through a native call on the raw socket handle; fdState
                // keeps the progress across events.
                JNI.readFileDescriptors(rc.getSocketHandle(), fdState);
                if (fdState.isReadComplete()) {
                    rc.request.initFileDescriptors();
                    rc.nextState();
                }
            }
        },
        CacheInfo {
            @Override
            ReadState nextState() {
                return FunctionNameAndMessageLength;
            }

            @Override
            void read(ReadableChannel rc) throws IOException {
                // When there is no cache info payload, this stage is skipped.
                if (rc.request.getCacheInfoPayloadSize() > 0) {
                    if (rc.isReadComplete((int) rc.request.getCacheInfoPayloadSize())) {
                        // Layout: an 8 byte id, a long size, then 16 bytes per aux channel; each
                        // channel's id is the hex of the 8 byte id followed by the hex of its own
                        // 16 bytes. Example: with 2 aux channels the size must be 32.
                        String databaseId = rc.getHexString(8);
                        long cacheInfoSize = rc.getLong();
                        long indexCount = rc.request.getAuxFileChannels().length;
                        if (cacheInfoSize != (indexCount * 16)) {
                            throw new IOException("cacheInfoSize does not match with index file count");
                        }
                        for (InputChannel index : rc.request.getAuxFileChannels()) {
                            index.setId(databaseId + rc.getHexString(16));
                        }
                        rc.nextState();
                    }
                } else {
                    rc.nextState();
                }
            }
        },
        FunctionNameAndMessageLength {
            @Override
            ReadState nextState() {
                // null marks the last stage; nextState() then hands the request to the pool.
                return null;
            }

            @Override
            void read(ReadableChannel rc) throws IOException {
                // Reads the name, then an 8 byte length. Example: a 20 byte name needs a 28 byte
                // buffer.
                if (rc.isReadComplete((int) rc.request.getFunctionLength() + 8)) {
                    rc.request.setFunctionName(rc.getString((int) rc.request.getFunctionLength()));
                    rc.request.setLength(rc.getLong());
                    rc.nextState();
                }
            }
        };

        abstract ReadState nextState();

        abstract void read(ReadableChannel rc) throws IOException;
    }

    // readable socket channel
    private class ReadableChannel {
        Server server;
        ThreadPoolExecutor executor;
        SocketChannel channel;
        Selector selector;
        SelectionKey key;
        Map<String, HttpHandler> routes;

        /**
         * Built by the Header stage and later handed to processRequest.
         */
        S2Request request;

        /**
         * Set by read() so that a selector event yielding bytes counts once in readCount and the
         * metrics, however many stages it feeds.
         */
        boolean firstRead;

        /**
         * Start of the waiting time, which is measured up to the moment a worker begins the
         * request.
         */
        long created = System.currentTimeMillis();
        long readCount;
        long waitDuration;

        // read state
        ReadState state;

        // current read buffer (reset when moving to next read state)
        ByteBuffer bb;
        /**
         * Offset of the next unparsed byte in bb. The getters read from here without moving bb's
         * own position, which tracks how much the channel has filled.
         */
        int readPos = 0;

        private ReadableChannel(Server server, ThreadPoolExecutor executor, SocketChannel channel, Selector selector, SelectionKey key, Map<String, HttpHandler> routes) {
            this.server = server;
            this.executor = executor;
            this.channel = channel;
            this.selector = selector;
            this.key = key;
            this.routes = routes;
            setReadState(ReadState.Header);
        }

        /**
         * Clearing bb makes the next stage allocate a buffer of its own size.
         */
        private void setReadState(ReadState state) {
            this.state = state;
            this.bb = null;
            this.readPos = 0;
        }

        /**
         * On the first call in a stage, allocates a direct little-endian buffer of len bytes, then
         * adds whatever the socket has; returns true once all len bytes are present. A read result
         * of -1 means the peer closed and becomes an EOFException.
         */
        private boolean isReadComplete(int len) throws IOException {
            if (bb == null) {
                assert readPos == 0;
                bb = ByteBuffer.allocateDirect(len);
                bb.order(ByteOrder.LITTLE_ENDIAN);
            }
            assert bb.limit() == len;
            int n = channel.read(bb);
            if (n < 0) {
                throw new EOFException();
            } else if (firstRead && n > 0) {
                readCount++;
                metrics.incrementReadCount(1);
                firstRead = false;
            }
            return bb.position() == len;
        }

        /**
         * Reads a little-endian long at readPos and restores the position so later channel reads
         * still append.
         */
        private long getLong() {
            int pos = bb.position();
            bb.position(readPos);
            long l = bb.getLong();
            bb.position(pos);
            readPos += 8;
            return l;
        }

        /**
         * Decodes len bytes at readPos as UTF-8.
         */
        private String getString(int len) {
            byte[] buf = new byte[len];
            int pos = bb.position();
            bb.position(readPos);
            bb.get(buf);
            bb.position(pos);
            String s = new String(buf, StandardCharsets.UTF_8);
            readPos += len;
            return s;
        }

        /**
         * Like getString, but returns the bytes as hex through Util.bytesToHex.
         */
        private String getHexString(int len) {
            byte[] buf = new byte[len];
            int pos = bb.position();
            bb.position(readPos);
            bb.get(buf);
            bb.position(pos);
            String s = Util.bytesToHex(buf);
            readPos += len;
            return s;
        }

        /**
         * A stage that completes runs the next one at once, so bytes already waiting are parsed in
         * the same event. After the last stage the key is detached, so the next readable event
         * starts a fresh frame.
         */
        private void nextState() throws IOException {
            ReadState nextState = state.nextState();
            if (nextState == null) {
                key.attach(null);
                start();
            } else {
                setReadState(nextState);
                readInternal();
            }
        }

        private void start() {
            // Records the largest pool size and the queue length after each submit.
            executor.submit(() -> processRequest(this));
            metrics.updateMaxThreads(executor.getLargestPoolSize(), executor.getQueue().size());
        }

        private void read() throws IOException {
            firstRead = true;
            readInternal();
        }

        /**
         * On a failed read the request is closed before the error goes back to the loop, which
         * then closes the socket.
         */
        private void readInternal() throws IOException {
            try {
                this.state.read(this);
            } catch (IOException e) {
                if (request != null) {
                    request.close();
                }
                throw e;
            }
        }

        /**
         * Writes values as little-endian longs; the loop repeats because a non-blocking channel
         * may take only part of the buffer per write.
         */
        private void write(long... values) throws IOException {
            ByteBuffer bb = ByteBuffer.allocateDirect(8 * values.length);
            bb.order(ByteOrder.LITTLE_ENDIAN);
            for (long value : values) {
                bb.putLong(value);
            }
            bb.flip();
            while (bb.hasRemaining()) {
                channel.write(bb);
            }
        }

        private int getSocketHandle() throws IOException {
            return Util.getSocketHandle(channel);
        }
    }

    /**
     * Runs on a worker. It parses the function name as a URI whose path is the route and whose
     * query holds options and the token, sets up file channels, runs the handler, and replies with
     * two longs: status code and response byte count. Failures reply through respondWithError
     * instead.
     */
    private void processRequest(ReadableChannel readableChannel) {

        long startTime = System.currentTimeMillis();

        metrics.incrementRequests();
        // Balances the increment made when the ReadableChannel was created.
        metrics.incrementWaiting(-1);

        readableChannel.waitDuration = System.currentTimeMillis() - readableChannel.created;
        metrics.incrementWaitDuration(readableChannel.waitDuration);

        S2Request request = readableChannel.request;

        String functionName = request.getFunctionName();
        boolean haveFunctionName = false;
        try {
            URI uri = new URI(functionName);
            functionName = uri.getPath();
            // Set only after the name parses, so per-function error and duration metrics skip
            // names that are not valid URIs.
            haveFunctionName = true;

            if (logger.isLoggable(Level.FINE)) {
                logger.fine("Processing %s".formatted(redact(uri)));
                logger.fine("FD message count is: %d and FD count is: %d".formatted(request.getFdMessageCount(), request.getFileDescriptorCount()));
            }
            Map<String, List<String>> splitQuery = Util.splitQuery(uri);
            // The token is checked before any file that the URI names is opened or written.
            if (authToken != null) {
                String token = Util.getParam(splitQuery, Server.tokenKey);
                if (token == null || !token.equals(authToken)) {
                    throw new StatusCodeException(Server.statusUnauthorized, "User is not authorized");
                }
            }
            // With no descriptor messages, the request and response files are named in the query
            // instead; both must be given, while aux files are optional.
            if (request.getFdMessageCount() == 0) {
                HandshakeOptions handshakeOptions = new HandshakeOptions();
                URIOptions.populateOptions(handshakeOptions, splitQuery);
                FileChannel requestIn = null;
                FileChannel responseOut = null;
                InputChannel[] auxIn = null;
                try {
                    if (handshakeOptions.requestPath != null) {
                        Path path = FileSystems.getDefault().getPath(handshakeOptions.requestPath);
                        requestIn = FileChannel.open(path, StandardOpenOption.READ);
                    }

                    if (handshakeOptions.responsePath != null) {
                        Path path = FileSystems.getDefault().getPath(handshakeOptions.responsePath);
                        responseOut = FileChannel.open(path, StandardOpenOption.READ, StandardOpenOption.WRITE);
                    }

                    if (handshakeOptions.auxiliaryPaths != null) {
                        // Aux paths and ids are split on the platform path separator, and the i-th
                        // id goes with the i-th path.
                        String[] paths = handshakeOptions.auxiliaryPaths.split(File.pathSeparator);

                        String[] ids = null;
                        if (handshakeOptions.auxiliaryIds != null) {
                            ids = handshakeOptions.auxiliaryIds.split(File.pathSeparator);
                        }

                        auxIn = new InputChannel[paths.length];
                        for (int i = 0; i < paths.length; i++) {
                            Path path = FileSystems.getDefault().getPath(paths[i]);
                            String id = null;

                            if (ids != null) {
                                id = ids[i];
                            }

                            auxIn[i] = new InputChannel(FileChannel.open(path, StandardOpenOption.READ), id);
                        }
                    }

                    if (requestIn == null || responseOut == null) {
                        throw new IOException("Invalid request");
                    }
                    request.setIOFileChannels(requestIn, responseOut, auxIn);
                } catch (Exception ex) {
                    // What was opened before the failure belongs to no request yet.
                    Util.closeAndIgnore(requestIn);
                    Util.closeAndIgnore(responseOut);
                    if (auxIn != null) {
                        for (InputChannel ic : auxIn) {
                            Util.closeAndIgnore(ic);
                        }
                    }
                    throw ex;
                }
            }

            HttpHandler handler = readableChannel.routes.get(functionName);
            if (handler != null) {
                metrics.incrementRequests(functionName, readableChannel.readCount, readableChannel.waitDuration);
                Thread.currentThread().setName(functionName);

                Logger handlerLogger = handlerLoggers.get(functionName);

                // When hasOptions reports options, a fresh handler instance is made, so query
                // values are set on it and not on the shared one in routes.
                if (URIOptions.hasOptions(handler)) {
                    try {
                        handler = handler.getClass().getConstructor().newInstance();
                    } catch (Exception ex) {
                        logger.severe(ex.getMessage());
                        throw ex;
                    }
                }
                URIOptions.populateOptions(handler, splitQuery);
                HttpExchangeImpl exchange = new HttpExchangeImpl(request, handlerLogger);
                preHandle(request, functionName, exchange);

                long functionStartTime = System.currentTimeMillis();
                handler.handle(exchange);
                long functionDuration = System.currentTimeMillis() - functionStartTime;
                metrics.incrementFunctionDuration(functionDuration);
                metrics.incrementFunctionDuration(functionName, functionDuration);

                // Flushed before the count is read, so the count covers everything the handler
                // wrote.
                request.flushResponse();
                int responseCode = exchange.getResponseCode();
                long count = request.flushedCount();
                // exchange.getResponseCode() returns -1 when no code has been written yet
                if (responseCode == -1 && count > 0) {
                    // Example: a handler that writes 512 bytes without setting a code gets status
                    // 200 and count 512.
                    responseCode = 200;
                }

                if (logger.isLoggable(Level.FINE)) {
                    logger.fine("Sending response for %s: %d with %d bytes".formatted(functionName, responseCode, count));
                }
                // Reply frame: two little-endian longs, status code then byte count.
                readableChannel.write(responseCode, count);
                metrics.incrementCompleted();
                metrics.incrementCompleted(functionName);
            } else {
                throw new Exception("Invalid route " + functionName);
            }
        } catch (Exception ex) {
            // Detached so that any further readable event on this socket starts a new frame.
            readableChannel.key.attach(null);
            metrics.incrementErrors();
            if (haveFunctionName) {
                metrics.incrementErrors(functionName);
            }
            logger.log(Level.SEVERE, "Error processing " + functionName, ex);
            var statusCode = statusServerError;
            if (ex instanceof StatusCodeException) {
                statusCode = ((StatusCodeException) ex).getCode();
            }
            // The error text goes to the response output, if there is one, and its length goes to
            // the socket.
            CountingOutputStream ros = request.getResponseOut();
            respondWithError(readableChannel.channel, ros, statusCode, ex.getMessage());
        } finally {
            // Activity is stamped whether the request succeeded or failed, which pushes back the
            // idle timeout.
            lastActivity.set(System.currentTimeMillis());
        }

        // Closed after the reply on both the success and error paths.
        request.close();
        long elapsed = System.currentTimeMillis() - startTime;
        metrics.incrementExecuteDuration(elapsed);
        if (haveFunctionName) {
            metrics.incrementExecuteDuration(functionName, elapsed);
        }
    }

    private String redact(URI uri) {
        return Util.redact(uri, new String[]{Server.tokenKey});
    }

    /**
     * Writes the status as a long on the socket, then the UTF-8 message to msgOut and its byte
     * length as a second long; with no stream or no message the length is 0. Write failures are
     * only logged.
     */
    protected void respondWithError(WritableByteChannel ch, OutputStream msgOut, int statusCode, String msg) {
        logger.info("Sending error %d: %s".formatted(statusCode, msg));
        try {
            Util.writeLong(ch, statusCode);
            if (msgOut == null || msg == null) {
                Util.writeLong(ch, 0L);
                return;
            }
            byte[] buf = msg.getBytes(StandardCharsets.UTF_8);
            msgOut.write(buf);
            msgOut.flush();
            Util.writeLong(ch, buf.length);
        } catch (IOException ex) {
            logger.severe(ex.getMessage());
        }
    }

    /**
     * The target must exist in at least one socket's routes and the alias in neither; the alias is
     * added to each map that holds the target. init() runs after createRoutes, so the routes are
     * already in place there.
     */
    public void addRouteAlias(String routeName, String alias) throws Exception {
        HttpHandler handler = routes.get(routeName);
        HttpHandler controlHandler = controlRoutes.get(routeName);
        if (handler == null && controlHandler == null) {
            throw new Exception("Invalid route: " + routeName);
        }
        if (routes.get(alias) != null || controlRoutes.get(alias) != null) {
            throw new Exception("Route already exists: " + alias);
        }
        if (handler != null) {
            routes.put(alias, handler);
        }
        if (controlHandler != null) {
            controlRoutes.put(alias, controlHandler);
        }
    }

    /**
     * Properties are read in run(), so an alias must be registered before run() to affect them.
     */
    public void addEnvironmentAlias(String envName, String alias) {
        envAliases.put(envName, alias);
    }

}
