package com.brivavel.analytics.bird;

import com.brivavel.analytics.EventReceiver;
import com.brivavel.analytics.JsonHelper;
import com.brivavel.analytics.ParseException;
import com.brivavel.analytics.aql.statement.AbstractBooleanCondition;
import com.brivavel.analytics.aql.statement.Group;
import com.brivavel.analytics.aql.statement.SelectExpression;
import com.brivavel.analytics.aql.statement.type.RangeTypeDefinition;
import com.brivavel.analytics.aql.statement.type.TypeDefinition;
import com.brivavel.analytics.constraint.Constraint;
import com.brivavel.analytics.model.Component;
import com.brivavel.analytics.model.DataDef;
import com.brivavel.analytics.model.Key;
import com.brivavel.analytics.model.ModelGroup;
import com.brivavel.analytics.model.dim.Dimension;
import com.brivavel.util.AProperties;

import java.io.IOException;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import net.minidev.json.JSONObject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Superclass with common functionality for all birds.
 *
 */
public abstract class AbstractEventReceiver implements EventReceiver {
	
	/**
	 * Type information for any events submitted to this bird.
	 */
	public final DataDef birdTypes;
	

	/**
	 * A version number for this bird.
	 */
	public final int version;

	protected AProperties props;
	protected boolean isAllowMissing;
	protected boolean isAllowExtra;


	/**
	 * One atomic counter per Stats constant, all created in the constructor, so incOp can
	 * increment without locking and never finds a missing entry.
	 */
	private final EnumMap<Bird.Stats , AtomicLong> stats;
	
	protected static final String STAT_FIELD_IMPACT = "impact";
	protected static final String STAT_FIELD_NAME = "tablename";
	protected static final String STAT_FIELD_OP = "op";
	protected static boolean statsInit = false;
	private static final boolean showMem = true;

	
	/**
	 * Return a copy of the groups with the group at the given index replaced.
	 * @param group the groups to copy
	 * @param forcedIndex the index of the group to replace
	 * @param forcedGroup the group to put at that index
	 * @return the copied groups
	 */
	protected static Group[] forceGroup(Group[] group, int forcedIndex, Group forcedGroup) {
		// Returns a new array and leaves the input untouched. If forcedIndex is outside
		// 0..length-1, no slot matches and the result is a plain copy.
		Group[] result = new Group[group.length];
		for (int ii=0; ii<group.length; ii++) {
			result[ii] = ii==forcedIndex ? forcedGroup : group[ii];
		}
		return result;
	}
	
	
	/**
	 * Same as forceGroup with a null group, so the dimension at forcedIndex is not grouped in the
	 * copy.
	 */
	protected static Group[] forceUnGroup(Group[] group, int forcedIndex) {
		Group[] result = new Group[group.length];
		for (int ii=0; ii<group.length; ii++) {
			result[ii] = ii==forcedIndex ? null : group[ii];
		}
		return result;
	}
	
	/**
	 * Groups on the dimension's name. Only range-typed dimensions get buckets, built by
	 * newFromLast(); any other type yields a group with no buckets.
	 */
	protected static Group getForcedGroup(Dimension<?,?> dim) {
		Group g = new Group(dim.name);
		TypeDefinition def = dim.getDataType().typeDef;
		if (def != null && def instanceof RangeTypeDefinition) {
			@SuppressWarnings("unchecked")
			RangeTypeDefinition<TypeDefinition,?> range = (RangeTypeDefinition<TypeDefinition,?>) def;
			TypeDefinition newDef = range.newFromLast();
			g.buckets = newDef;
		}
		return g;
	}
	

	
	protected final String eventReceiverName;
	protected final String tableName;
	protected final String className;
	
