package com.brivavel.analytics.bird;

import com.brivavel.analytics.JsonHelper;
import com.brivavel.analytics.QueryMatchException;
import com.brivavel.analytics.aql.statement.AbstractBooleanCondition;
import com.brivavel.analytics.aql.statement.BagCondition;
import com.brivavel.analytics.aql.statement.EqualityCondition;
import com.brivavel.analytics.aql.statement.Group;
import com.brivavel.analytics.aql.statement.PathCondition;
import com.brivavel.analytics.aql.statement.RangeCondition;
import com.brivavel.analytics.constraint.Constraint;
import com.brivavel.analytics.constraint.ConstraintFactory;
import com.brivavel.analytics.constraint.MultiSliceConstraint;
import com.brivavel.analytics.es.EventStore;
import com.brivavel.analytics.es.EventStoreFactory;
import com.brivavel.analytics.model.AggregateTemplate;
import com.brivavel.analytics.model.Component;
import com.brivavel.analytics.model.Key;
import com.brivavel.analytics.model.LongType;
import com.brivavel.analytics.model.ModelGroup;
import com.brivavel.analytics.model.RowColModel;
import com.brivavel.analytics.model.StringType;
import com.brivavel.analytics.model.TableDef;
import com.brivavel.analytics.model.dim.AbstractRangeDim;
import com.brivavel.analytics.model.dim.BagDim;
import com.brivavel.analytics.model.dim.Dimension;
import com.brivavel.analytics.model.dim.PathDim;
import com.brivavel.analytics.model.dim.StringDim;
import com.brivavel.analytics.model.dim.TimeDim;
import com.brivavel.analytics.storage.PurgeResults;
import com.brivavel.util.AProperties;
import com.brivavel.util.InstrumentationAgent;
import com.brivavel.util.Utils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.NavigableSet;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicLong;

import net.minidev.json.JSONObject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A simple but inefficient Bird.
 * Useful for checking correctness, or for infrequently-run checks.
 * Uses a linear scan of all events and executes the query using in-memory structures.
 *
 */
public class ScanBird<X extends Comparable<X>,CounterType> extends AbstractSingleQueryBird<X, CounterType> {
    private static Logger logger = LoggerFactory.getLogger(ScanBird.class);
    // Stats
    protected final AtomicLong queries = new AtomicLong(0); // number of queries
    protected final AtomicLong counters = new AtomicLong(0);

    private EventStore<String,Key> events;
    private TableDef tableDef;

    private Dimension<?, ?>[] dims;
    public final boolean validate;

    protected ScanBird(String birdName, TableDef tableDef, int version, AProperties props,
                        AggregateTemplate qt) {
        this(null, birdName, tableDef, version, props, qt);
    }

    /**
     * Constructs a new ScanBird using the given event store (or an in-memory one created by
     * {@link EventStoreFactory} if none is given) and a provided Aggregate Template.
     * @param eventStore The event store, or null to create an in-memory one
     * @param birdName Name of the bird
     * @param tableDef {@link TableDef} defining the row and column and their types.
     * @param version The table version.
     * @param props Properties
     * @param qt The aggregate template
     */
    public ScanBird(EventStore<String,Key> eventStore, String birdName, TableDef tableDef, int version, AProperties props,
                        AggregateTemplate qt) {
        // dims is taken from birdTypes, which exists only after the superclass has built it from
        // tableDef.types().
        super(birdName, tableDef.types(), version, props, qt);

        this.tableDef = tableDef;
        dims = birdTypes.dims;
        validate = props.getBoolean("check_patterns", true);

        this.events = eventStore;
        // A null store is replaced by an in-memory store of type mem from the factory.
        if (events == null) {
            makeEventStore();
        }
    }

    @Override
    public PurgeResults clean(LongType minTime, LongType maxTime, Collection<RowColModel> rowColModels, int verbosity) throws IOException, UnsupportedOperationException {
        throw new UnsupportedOperationException("Cannot clean from ScanBird");
    }

    protected final void makeEventStore() {
        AProperties eventStoreConfig = new AProperties();
        eventStoreConfig.put("type", "mem");
        events = EventStoreFactory.makeOrGetKeyStore(tableDef, eventStoreConfig);
    }

    @Override
    public String toString() {
        return this.getClass().getSimpleName() + "(" + (events == null ? "null" : events.getName())
               + ")." + aggregate.toString()
               + "." + hashCode();
    }

