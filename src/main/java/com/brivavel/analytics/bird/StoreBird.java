package com.brivavel.analytics.bird;

import com.brivavel.analytics.JsonHelper;
import com.brivavel.analytics.ResultsRow;
import com.brivavel.analytics.aql.statement.AbstractBooleanCondition;
import com.brivavel.analytics.aql.statement.Group;
import com.brivavel.analytics.aql.statement.RangeCondition;
import com.brivavel.analytics.aql.statement.SelectExpression;
import com.brivavel.analytics.compute.AbstractCompositeSelect;
import com.brivavel.analytics.es.EventStore;
import com.brivavel.analytics.model.DataDef;
import com.brivavel.analytics.model.GroupOrder;
import com.brivavel.analytics.model.Key;
import com.brivavel.analytics.model.LongType;
import com.brivavel.analytics.model.StringType;
import com.brivavel.analytics.model.TableDef;
import com.brivavel.analytics.model.dim.Dimension;
import com.brivavel.analytics.model.dim.TimeDim;
import com.brivavel.analytics.server.ServerException;
import com.brivavel.util.ComparableAdapter;
import com.brivavel.util.FunctionUtils;
import com.brivavel.util.IteratorUtils;
import com.brivavel.util.Pair;
import com.brivavel.util.Utils;
import com.google.common.base.Function;

