/*
 * Holds process-wide services in static fields and builds them in init: a started Hector
 * connection manager, a fixed-size thread pool for asynchronous work, and a backfill manager over
 * a job store built from the schema storage settings. init must run before pool or
 * getBackfillManager is used, since both stay null until then. A failure to start Hector or the
 * job store is logged and rethrown as StorageException, leaving the later services unbuilt.
 * destroy releases the services one by one and logs, rather than rethrows, a failure in the pool,
 * Hector or Castle steps. The distributed start and stop calls act only when the Remote class is
 * on the classpath.
 */
package com.brivavel.analytics.server;

import com.brivavel.analytics.backfill.BackfillJobStore;
import com.brivavel.analytics.backfill.BackfillManager;
import com.brivavel.analytics.backfill.BackfillManagerImpl;
import com.brivavel.analytics.backfill.JobStoreFactory;
import com.brivavel.analytics.bird.JbirdFactory;
import com.brivavel.analytics.config.Config;
import com.brivavel.analytics.storage.HectorConnectionManager;
import com.brivavel.analytics.storage.StorageException;
import com.brivavel.util.AProperties;
import com.brivavel.util.Reflection;

import java.io.IOException;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Initialises and releases service objects.
 */
public class ServiceManager {
    private static Logger logger = LoggerFactory.getLogger(ServiceManager.class);

    // Hector Initialization.
    private static HectorConnectionManager hectorConnectionManager = null;
    /**
     * Null until init builds it; destroy checks for null before shutting it down.
     */
    private static BackfillManager backfillManager = null;

    //thread pool
    public static final int DEFAULT_ASYNC_THREADS = 64;
    public static final int DEFAULT_ASYNC_QUEUE_LIMIT = 4096;

    /**
     * Public and reassigned on each init; null before the first one.
     */
    public static ThreadPoolExecutor pool;

    public static void init() {
        try {
            logger.info("Initializing Hector connection manager");
            hectorConnectionManager = new HectorConnectionManager();
            hectorConnectionManager.start();
            logger.info("Initializing Hector connection manager [DONE]");
        } catch (Exception e) {
            logger.error("Exception initializing Hector connection manager", e);
            throw new StorageException(e);
        }

        int nThreads = DEFAULT_ASYNC_THREADS;
        int queueSize = DEFAULT_ASYNC_QUEUE_LIMIT;

        Object configThreads = null;
        Object configSize = null;
        final Config config = Config.getInstance();
        try {
            // Both properties fall back to the defaults when absent. If reading either one throws,
            // any value already read is kept, the other stays at its default, and the pool is
            // still built.
            nThreads = config.getPropertyInt("async_threads", DEFAULT_ASYNC_THREADS);
            queueSize = config.getPropertyInt("async_queue_limit", DEFAULT_ASYNC_QUEUE_LIMIT);
        } catch (Exception e) {
            logger.warn("Couldn't parse thread count {} or queue limit {}", configThreads, configSize);
        }

        logger.info("Creating pool with {} threads and max queue size {}", nThreads, queueSize);
        // Core and maximum size are equal, so the pool keeps a constant nThreads workers and the
        // 5-minute keep-alive does not shrink it. With the defaults, 64 tasks run and 4096 wait;
        // once the bounded queue is full, the default policy rejects new tasks with
        // RejectedExecutionException.
        pool = new ThreadPoolExecutor(nThreads, nThreads, 5, TimeUnit.MINUTES, new ArrayBlockingQueue<Runnable>(queueSize));
        // MEM aggregates outlive the bird, so an ALTER keeps them and a backfill fills the live ones.
        JbirdFactory.reUseMemStorage = true;
        
        try {
            logger.info("Initializing BackfillManager");
            final AProperties schemaStorageProperties = AProperties.fromMap(Config.getInstance().schemaStorage);
            final BackfillJobStore backfillJobStore = JobStoreFactory.make(schemaStorageProperties);
            // The backfill manager is built on the same SchemaManagerImpl singleton that
            // TableResource uses by default.
            backfillManager = new BackfillManagerImpl(backfillJobStore, 2, SchemaManagerImpl.getInstance());
            logger.info("Initializing BackfillManager [DONE]");
        } catch (IOException e) {
            logger.error("Error initializing BackfillManager", e);
            throw new StorageException(e);
        }
    }

    /**
     * Order: backfill manager first, then the pool, then Hector, then Castle connections if they
     * were started. shutdown stops the pool accepting tasks and lets queued ones finish, without
     * waiting for them.
     */
    public static void destroy() {
        if (backfillManager != null)
            backfillManager.shutdown();
        if (pool != null)
            try {
                logger.info("Thread pool shutting down");
                pool.shutdown();
            } catch (Exception e) {
                logger.error("Exception shutting down thread pool", e);
            }
        if (hectorConnectionManager != null)
            try {
                // The field is cleared before shutdown, so a later destroy skips Hector even if
                // this shutdown throws.
                HectorConnectionManager hcm = hectorConnectionManager;
                hectorConnectionManager = null;
                logger.info("Shutting down Hector connection manager");
                hcm.shutdown();
                logger.info("Shutting down Hector connection manager [DONE]");
            } catch (Exception e) {
                logger.error("Exception shutting down Hector connection manager", e);
            }
        if (JbirdFactory.castleRunning)
            try {
                // Called by reflection, so the Castle class is needed only when JbirdFactory
                // reports it running.
                Reflection.runStatic("com.brivavel.analytics.storage.CastleUtils", "disconnectCastleConnections");
            } catch (Exception e) {
                logger.info("Error disconnecting castle connections; not cleaning up Castle connections.  This may result in memory leaks.", e);
            }
    }

    /**
     * Probes for the class by name only. True means it is on the classpath, not that the remote
     * server was started.
     */
    public static boolean compiledWithDistributed() {
        try {
            Class.forName("com.brivavel.analytics.storage.distributed.Remote");
            logger.debug("Distributed storage found");
            return true;
        } catch (ClassNotFoundException e) {
            logger.debug("No distributed storage found");
            return false;
        }
    }

    protected static void startDistributed() {
        if (!compiledWithDistributed())
            return;
        try {
            Reflection.runStatic("com.brivavel.analytics.storage.distributed.Remote", "start");
        } catch (Exception e) {
            logger.info("Error starting distributed remote server.", e);
        }
    }

    protected static void stopDistributed() {
        if (!compiledWithDistributed())
            return;
        try {
            Reflection.runStatic("com.brivavel.analytics.storage.distributed.Remote", "stop");
        } catch (Exception e) {
            logger.info("Error stopping distributed remote server. This may result in memory leaks.", e);
        }
    }

    public static BackfillManager getBackfillManager() {
        return backfillManager;
    }
}