    @Override
    public void drop() throws IOException {
        // The old store is removed from the factory before a fresh one is made.
        EventStoreFactory.removeKeyEventStore(events);
        makeEventStore();
    }

    @Override
    public void flush() throws IOException {
        // no op
    }

    @Override
    public void truncate() throws IOException {
        // The store is shared by every ScanBird of the table, so it is emptied in place.
        events.truncate();
    }


    @Override
    public void event(Key event) throws IOException {
        checkEvent(event);
        // Rejects events whose counter cannot be extracted before they are stored, instead of
        // failing later at query time.
        if (this.aggregate != null) {
            CounterType counter = aggregate.counterOfKey(event);
            if (counter == null)
                throw new IllegalArgumentException("Cannot extract counter from values '" + event + "'");
        }

        logger.debug("add event {} to event store", event);
        // Events are stored under the table definition's version.
        events.put(tableDef.version, event);
    }

    @Override
    public Iterator<Map.Entry<Key, CounterType>> queryCounters(AbstractBooleanCondition[] where, Group[] groups) throws IOException {
        // Error checks
        assert where != null && groups != null && where.length == groups.length && groups.length == birdTypes.length;

        // Counted before validation, so rejected queries are included in the statistic.
        queries.incrementAndGet();

        // Controlled by the check_patterns property, on by default; when off, queries not matching
        // the aggregate template are still run.
        if (validate && !aggTemplate.matches(where, groups)) {
            QueryMatchException exn = new QueryMatchException(this.tableName, aggTemplate.select(), where, groups);
            logger.error(exn.toString());
            throw exn;
        }

        ModelGroup[] modelGroups = getGroups(where, groups);
        // This writes into the caller's where array. A histogram group narrows the filter to its
        // own limits, so events outside the histogram range fail the filter.
        for (int i=0; i < where.length; i++)
            where[i] = ensureHistGroupApplied(dims[i], where[i], modelGroups[i]);
        Constraint<Component>[] dimSlices = getDimensionConstraints(dims, where);

        Constraint<Key> whereCons = conjunction(dimSlices);
        logger.debug("Constructed where clause " + whereCons);

        // Explosion is needed only when some bag dimension is actually grouped (not null and not
        // UNGROUPED); then each event is counted once per bag-word combination. The loop stops at
        // the first such dimension.
        boolean hasExplosion = false;
        for (int i=0; !hasExplosion && i < dims.length; i++) {
            hasExplosion = (dims[i] instanceof BagDim && modelGroups[i] != null && modelGroups[i] != ModelGroup.UNGROUPED);
        }

        TreeMap<Key, CounterType> resultCounters = new TreeMap<Key, CounterType>();
        // since this is a scan bird, memory may become a problem
        InstrumentationAgent.SampledSizeEstimator estimatedSize = new InstrumentationAgent.SampledSizeEstimator(100);
        Iterator<Map.Entry<String, Key>> eventIterator = events.getByTime(null, null);
        // A null iterator makes the whole query return null rather than an empty iterator.
        if (eventIterator == null) {
            logger.warn("Null event iterator");
            return null;
        }

        while (eventIterator.hasNext()) {
            Map.Entry<String, Key> next = eventIterator.next();
            Key k = next.getValue();
            // Need to replicate this event if there are any bag dims
            if (hasExplosion) {
                // Grouping is applied to a copy because replaceWithGrouped changes the key, and
                // the raw key k is still used below.
                Key groupedK = k.copy();
                groupedK.replaceWithGrouped(modelGroups);
                // Exploding the grouped key means each copy already carries grouped components, so
                // it can serve directly as the result key.
                Collection<Key> exploded = explode(groupedK);
                if (logger.isDebugEnabled() && exploded.size() > 1)
                    logger.debug("Exploded k=" + k + " to " + exploded);
                for (Key exk : exploded) {
                    // The filter is tested on the raw event with each exploded bag word, so a bag
                    // filter is checked word by word rather than against the whole bag.
                    Key filterK = k.copy();
                    for (int i = 0; i < dims.length; i++) {
                        if (dims[i] instanceof BagDim && exk.comp(i) != null)
                            filterK.setComp(i, exk.comp(i));
                    }
                    if (whereCons.apply(filterK)) {
                        logger.trace("event " + exk + " ... passed 'where' constraint");
                        // As in the non-bag path, the counter comes from the raw event (here with
                        // this copy's bag word).
                        CounterType counter = aggregate.counterOfKey(filterK);
                        processExplodedEvent(estimatedSize, resultCounters, exk, counter);
                    } else {
                        logger.trace("event " + exk + " ... failed 'where' constraint");
                    }
                }
            } else {
                // No grouping, use as is
                if (whereCons.apply(k)) {
                    logger.trace("event {} ... passed 'where' constraint", k);
                    Key groupedK = k.copy();
                    groupedK.replaceWithGrouped(modelGroups);
                    // The counter comes from the ungrouped event; only the result key is grouped.
                    CounterType counter = aggregate.counterOfKey(k);
                    processExplodedEvent(estimatedSize, resultCounters, groupedK, counter);
                }
                else
                    logger.trace("event {} ... failed 'where' constraint", k);
            }
        }
        logger.debug("Results set has size {}", resultCounters.size());
        logger.debug("estimated results size: {} bytes", estimatedSize.getTotalSizeEstimate());

        return resultCounters.entrySet().iterator();
    }