	/**
	 * Create a new event receiver with the given types and name.
	 * 
	 * @param eventReceiverName
	 *            the name of this event receiver
	 * @param tablename
	 *            the name of the table
	 * @param data
	 *            the dimensions in each datum and their types.
	 * @param version
	 *            a version number for this dataset
	 */
	protected AbstractEventReceiver(String eventReceiverName, String tablename, DataDef data, int version, AProperties props) {
		this.birdTypes = data;
		this.version = version;
		this.props = props;
		this.tableName = tablename;
		this.eventReceiverName = eventReceiverName;
		this.className = this.getClass().getSimpleName();
		
		// Both options are read once here, so later changes to props do not affect this receiver.
		isAllowMissing = props.getBoolean("allow_missing", false);
		isAllowExtra = props.getBoolean("allow_extra", false);
				
		// Every constant gets a counter, including TIME and the MEM_* ones, so getStats reports a
		// value for each key.
		stats = new EnumMap<Bird.Stats, AtomicLong>(Bird.Stats.class);
		for (Bird.Stats s : Bird.Stats.values()) {
			stats.put(s, new AtomicLong(0));
		}
	}
	
	public DataDef getTypes() {
		return birdTypes;
	}

	public boolean allowExtra() {
		return isAllowExtra;
	}

	/**
	 * Check that there are no missing values in an event, filling them with defaults if missing values are allowed.
	 * @param event the event to check
	 */
	protected void checkEvent(Key event) {
		// The event must have exactly one component per dimension in birdTypes.
		if (event == null) throw new IllegalArgumentException("Null event");
		if (event.size()!=birdTypes.length) throw new IllegalArgumentException("Wrong number of dimensions in event, found "+event.size()+", expected "+birdTypes.length);
		for (int ii=0; ii<event.size(); ii++) {
			if (event.comp(ii)==null) {
				if (isAllowMissing) {
					// Repairs the event in place: a null component becomes the dimension's
					// default, so the caller's Key is modified.
					event.setComp(ii, birdTypes.dims[ii].getDefaultComponent());
				} else 
					throw new IllegalArgumentException("Null component "+ii+" of event '"+event+"'");
			}
		}
	}
	
	/**
	 * Check that an event is present and has the expected number of values.
	 * @param event the event to check
	 */
	protected void checkEvent(Object[] event) {
		// Only the array's presence and length are checked here. Null or malformed entries surface
		// later, when each dimension parses its value.
		if (event == null) throw new IllegalArgumentException("Null event");
		if (event.length!=birdTypes.length) throw new IllegalArgumentException("Wrong number of dimensions in event, found "+event.length+", expected "+birdTypes.length);
	}
	
	/** Method to clear the stats counters. */
	protected void clearStats() {
		for (AtomicLong value : stats.values()) {
			value.set(0L);
		}
	}
	
	/**
	 * Delete this Bird's data
	 * @throws IOException
	 */
	public abstract void drop() throws IOException;
	
	/**
	 * Update this summary with the given event.
	 * @param event a Key of parsed components.
	 * @throws IOException
	 */
	public abstract void event(Key event) throws IOException;
	
	@Override
	public void event(java.util.Map<String, Object> datum) throws IOException {
		// The allow flags decide whether absent or unknown map entries are accepted while
		// converting the map to an ordered value array.
		Object[] values = birdTypes.toValues(datum, isAllowMissing, isAllowExtra);
		event(values);
	}

