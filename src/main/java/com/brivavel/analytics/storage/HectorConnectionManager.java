/*
 * Keeps a process-wide registry of storages, held through weak references, and of the Hector
 * clusters it has handed out. start schedules one background thread that flushes every live
 * registered storage at a fixed delay. shutdown stops that schedule, runs one last flush on the
 * calling thread, clears the registry and shuts down each known cluster. The registry and cluster
 * set are static and shared by all instances, but the executor belongs to one instance. shutdown
 * expects start to have run first, since it calls shutdown on that executor.
 */
package com.brivavel.analytics.storage;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import me.prettyprint.cassandra.service.CassandraHostConfigurator;
import me.prettyprint.hector.api.Cluster;
import me.prettyprint.hector.api.factory.HFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility class for coordinating Hector usage across all registered storage instances.
 */
public class HectorConnectionManager {

	private static final Logger logger = LoggerFactory.getLogger(HectorConnectionManager.class);

	private ScheduledThreadPoolExecutor flushService;
	/**
	 * Weak references let a registered storage still be collected. The concurrent backing map lets
	 * flushAll iterate while other threads register.
	 */
	private static final Set<WeakReference<AggregateStorage<?>>> storageSet = Collections
			.newSetFromMap(new ConcurrentHashMap<WeakReference<AggregateStorage<?>>, Boolean>());
	private static final Set<Cluster> clusters = Collections.newSetFromMap(new ConcurrentHashMap<Cluster, Boolean>());
	/**
	 * In seconds, used as both the first delay and the gap between runs.
	 */
	private final long flushDelay = 5;

	private void flushAll() {
		for (WeakReference<AggregateStorage<?>> storageRef : storageSet) {
			final AggregateStorage<?> storage = storageRef.get();
			// The storage has been collected, so its entry is dropped. Removing during iteration
			// is allowed on this concurrent set.
			if (storage == null) {
				storageSet.remove(storageRef);
				continue;
			}
			try {
				logger.debug("Flushing storage {}", storage);
				storage.flush();
			} catch (IOException e) {
				// A failing storage is logged and the loop goes on to the rest.
				logger.warn("Exception while flushing {}", storage, e);
			}
		}
	}

	/**
	 * Starts the flush service, which will call {@link AggregateStorage#flush()} once every <code>flushDelay</code> seconds
	 * on each live registered storage instance.
	 */
	public void start() {
		// A single thread, so two flushes never run at the same time.
		this.flushService = new ScheduledThreadPoolExecutor(1);
		final Runnable flushTask = new Runnable() {
			@Override
			public void run() {
				logger.debug("Flush service running");
				flushAll();
			}
		};
		// Fixed delay: each run starts 5 seconds after the previous one finishes, the first 5
		// seconds after start.
		this.flushService.scheduleWithFixedDelay(flushTask, flushDelay, flushDelay, TimeUnit.SECONDS);
	}

	public void shutdown() {
		logger.info("Shutting down flush service");
		flushService.shutdown();
		flushAll();
		storageSet.clear();
		for (Cluster cluster : clusters) {
			logger.info("Shutting down cluster {}", cluster.getName());
			HFactory.shutdownCluster(cluster);
			clusters.remove(cluster);
		}
		logger.info("Shutdown complete");
	}

	public static void registerStorage(final AggregateStorage<?> storage) {
		storageSet.add(new WeakReference<AggregateStorage<?>>(storage));
	}

	public static void clearRegisteredStorage() {
		storageSet.clear();
	}

	public static Cluster getOrCreateCluster(String clusterName, CassandraHostConfigurator cassandraHostConfigurator) {
		Cluster cluster = HFactory.getOrCreateCluster(clusterName, cassandraHostConfigurator);
		// add is true only the first time this cluster object is seen, so the message is logged
		// once per cluster.
		boolean added = clusters.add(cluster);
		if (added)
			logger.info("Created cluster {}", cluster.getName());
		return cluster;
	}


}