    /**
     * Accommodate class imprecision here; really we have {@code AbstractRangeDim<V,C extends Component<V,C>>}
     * @param dim A range dim
     * @param where A consistent {@link RangeCondition}
     * @param group a Histogram ModelGroup
     * @return A range condition which is a subset of (or equal to) the hypercube slice defined by {@code where}
     * and the histogram slice {@code group}.
     */
    public static <V, C extends Component<C, V>> AbstractBooleanCondition ensureHistGroupApplied(Dimension<V, C> dim, AbstractBooleanCondition where, ModelGroup<C> group) {
        // Only histogram groups change the filter; any other group leaves it as given.
        if(group == null) return where;
        if(!(group instanceof ModelGroup.HistGroup)) return where;
        final ModelGroup.HistGroup<C> histGroup = (ModelGroup.HistGroup<C>) group;
        C lower = histGroup.lowerLimit();
        C upper = histGroup.upperLimit();

        // With no filter, the histogram limits alone form the range.
        if (where == null) {
            return new RangeCondition(dim.name, lower, upper);
        } else {
            if (where instanceof RangeCondition) {
                RangeCondition range2 = (RangeCondition) where;
                C lower2 = dim.parse(range2.getLower());
                C upper2 = dim.parse(range2.getUpper());
                // Intersection of the two ranges, compared without buckets: limits [10, 20] and
                // filter [15, 30] give [15, 20].
                if (lower.compareNoBucket(lower2) < 0)
                    lower = lower2;
                if (upper.compareNoBucket(upper2) > 0)
                    upper = upper2;
                return new RangeCondition(dim.name, lower, upper);
            } else {
                // Only range conditions can be merged with a histogram group.
                throw new UnsupportedOperationException("Don't know how to merge range with " +
                                                            where.getClass().getSimpleName());
            }
        }
    }

    /**
     * Returns one key per combination of words across all non-null bag components of refKey;
     * non-bag positions keep refKey's values. Two bags of 2 and 3 words give 2 x 3 = 6 keys.
     */
    private Collection<Key> explode(Key refKey) {
        Key mutableKey = refKey.copy();
        Collection<Key> c = new ArrayList<Key>();
        Component[][] explosions = new Component[dims.length][];
        for (int i=0; i < dims.length; i++) {
            if (!(dims[i] instanceof BagDim))
                continue;
            // A null bag component leaves explosions[i] null, which the recursion passes over,
            // keeping the null in every copy.
            if (refKey.comp(i) == null)
                continue;
            Component comp = refKey.comp(i);
            BagDim.BagType bt = (BagDim.BagType) comp;
            // An empty bag gives a zero-length array rather than null, so the recursion adds no
            // key and the event contributes nothing to the result.
            explosions[i] = new Component[bt.words.size()];
            int j=0;
            for (StringType st : bt.words)
                explosions[i][j++] = st;
        }
        explode(c, mutableKey, explosions, 0);
        return c;
    }

    // adds one copy of the key for every combination of the exploded bag components
    private void explode(Collection<Key> c, Key mutableKey, Component[][] explosions, int index) {
        if (index >= explosions.length) {
            // The key is copied because the same mutable key is reused and overwritten for every
            // other combination.
            c.add(mutableKey.copy());
        } else {
            if (explosions[index] == null) {
                explode(c, mutableKey, explosions, index+1);
            } else {
                for (int i=0; i < explosions[index].length; i++) {
                    Component exploded = explosions[index][i]; // note exploded is grouped
                    // Each iteration overwrites this position before recursing, so no restore is
                    // needed between siblings.
                    mutableKey.setComp(index, exploded);
                    explode(c, mutableKey, explosions, index+1);
                }
            }
        }
    }

