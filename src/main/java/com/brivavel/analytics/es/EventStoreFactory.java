/*
 * Builds event stores for tables and caches them in a static map keyed by table name, so repeated
 * requests for one table share a store. makeOrGet checks the cache under the class lock and calls
 * make on a miss. make reads the store type from the config's "type" entry, fills in a default
 * "storage" entry, builds id and time functions from the table definition, and registers the new
 * store. makeOrGetKeyStore wraps a cached store so callers deal in Key values rather than maps.
 * forget and the remove methods drop cache entries.
 */
package com.brivavel.analytics.es;

import com.brivavel.analytics.EventReceiver;
import com.brivavel.analytics.JsonHelper;
import com.brivavel.analytics.bird.JbirdFactory;
import com.brivavel.analytics.bird.StoreBird;
import com.brivavel.analytics.config.Parameters;
import com.brivavel.analytics.model.DataDef;
import com.brivavel.analytics.model.Key;
import com.brivavel.analytics.model.TableDef;
import com.brivavel.util.AProperties;
import com.brivavel.util.Utils;
import com.google.common.base.Function;

import java.io.IOException;
import java.util.Arrays;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EventStoreFactory
{

	private static final Logger logger = LoggerFactory.getLogger(EventStoreFactory.class);

	public enum EventStoreType
	{
		MEM, INTERNAL, ES2;

		/**
		 * A null string falls back to INTERNAL with a warning. Otherwise the string is upper-cased
		 * with Parameters.locale and matched against the constant names, so "mem" gives MEM; an
		 * unknown name is rethrown with the list of valid choices.
		 */
		public static EventStoreType parse(String str)
		{
			if(str == null)
			{
				logger.warn("No event store configuration provided -- default to internal" +
						" storage");
				return INTERNAL;
			}
			try
			{
				return EventStoreType.valueOf(str.toUpperCase(Parameters.locale));
			}
			catch(IllegalArgumentException exn)
			{
				throw new IllegalArgumentException("Unknown event store type '" + str +
						"'.  Choose from " + Arrays.toString(EventStoreType.values()), exn);
			}
		}
	}

	public static final EventStoreType DEFAULT_TYPE = EventStoreType.ES2;

	/**
	 * Only a StoreBird carries an event store; any other receiver, null included, fails the
	 * instanceof test and throws.
	 */
	public static EventStore getEventStore(final EventReceiver eventReceiver)
	{
		if(eventReceiver instanceof StoreBird)
		{
			final StoreBird storeBird = (StoreBird) eventReceiver;
			return storeBird.eventStore;
		}
		else
		{
			throw new IllegalArgumentException("Not a store bird, can't extract event store");
		}
	}

	/** Extract ID from key or object */

	public static Function<Object, String> extractColIdFactory(final int index)
	{
		// The index is checked once, when the function is made. Each argument is cast to Key at
		// apply time, so a non-Key object throws ClassCastException then.
		if(index < 0) throw new IllegalArgumentException("Cannot extract negative column index: " +
				index);
		return new Function<Object, String>()
		{
			@Override
			public String apply(final Object obj)
			{
				final Key key = (Key) obj;
				return Utils.toString(key.value(index));
			}
		};
	}

	/**
	 * Shared across threads; make and makeOrGet put into it, and forget and the remove methods
	 * take out.
	 */
	private static ConcurrentHashMap<String, EventStore<?, ? super Map<String, Object>>> eventStoreMap =
			new ConcurrentHashMap<String, EventStore<?, ? super Map<String, Object>>>();

	/**
	 * Uses the store's own getName as the cache key, so the entry is dropped only when that name
	 * equals the table name it was cached under.
	 */
	public static void removeKeyEventStore(final EventStore events)
	{
		if(events != null)
		{
			EventStoreFactory.removeEventStore(events.getName());
		}
	}

	public static void removeEventStore(final String tableName)
	{
		EventStoreFactory.eventStoreMap.remove(tableName);
	}

	/**
	 * Wraps the shared map-based store for the table, creating it if needed, with the table's
	 * DataDef conversions between Key and field map.
	 */
	public static <Id> EventStore<Id, Key> makeOrGetKeyStore(final TableDef tableDef,
			final AProperties eventStoreConfig)
	{
		final DataDef types = tableDef.types();
		final EventStore store = EventStoreFactory.makeOrGet(tableDef, eventStoreConfig);
		final Function<Object, Key> keyOfObject =
				new Function<Object, Key>()
				{
					@Override
					public Key apply(final Object key)
					{
						// Each incoming object is treated as a field map and turned into a Key by
						// the table's DataDef.
						return types.keyOfMap((Map) key);
					}
				};
		final EventStore<Id, Key> keyStore =
				new MappingEventStoreNew<Id, Key, Object>(types.mapOfKeyFn, store, keyOfObject);
		return keyStore;
	}

	/**
	 * Same removal as removeEventStore, but logged.
	 */
	public static void forget(final String name)
	{
		EventStoreFactory.logger.info("Forget '" + name + "'");
		EventStoreFactory.eventStoreMap.remove(name);
	}

	/**
	 * Synchronized, so two concurrent callers for one table can't both build a store; removals and
	 * direct calls to make take no lock.
	 */
	public static synchronized EventStore<?, ? super Map<String, Object>> makeOrGet(final TableDef tableDef,
			final AProperties eventStoreConfig)
	{
		final String key = tableDef.name;
		EventStore<?, ? super Map<String, Object>> store = EventStoreFactory.eventStoreMap.get(key);
		if(store != null)
		{
			EventStoreFactory.logger.info("Got existing event store for key '{}': {}", key, store);
		}
		else
		{
			EventStoreFactory.logger.info(
					"No existing event store for key '{}', so make one", key);
			store = EventStoreFactory.make(tableDef, eventStoreConfig);
			// make has already put this store under the same name, so this put repeats it.
			EventStoreFactory.eventStoreMap.put(tableDef.name, store);
		}
		return store;
	}

	public static EventStore<String, Map<String, Object>> make(final TableDef tableDef,
			final AProperties eventStoreConfig)
	{
		final String tableName = tableDef.name;
		if(eventStoreConfig == null)
			throw new IllegalArgumentException(
					"Cannot create event store with null config");
		// Extract the specific config for the event store
		final String storeTypeStr = (String) eventStoreConfig.get("type");
		final EventStoreType storeType = EventStoreType.parse(storeTypeStr);
		// Not final, because the INTERNAL case replaces it.
		Function<? super Map<String, Object>, String> idFactory =
				(Function) AbstractEventES.canonicalIdFactory(tableDef);
		final Function<? super Map<String, Object>, Long> timeFactory =
				(Function) AbstractEventES.canonicalTimeFactory(tableDef);
		// default storage to counter storage
		if(!eventStoreConfig.containsKey("storage"))
		{
			if(tableDef.getCounterStorageType() == JbirdFactory.StorageType.SCAN)
			{
				eventStoreConfig.setProperty("storage", "MEM");
			}
			else
			{
				final String dbName = tableDef.getDBDef().name;
				eventStoreConfig.setProperty("storage", dbName);
			}
		}
		try
		{
			EventStore<String, Map<String, Object>> newStore = null;
			switch(storeType)
			{
			case INTERNAL:
				// INTERNAL swaps the canonical id function for one from sidFromRandom, seeded with
				// a fresh random long and the time function, and wraps a JSON-mapped
				// EventStoreJbirdImpl in NewFromOld.
				idFactory = AbstractEventES.sidFromRandom(new Random().nextLong(), timeFactory);
				newStore = new NewFromOld(tableDef,
						MappingEventStore.jsonify(new EventStoreJbirdImpl(tableName, eventStoreConfig)),
						idFactory, timeFactory);
				break;
			case MEM:
				newStore = new EventStoreMemImpl<String, Map<String, Object>>(tableName, idFactory, timeFactory);
				break;
			case ES2:
				// ES2 stores each event map as one line of JSON and reads it back with
				// jsonObjectOfString.
				final Function<String, Map<String, Object>> deser = MappingEventStore.jsonObjectOfString;
				final Function<Map<String, Object>, String> ser = JsonHelper.fJsonOneLine();
				newStore = new EventStoreNewJbirdImpl<Map<String, Object>>(tableName, idFactory, timeFactory, ser, deser, eventStoreConfig);
				break;
			default:
				// Reached only if a constant is added to EventStoreType without a matching case.
				throw new IllegalArgumentException("Unknown event store type " + storeType);
			}
			eventStoreMap.put(tableName, newStore);
			return newStore;
		}
		catch(final IOException exn)
		{
			// An IOException from construction becomes an IllegalArgumentException that keeps the
			// original as its cause.
			throw new IllegalArgumentException("Could not create event store: " + exn.getMessage(), exn);
		}
	}

}