	@Override
	public void event(Object[] fields) throws IOException {
		checkEvent(fields);
		if (logger.isDebugEnabled()) logger.debug(eventReceiverName+JsonHelper.jsonOneLine(fields) + " ts="+System.nanoTime());
		// Counted before parsing, so an event that then fails to parse still adds to EVENTS.
		incOp(Bird.Stats.EVENTS);
		Key event = new Key(birdTypes.length);
		for (int ii=0; ii < birdTypes.length; ii++) {
			Dimension dim = birdTypes.dims[ii];
			try {
				event.setComp(ii, dim.parse(fields[ii]));
			} catch (ParseException e) {
				// The rethrow adds the raw value, the dimension index and its AQL type to the
				// message, keeping the original exception as the cause.
				throw new ParseException("Could not parse '" + fields[ii] + "' as an instance of dimension " + ii + ", of type " + dim.fullAQLType(), e);
			}
		}
		event(event);
		logger.trace("event finished");
	}
	
	
	protected List<Group> forceGroup(List<Group> group, int dimIndex) { 
		String s = birdTypes.dimNames[dimIndex];
		return forceGroup(group, s);
	}
	
		
	/**
	 * Matches column names case-insensitively. When no match is found, the new group is appended
	 * to the caller's list itself, not to a copy.
	 */
	protected List<Group> forceGroup(List<Group> inputGroups, String dimName) {
		for (Group group : inputGroups) {
			if (group.columnName.equalsIgnoreCase(dimName)) { 
				return inputGroups; //already there
			}
		}
		List<Group> newGroups = inputGroups;
		newGroups.add(new Group(dimName));
		return newGroups;
	}
	
	
	protected ModelGroup[] getGroups(AbstractBooleanCondition[] wheres,
			Group[] groups) {
		return birdTypes.getGroups(wheres, groups);
	}
	
	/** Increment counters for a given operation type*/
	protected void incOp(Bird.Stats op) {
		AtomicLong counter = stats.get(op);
		counter.addAndGet(1);
	}
	
	@Override
	public String getName() {
		return eventReceiverName;
	}
	
	public String getSimpleClassName() {
		return className;
	}
	
	/**
	 * @return A JSON structure with stats about usage of this Bird.
	 */
	public JSONObject getStats() {
		// Each counter is read on its own, so a snapshot taken while events arrive may not be
		// consistent across counters.
		final long time = System.currentTimeMillis();
		JSONObject result = new JSONObject();
		result.put(Bird.Stats.TIME.name(), time);
		for(Map.Entry<Bird.Stats, AtomicLong> entry : stats.entrySet()) {
			result.put(entry.getKey().name(), entry.getValue().get());
		}
		if (this.showMem) {
		    // These puts come after the counter loop, so they replace the counter entries of the
		    // same names with live JVM figures.
		    final Runtime rt = Runtime.getRuntime();
		    result.put(Bird.Stats.MEM_FREE.name(), rt.freeMemory());
		    result.put(Bird.Stats.MEM_TOTAL.name(), rt.totalMemory());
		    result.put(Bird.Stats.MEM_MAX.name(), rt.maxMemory());
		}
		return result;
	}

	/**
	 * Truncate this bird, deleting all data in it.
	 */
	public abstract void truncate() throws IOException;

	/**
	 * By default no group is added and the same list is returned.
	 */
	public List<Group> addCompulsoryGroups(List<SelectExpression> select, List<Group> group) {
		return group; //nothing to do in the general case
	}

	/**
	 * @return A Constraint corresponding to anded together set of Constraints (all of them must pass).
	 */
	protected static Constraint<Key> conjunction(final Constraint<Component>[] dimConstraints) {
		// The trace level is sampled once, when the constraint is built, not on each apply.
		final boolean isTrace = logger.isTraceEnabled();
		return  new Constraint<Key>() {
			@Override
			public boolean apply(Key outputKey) {
				// Constraint i is tested against component i of the key, so the key needs at least
				// dimConstraints.length components. The loop stops at the first failure. An empty
				// array lets every key pass.
				for(int i = 0;i<dimConstraints.length;i++) {
					if(!dimConstraints[i].apply(outputKey.comp(i))) {
						if (isTrace) logger.trace("item {} failed constraint[{}] - {}", 
								new Object[]{outputKey,i,dimConstraints[i]});
						return false;
					}
				}
				if (isTrace) logger.trace("item {} passed all constraints {}", 
						new Object[]{outputKey,Arrays.toString(dimConstraints)});
				return true;
			}
			
			@Override
			public String toString() {
				return "where" + Arrays.toString(dimConstraints);
			}
		};
	}
	
	private static Logger logger = LoggerFactory.getLogger(AbstractEventReceiver.class);
}