    // incorporate the counter for an exploded event into the resultCounters
    private void processExplodedEvent(InstrumentationAgent.SampledSizeEstimator estimatedSize, Map<Key, CounterType> resultCounters, Key groupedKey, CounterType counter) {
        // previous is null the first time a grouped key is seen; accumulate then receives null as
        // its first argument.
        CounterType previous = resultCounters.get(groupedKey);
        // We have computed counter value as normal. Now incorporate that into the
        // previous results that have been grouped into groupedKey
        // counter inc. from this low-level event + so-far computed agg.
        CounterType newC = acc.accumulate(previous, counter);
        if (logger.isDebugEnabled())
            logger.debug("grouped k = " + groupedKey + " hash=" + groupedKey.hashCode() + ", old counter " + previous + " plus current " + counter + " = new " + newC);
        resultCounters.put(groupedKey, newC);
        // Size is sampled only when a new key enters the map, since updating an existing key adds
        // no entry.
        if (previous == null) {
            try {
                estimatedSize.accumulate(InstrumentationAgent.getObjectSize(resultCounters.entrySet().iterator().next()), groupedKey, newC);
            } catch (Exception e) {
                logger.error("Failed to calculate memory usage: ", e);
            }
        }
        // The memory limit is checked after every event, including ones that only update an
        // existing key.
        InstrumentationAgent.checkMemoryLimitHeuristic(estimatedSize);
    }

    /**
     * Attempts to infer what the {@link ModelGroup}s were given the filter and grouping.
     * @see AbstractSingleQueryBird#getGroups(AbstractBooleanCondition[], Group[])
     * @param where The filter per dimension
     * @param group The grouping per dimension
     * @return The model group per dimension
     */
    @Override
    protected ModelGroup[] getGroups(AbstractBooleanCondition[] where, Group[] group) {
        ModelGroup[] modelGroup = new ModelGroup[group.length];
        for (int i=0; i < modelGroup.length; i++) {
            Dimension dim = dims[i];
            // Step 1 find the group (model depends on type of Dim)
            modelGroup[i] = dim.parseGroup(group[i]);

            // special cases for path dimensions; when matching short keys, need to check which ones
            if (dim instanceof PathDim) {
                // A SIMPLE grouping on a path dimension becomes a prefix group built from that
                // dimension's filter values; a null filter gives PrefixGroup(null).
                if (modelGroup[i] == ModelGroup.SIMPLE) {
                    // matches `where[i]`
                    PathDim pDim = (PathDim) dim;
                    if (where[i] == null) {
                        modelGroup[i] = pDim.new PrefixGroup(null);
                    } else if (where[i] instanceof PathCondition) {
                        modelGroup[i] = pDim.new PrefixGroup(((PathCondition) where[i]).getValuesAsString());
                    } else if (where[i] instanceof EqualityCondition) {
                        modelGroup[i] = pDim.new PrefixGroup(((EqualityCondition) where[i]).getValuesAsString());
                    } else {
                        // Path dimensions grouped this way accept only null, path or equality
                        // filters.
                        throw new IllegalArgumentException("Unsupported condition type: " + where[i].getClass().getSimpleName());
                    }
                }
            }
        }
        return modelGroup;
    }