import java.io.IOException;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StoreBird extends MultiBirdAdapter {

  private static Logger logger = LoggerFactory.getLogger(StoreBird.class);
  private static String simpleClassName = StoreBird.class.getSimpleName();

  /** If non-null, incoming events are written to this event store and drill-down queries read from it */
  public final EventStore<String, ? super Map<String, Object>> eventStore;

  /** If true, incoming events are written to the event store <i>only</i>, not to the underlying bird */
  private boolean isScan = false;

  /** The total number of dimensions in the externalTableDef, including the _id if one has been allocated */
  protected final int numDims;

  /** The index at which ids should be generated (if needed) */
  protected final int idDimIndex;

  /**
   * If expand is true, then incoming events will be expanded to include a new _id column.  No
   * effect for scans.
   */
  protected boolean expand;

  protected boolean showIds;

  protected TableDef externalTableDef;

  protected DataDef externalTypes;

  protected final String idDimName;

  private int timeIndex;

  public StoreBird(MultiQueryBird underlying, TableDef externalTableDef,
      EventStore<String, ? super Map<String, Object>> eventStore) {
    super(underlying, externalTableDef.compSelects);
    this.idDimName = underlying.tableDef.getPrimaryKeyName();
    this.externalTableDef = externalTableDef;
    this.externalTypes = externalTableDef.types();
    this.showIds = true;
    this.timeIndex = externalTableDef.types().timeIndex(false);
    this.eventStore = eventStore;
    this.isScan = externalTableDef.isScan();
    int idIndex = externalTableDef.getPrimaryKeyIndex();
    // Without a primary key in the external table, the id goes one slot past the last external
    // dimension. For example, 4 external dims give idDimIndex 4 and numDims 5, and incoming events
    // must be expanded with an id.
    if (idIndex < 0) {
      expand = true;
      idDimIndex = externalTableDef.types().length;
      numDims = idDimIndex + 1;
    } else {
      expand = false;
      idDimIndex = idIndex;
      numDims = externalTableDef.types().length;
    }
  }

  @Override
  public MultiQueryBird spawn(Collection<AbstractCompositeSelect<?>> compSelects) {
    MultiQueryBird underSpawn = underlying.spawn(compSelects);
    // The spawned bird shares this table definition and the same event store instance.
    return new StoreBird(underSpawn, externalTableDef, eventStore);
  }

  /**
   * True only for exactly one composite select whose AQL text is "COUNT". Null or empty selections
   * count as too detailed.
   */
  protected boolean isCount(Collection<AbstractCompositeSelect<?>> compSelects) {
    if (compSelects == null) return false; // Too much detail asked for --- no result csv

    Iterator<AbstractCompositeSelect<?>> iterator = compSelects.iterator();
    if (!iterator.hasNext()) return false; // Too much detail asked for --- no result csv
    AbstractCompositeSelect<?> compSelect = iterator.next();
    if (iterator.hasNext()) return false; // Multiple computations
    if (!"COUNT".equals(compSelect.toAQLString())) return false;
    return true;
  }

  @Override
  public String getName() {
    return externalTableDef.name;
  }

  /**
   * Passes the {@link BoolCrunch} on to the underlying bird
   *
   * @see MultiQueryBird#setBoolCrunch(BoolCrunch)
   */
  @Override
  public void setBoolCrunch(BoolCrunch crunch) {
    underlying.setBoolCrunch(crunch);
  }

  /**
   * Writes an event to the underlying {@link EventStore} and/or inserts it into the
   * cube, depending on the settings of {@link #eventStore} and {@link #isScan}.
   */
  @Override
  public void event(Map<String, Object> event) throws IOException {
    if (event == null) {
      throw new IllegalArgumentException("Null event");
    }

    Map<String, Object> expandedEvent = externalTableDef.validateAndFill(event);
    String idStr;
    // With no event store the id is read from the event as supplied, not from the filled copy, so
    // it is null-derived text if the field is absent.
    if (eventStore == null) {
      // No underlying event store, just use some underlying field as an id field.
      idStr = Utils.toString(event.get(idDimName));
    } else {
      // Expect a single value from the result of put
      idStr = eventStore.put(externalTableDef.version, expandedEvent);
      if (expand) {
        // Event came in in non-expanded form, so add back the assigned _id
        expandedEvent.put(idDimName, idStr);
      }
    }
    // Scan tables never feed the underlying bird. The stored copy was written before the id was
    // added, so it is replaced to carry its own id.
    if (isScan) {
      // Will have been written to underlying event store; still expanded, so we'll need to update this to
      // reflect the assigned _id
      if (expand && eventStore != null) {
        eventStore.replace(idStr, expandedEvent);
      }
    } else {
      underlying.event(expandedEvent);
    }
  }

  @Override
  public void event(Object[] values) throws IOException {
    // data may or may not include an index field
    Map<String, Object> map = tableDef.types().mapOfValues(values);
    event(map);
  }

  /**
   * Produce correct behaviour for "SELECT _id".  Otherwise, delegate to underlying
   */
  @Override
  public List<Group> addCompulsoryGroups(List<SelectExpression> selects, List<Group> group) {
    DrillType drillType = DrillType.getDrillType(selects);
    if (drillType == null) {
      return underlying.addCompulsoryGroups(selects, group);
    }
    // With ids hidden, rows carry no id component, so grouping on it would be pointless.
    if (!showIds) return group;

    if (drillType == DrillType.TIMERANGE || drillType == DrillType.EVENTCOUNT) {
     return group;
    } else if (idDimIndex < tableDef.types().length) {
      return forceGroup(group, idDimIndex);
    } else {
    // No group by statement return just the ids
      return forceGroup(group, "_id");
    }
  }

  /**
   * Delegates to {@link #underlying}, unless a special query is detected and there
   * is an external {@link EventStore}.
   */
  @Override
  public Iterator<ResultsRow> queryInternal(List<SelectExpression> selects,
      AbstractBooleanCondition[] wheres,
      GroupOrder gOrder) throws IOException {

    AbstractBooleanCondition[] augmentedWhere = wheres;

    DrillType drillType = DrillType.getDrillType(selects);
    if (drillType == null) {
      if (logger.isDebugEnabled())
        logger.debug("normal query for drillbird, select={}, where={}, group={}",
            new Object[]{ selects, JsonHelper.jsonOneLine(wheres), gOrder.toString()});

      // ensureTimeRange may fill entries of wheres in place, so the underlying query sees the
      // added time ranges. A false result means the store holds no events at all.
      boolean someEvents = ensureTimeRange(wheres, gOrder);
      if (someEvents) return underlying.queryInternal(selects, wheres, gOrder);
      else return IteratorUtils.emptyIterator();
    }

    if (eventStore == null) {
      throw new IllegalArgumentException("Cannot perform drill-down to raw events without an event store.");
    }

    // Event counts are answered once an event store is known to exist.
    if (drillType == DrillType.EVENTCOUNT) {
      return eventCount(wheres, gOrder);
    }

    if (drillType == DrillType.TIMERANGE) {
      Entry<Long,Long> startEnd = eventStore.getTimeRange();
      if (startEnd == null) return IteratorUtils.emptyIterator();
      Long start = startEnd.getKey(), end = startEnd.getValue();
      // A null start means the store has no events, so no row is produced.
      assert !(start == null ^  end == null); // both or neither
      if (startEnd.getKey() == null) return IteratorUtils.emptyIterator();
      // The key has no components set. The row values are the earliest and latest stored times.
      ResultsRow row = new ResultsRow(new Key(numDims),start,end);
      return IteratorUtils.singletonIterator(row);
    }

    // This is non-null only when grouping by the id alone and filtering on time at most. Start and
    // end are both null when no condition is given.
    Entry<Long, Long> eventStoreQuery = isEventStoreQuery(drillType, augmentedWhere, gOrder);
    if (eventStoreQuery != null)
      return eQueryAll(drillType, eventStoreQuery.getKey(), eventStoreQuery.getValue());

    return drillQueryInternal(drillType, wheres, gOrder);
  }

  /**
   * @return true if there any events in the store satisfying the where conditions
   */
  protected boolean ensureTimeRange(AbstractBooleanCondition[] where,
      GroupOrder groupOrder) throws IOException {
    for (int i = 0; i < externalTypes.length; i++) {
      Dimension dim = externalTypes.dims[i];
      // Indexes into where and groupsArray follow the external dimension order.
      if (eventStore != null && dim instanceof TimeDim && where[i] == null && groupOrder.groupsArray[i] != null) {
        // Time dimension being grouped over without a range condition; add one covering the stored events
        Entry<Long, Long> timeRange = eventStore.getTimeRange();
        if (timeRange == null || timeRange.getKey() == null) return false;
        RangeCondition range = new RangeCondition(dim.name, timeRange.getKey(), timeRange.getValue());
        where[i] = range;
      }
    }
    return true;
  }

  private Iterator<ResultsRow> eventCount(AbstractBooleanCondition[] wheres,
      GroupOrder gOrder) throws IOException {
    Entry<Long, Long> timeRange = timeRange(wheres);
    if (timeRange != null) {
      // A time condition gives one estimate per bucket of the time group.
      if (timeRange.getKey() != null) {
        Group group = gOrder.groupsArray[timeIndex];
        logger.debug("Time range event store count query {}, {}", timeRange, group);
        Iterator<Entry<Long,Long>> iterator = eventStore.getKeyEstimate(timeRange.getKey(), timeRange.getValue(), group);
        return IteratorUtils.map(iterator, pairToRowFunction);
      } else if (gOrder.size() == 0){
        logger.debug("Time range event count");
        long count = eventStore.getKeyEstimate();
        ResultsRow row = new ResultsRow(new Key(externalTypes.length),count);
        return IteratorUtils.singletonIterator(row);
      }
    }
    throw new UnsupportedOperationException("Invalid "+DrillType.EVENTCOUNT+" query");
  }

  private FunctionUtils.NamedFunction<Entry<Long,Long>,ResultsRow> pairToRowFunction = new FunctionUtils.NamedFunction<Entry<Long,Long>, ResultsRow>("pairToRow") {
    @Override
    public ResultsRow apply(Entry<Long, Long> row) {
      if (row == null) return null;
      // Only the time component of the key is set; the value is the count estimate for that time.
      Key key = new Key(externalTypes.length);
      Long time = row.getKey();
      LongType timeComp = time == null ? null : new LongType(time);
      key.setComp(timeIndex, timeComp);
      Comparable<?>[] value = new Comparable<?>[]{ row.getValue() };
      return new ResultsRow(key, value);
    }
  };

  /**
   * If the query groups on the <i>index dimension only</i> and its where conditions
   * constrain at most the time field, then return the time range of the where.
   * Otherwise return null.
   */
  protected Entry<Long,Long> isEventStoreQuery(DrillType drillType,
      AbstractBooleanCondition[] augmentedWhere, GroupOrder groupOrder) {
    logger.debug("{} query where {} group {}", new Object[]{drillType,augmentedWhere,groupOrder});
    Entry<Long,Long> timeRange = null;
    // A single group that sits on the id dimension is the only shape served straight from the
    // event store.
    if (groupOrder.size() == 1 && groupOrder.groupsArray[idDimIndex] != null) {
      timeRange = timeRange(augmentedWhere);
    }
    return timeRange;
  }

  /**
   * @return a pair of longs representing the first and last time in the where
   */

  private Entry<Long, Long> timeRange(AbstractBooleanCondition[] where) {
    // Start and end stay null when no dimension has a condition. The result becomes null as soon
    // as any non-time dimension is constrained, and the loop then stops. A time condition that is
    // not a range throws.
    Entry<Long, Long> timeRange = new Pair<Long,Long>(null,null);
    for (int dimIndex = 0; timeRange != null && dimIndex < where.length; dimIndex++) {
      AbstractBooleanCondition dimWhere = where[dimIndex];
      if (dimWhere != null) {
        if (dimIndex == timeIndex) {
          if (dimWhere instanceof RangeCondition) {
            RangeCondition range = (RangeCondition) dimWhere;
            TimeDim timeDim = (TimeDim) externalTypes.dims[dimIndex];
            timeRange = timeDim.parseRange(range);
          } else {
            throw new IllegalArgumentException("Only range conditions are acceptable -- \"between <start> and <end>\"");
          }
        } else {
          timeRange = null;
        }
      }
    }
    return timeRange;
  }

  protected Iterator<ResultsRow> drillQueryInternal(DrillType drillType,
      AbstractBooleanCondition[] augmentedWhere,
      GroupOrder groupOrder)
  throws IOException {
    throw new IllegalArgumentException("Cannot perform drill-down query on " + simpleClassName);
  }

  /**
   * Query the events
   */
  @SuppressWarnings({"unchecked", "rawtypes"})
  protected Iterator<ResultsRow> eQueryAll(DrillType drillType, Long start, Long end)
  throws IOException {
    logger.info("get all events");
    Iterator<Entry<String, ?>> iterator = (Iterator<Entry<String, ?>>) (Iterator) eventStore.getByTime(start, end);

    switch (drillType) {
      case DRILL:
        return IteratorUtils.map(iterator, pairToObjRow);
      case DRILLTABLE:
        return IteratorUtils.map(iterator, pairToExpandedRow);
      case IDS:
        return IteratorUtils.map(iterator, pairToId);
      default:
        throw new IllegalArgumentException("Unknown drill type " + drillType);
    }
  }

  protected Function<Entry<String, ?>,ResultsRow> pairToObjRow =
      new Function<Entry<String, ?>, ResultsRow>() {
        @Override
        public ResultsRow apply(Entry<String, ?> pair) {
          Object obj = pair.getValue();
          if (obj == null) throw new ServerException("Null values in drilltable conversion: " + pair);
          if (!(obj instanceof Map)) {
            throw new UnsupportedOperationException("Cannot convert non-Map objects.  Got "
                + obj.getClass() + ": " + obj);
          }

          Key key = getKey(pair);
          return new ResultsRow(key, new ComparableAdapter(obj));
        }
      };

  /**
   * Converts to a set of ResultsRows
   */
  protected Function<Entry<String, ?>, ResultsRow> pairToExpandedRow =
      new Function<Entry<String, ?>, ResultsRow>() {
        @Override
        public ResultsRow apply(Entry<String, ?> pair) {
          Object obj = pair.getValue();
          if (obj == null) throw new ServerException("Null values in drilltable conversion: " + pair);
          if (!(obj instanceof Map)) {
            throw new UnsupportedOperationException("Cannot convert non-Map objects.  Got "
                + obj.getClass() + ": " + obj);
          }

          Key key = getKey(pair);
          @SuppressWarnings("unchecked")
          Map<String, Object> map = (Map<String, Object>) obj;
          Comparable<?>[] values =  valuesFromMap(map);
          return new ResultsRow(key, values);
        }
      };

  /**
   * Respects the view of the external data structure of this bird.  If expand
   * is true, then the external format _will_ be non-sparse. Otherwise, the
   * order of the comparables is the same as in externalTypes.
   */
  protected Comparable<?>[] valuesFromMap(Map<String, Object> map) {
    int length = externalTypes.length;
    // The id column is dropped from the values when it is one of the external dims. For example, 5
    // types with the id at 2 give 4 values taken from indices 0, 1, 3 and 4. When expand is set,
    // idDimIndex equals length and nothing is dropped.
    if (idDimIndex>=0 && idDimIndex < length) length--;
    Comparable<?>[] values = new Comparable[length];
    Object[] objArray = externalTypes.objArrayOfMap(map, true, true);
    int destIndex = 0;
    for (int i = 0; i < externalTypes.length; i++) {
      if (i == idDimIndex) continue;
      // Integers are widened to Long so that values compare with the store's long-typed columns.
      if (objArray[i] instanceof Integer) {
        values[destIndex] = Long.valueOf((Integer)objArray[i]);
      } else {
        values[destIndex] = ComparableAdapter.ensureComparable(objArray[i]);
      }
      destIndex++;
    }
    return values;
  }

  protected Function<Entry<String, ?>, ResultsRow> pairToId = new Function<Entry<String, ?>, ResultsRow>() {
    @Override
    public ResultsRow apply(Entry<String, ?> pair) {
      Key idKey = getKey(pair);
      // The row value repeats the id held in the key.
      return new ResultsRow(idKey, idKey.value(idDimIndex));
    }
  };

  private Key getKey(Entry<String, ?> pair) {
    Key key = new Key(numDims);
    // With showIds false the key has no components set.
    if (showIds) {
      String idStr = pair.getKey();
      key = new Key(numDims);
      key.setComp(idDimIndex, new StringType(idStr));
    }
    return key;
  }



  @Override
  public void flush() throws IOException {
    // The underlying bird is handled first, then the event store. The same order is used in
    // truncate and drop.
    super.flush();
    if (eventStore != null) eventStore.flush();
  }

  @Override
  public void truncate() throws IOException {
    super.truncate();
    if (eventStore != null) eventStore.truncate();
  }

  @Override
  public void drop() throws IOException {
    super.drop();
    if (eventStore != null) eventStore.drop();
  }

  @Override
  public String toString() {
    return "Store(" + underlying.toString() + ")";
  }
}
