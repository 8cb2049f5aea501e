package com.brivavel.analytics.model;

import com.brivavel.analytics.JsonHelper;
import com.brivavel.analytics.bird.JbirdFactory;
import com.brivavel.analytics.bird.JbirdFactory.StorageType;
import com.brivavel.util.AProperties;
import com.brivavel.util.JSONic;
import com.brivavel.util.Utils;

import java.util.Map;

import net.minidev.json.JSONObject;

/**
 * A named database: where a table's counters are stored and where its events are stored. Each
 * store is described by properties whose "type" picks the kind of store.
 *
 * In analytics.yaml each entry under "databases" reads, for example,
 * <pre>
 * default:
 *   counter_store: {type: cassandra, hosts: "127.0.0.1:9160"}
 *   event_store: {type: internal}
 * </pre>
 */
public class DBDef implements JSONic {

	private static final String COUNTER_STORE = "counter_store";
	private static final String EVENT_STORE = "event_store";

	/** The built-in DEFAULT database: counters and events both held in memory. */
	public static final DBDef DEFAULT_DEF = createForStorage("DEFAULT", StorageType.MEM);

	public final String name;
	public final JbirdFactory.StorageType counterStoreType;
	public final AProperties counterStoreProps;
	public final AProperties eventStoreProps;

	public DBDef(String name, AProperties counterStoreProps, AProperties eventStoreProps) {
		this.name = name;
		this.counterStoreProps = counterStoreProps;
		this.eventStoreProps = eventStoreProps;
		this.counterStoreType = StorageType.parse(counterStoreProps.getProperty("type"));
	}

	/**
	 * A database whose counters use the given storage. Its events are kept in memory when the
	 * counters are (or are not stored at all), and otherwise by the internal event store on this
	 * database.
	 */
	public static DBDef createForStorage(String name, StorageType storageType) {
		AProperties counterProps = new AProperties();
		counterProps.setProperty("type", storageType.name());
		return new DBDef(name, counterProps, defaultEventStoreProps(storageType));
	}

	private static AProperties defaultEventStoreProps(StorageType storageType) {
		AProperties eventProps = new AProperties();
		if (storageType.isMemory() || storageType == StorageType.NONE)
			eventProps.setProperty("type", "mem");
		else
			eventProps.setProperty("type", "internal");
		return eventProps;
	}

	/**
	 * One entry of the "databases" map of analytics.yaml, with its "name" filled in. A missing
	 * event_store gets the default for the counter store's type.
	 */
	@SuppressWarnings("rawtypes")
	public static DBDef parse(Object yaml) {
		Map map = (Map) yaml;
		String name = Utils.toString(map.get("name"));
		AProperties counterProps = propsOf(map.get(COUNTER_STORE));
		AProperties eventProps;
		if (map.get(EVENT_STORE) == null)
			eventProps = defaultEventStoreProps(StorageType.parse(counterProps.getProperty("type")));
		else
			eventProps = propsOf(map.get(EVENT_STORE));
		return new DBDef(name, counterProps, eventProps);
	}

	@SuppressWarnings("rawtypes")
	private static AProperties propsOf(Object obj) {
		if (obj == null)
			return new AProperties();
		return AProperties.fromMap((Map) obj);
	}

	@Override
	public JSONObject json() {
		JSONObject json = new JSONObject();
		json.put("name", name);
		json.put(COUNTER_STORE, counterStoreProps.json());
		json.put(EVENT_STORE, eventStoreProps.json());
		return json;
	}

	@Override
	public String toString() {
		return JsonHelper.json(json());
	}
}