    /**
     * Constraints on dimension are the same regardless of what is being aggregated
     * in that variable, so these lower level constraints can be pre-computed.
     * @param dims All Dimension objects
     * @param wherePerDim A filter on each dims , with potentially {@code wherePerDim[i] = null}
     * @return An array of {@link Constraint}s which exactly represent (with the exception of Bags) the filter dim-by-dim.
     */
    public static Constraint<Component>[] getDimensionConstraints(Dimension[] dims, AbstractBooleanCondition[] wherePerDim) {
        // Step 3: this involves turning each AbstractWhereClause which corresponds to a Constraint.Equality
        // or another AbstractBooleanCondition on the individual Dimension, to an actual Constraint.
        Constraint[] dimConstraints = new Constraint[dims.length];
        for (int i=0; i < dims.length; i++) {
            Dimension dim = dims[i];
            if (wherePerDim[i] == null) {
                // A missing filter places no restriction on that dimension.
                dimConstraints[i] = Constraint.everything;
            } else {
                if (dim instanceof AbstractRangeDim) {
                    AbstractRangeDim rDim = (AbstractRangeDim) dim;
                    // Range slices are built ungrouped, then marked to ignore buckets when they
                    // are multi-slice.
                    dimConstraints[i] = rDim.getSliceConstraint(wherePerDim[i], ModelGroup.UNGROUPED);
                    if(dimConstraints[i] instanceof MultiSliceConstraint) {
                        MultiSliceConstraint sl = (MultiSliceConstraint) dimConstraints[i];
                        sl.setIgnoreBuckets();
                    }
                } else if (dim instanceof AbstractRangeDim) {
                    AbstractRangeDim rDim = (AbstractRangeDim) dim;
                    ModelGroup mg = ModelGroup.UNGROUPED;
                    dimConstraints[i] = AbstractRangeDim.rangeSlice(rDim, (RangeCondition) wherePerDim[i], mg);
                    if(dimConstraints[i] instanceof MultiSliceConstraint) {
                        MultiSliceConstraint sl = (MultiSliceConstraint) dimConstraints[i];
                        sl.setIgnoreBuckets();
                    }
                } else if (dims[i] instanceof PathDim) {
                    PathDim pDim = (PathDim) dims[i];
                    EqualityCondition pathWhere = (EqualityCondition) wherePerDim[i];
                    Constraint<Object>[] c = new Constraint[pathWhere.values.size()];
                    for (int j=0; j < c.length; j++) {
                        String prefix = Utils.toString(pathWhere.values.get(j));
                        // A value ending in delimStar becomes a prefix match. Only the last
                        // character is cut, so any earlier characters of delimStar stay in the
                        // prefix.
                        if (prefix.endsWith(pDim.delimStar)) {
                            // cut off the star
                            prefix = prefix.substring(0, prefix.length() - 1);
                            c[j] = new Constraint.StartsWith(prefix);
                        } else {
                            c[j] = new Constraint.Equality(pDim.parse(prefix));
                        }
                    }
                    // Several filter values combine as a disjunction: an event matches if it
                    // matches any of them.
                    dimConstraints[i] = ConstraintFactory.disjunction(c);
                } else if (dims[i] instanceof BagDim) {
                    if (wherePerDim[i] instanceof BagCondition) {
                        BagCondition bagCondition = (BagCondition) wherePerDim[i];
                        dimConstraints[i] = ConstraintFactory.fromBagConstraint(bagCondition.expr);
                    }
                    else if (wherePerDim[i] instanceof EqualityCondition) {
                        EqualityCondition bagWhere = (EqualityCondition) wherePerDim[i];

                        // The listed words are gathered into one bag, which matchAny turns into
                        // the constraint.
                        NavigableSet<StringType> st = new TreeSet<StringType>();
                        for (int j=0; j < bagWhere.values.size(); j++) {
                            st.add(new StringType(Utils.toString(bagWhere.values.get(j)))); // avoid Key.StarType -> String (messy)
                        }
                        BagDim.BagType matchAny = new BagDim.BagType(st);
                        dimConstraints[i] = ConstraintFactory.matchAny(matchAny);
                    }
                } else {
                    // Every remaining dimension is cast to StringDim with an equality filter; any
                    // other kind throws ClassCastException.
                    EqualityCondition strWhere = (EqualityCondition) wherePerDim[i];
                    StringDim sDim = (StringDim) dims[i];
                    Constraint<StringType>[] c = new Constraint[strWhere.values.size()];
                    for (int j=0; j < c.length; j++) {
                        StringType st = sDim.parse(strWhere.values.get(j));
                        c[j] = new Constraint.Equality<StringType>(st);
                    }
                    dimConstraints[i] = ConstraintFactory.disjunction(c);
                }
                if (logger.isDebugEnabled()) {
                    logger.debug("dim[" + i + "] slice = "+ JsonHelper.jsonOneLine(dimConstraints[i]));
                }
            }
        }
        return dimConstraints;
    }

    @Override
    public PurgeResults purge() throws IOException {
        throw new UnsupportedOperationException("Purge not supported for scan bird.");
    }

    @Override
    public JSONObject getStats() {
        JSONObject stats = super.getStats();
        // Only the query count is added to the parent's statistics.
        stats.put(Bird.Stats.QUERIES.name(), queries.get());
        return stats;
    }

    @Override
    public PurgeResults purgeOld(TimeDim dim, String bucketId, LongType maxTime) throws IOException {
        throw new UnsupportedOperationException("Purge not supported for scan bird.");
    }
}
