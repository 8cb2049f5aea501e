/*
 * Combines several single-aggregate components into one table-level event receiver that can be
 * queried as a whole. Event, flush, drop, truncate and purge calls are passed on to the held
 * components. A query is handled in steps: its select expressions are resolved to the base
 * aggregates they need, only those components are queried, and their key-sorted rows are merged
 * into one row per key. Each composite select is then computed from the merged base values. The
 * constructor builds a name index of base aggregates, a name index of composite selects, and a
 * table from each composite to its base positions; later lookups rely on base index positions
 * matching the order of the birds array. An optional BoolCrunch, when set, replaces each
 * component's own counter query, and getStats sums numeric stats across components.
 */
package com.brivavel.analytics.bird;

import static com.brivavel.analytics.JsonHelper.json;
import static com.brivavel.analytics.JsonHelper.jsonOneLine;
import static com.brivavel.util.IteratorUtils.map;
import static java.util.Arrays.asList;

import com.brivavel.analytics.ConstrainedSimpleQuery;
import com.brivavel.analytics.NameIndex;
import com.brivavel.analytics.ResultsRow;
import com.brivavel.analytics.ResultsSet;
import com.brivavel.analytics.SimpleQuery;
import com.brivavel.analytics.aql.AQL;
import com.brivavel.analytics.aql.statement.AbstractBooleanCondition;
import com.brivavel.analytics.aql.statement.AndExpression;
import com.brivavel.analytics.aql.statement.BooleanExpression;
import com.brivavel.analytics.aql.statement.Group;
import com.brivavel.analytics.aql.statement.SelectExpression;
import com.brivavel.analytics.compute.AbstractCompositeSelect;
import com.brivavel.analytics.compute.Aggregate;
import com.brivavel.analytics.model.AbstractTemplate;
import com.brivavel.analytics.model.DataDef;
import com.brivavel.analytics.model.GroupOrder;
import com.brivavel.analytics.model.Key;
import com.brivavel.analytics.model.LongType;
import com.brivavel.analytics.model.QueryTemplate;
import com.brivavel.analytics.model.RowColModelSet;
import com.brivavel.analytics.model.TableDef;
import com.brivavel.analytics.model.WhereGroupOptionVector;
import com.brivavel.analytics.model.dim.TimeDim;
import com.brivavel.analytics.server.LatencyTracker;
import com.brivavel.analytics.storage.PurgeResults;
import com.brivavel.util.Accumulator;
import com.brivavel.util.IteratorUtils;
import com.google.common.base.Function;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import net.minidev.json.JSONObject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * {@code MultiQueryBird} is an {@link EventReceiver} that holds several {@link AbstractSingleQueryBird}s and allow them
 * to be queried together.
 *
 *
 */
public class MultiQueryBird extends AbstractEventReceiver implements Bird, Purgeable
{
    /**
     * Table definition supplying name, types, query templates and the scan flag; spawn passes it
     * unchanged to the new instance.
     */
    protected TableDef tableDef ;
    /**
     * Composite selects this receiver can answer; position i here matches compToBaseLookup[i] and
     * the positions returned by compSelectIndex.
     */
    protected final AbstractCompositeSelect<Comparable<?>>[] compSelects ;
    /**
     * One component per base aggregate; baseSelectIndex is built from their selects in this same
     * order, so base position i always means birds[i].
     */
    public AbstractSingleQueryBird<?, ?>[] birds ;
    /**
     * Null unless setBoolCrunch is called; when non-null, querySingle gets counters from it
     * instead of from the bird itself.
     */
    private BoolCrunch crunch = null ;
    private static Logger logger = LoggerFactory.getLogger(MultiQueryBird.class) ;
    /**
     * Stat names that getStats never sums across components, so any value for them comes only from
     * this receiver's own super.getStats().
     */
    private static Set<String> keySkipList = new HashSet<String>() ;
    static
    {
        // symbol names
        keySkipList.add(Stats.TIME.name()) ;
        keySkipList.add(Stats.EVENTS.name()) ;
        keySkipList.add(Stats.MEM_FREE.name()) ;
        keySkipList.add(Stats.MEM_MAX.name()) ;
        keySkipList.add(Stats.MEM_TOTAL.name()) ;
    }
    
    /**
     * For each composite select, the base index positions of its base aggregates, in the order
     * returned by its base(); filled once in the constructor.
     */
    private final int [][] compToBaseLookup ;
    
    /**
     * Maps base aggregate names to positions in birds; used to pick components and to order base
     * names.
     */
    protected final NameIndex baseSelectIndex ;
    /**
     * Maps composite select AQL strings to positions in compSelects; every select in a query must
     * resolve here.
     */
    private final NameIndex compSelectIndex ;
    
    /**
     * Base names indexed by base position; mapToBase reads names back from positions through this
     * array.
     */
    private final String [] baseSelectChoices ;
    
    /**
     * Trace level is read once at construction, so later log level changes do not affect the
     * branches that test this flag.
     */
    private boolean isTrace = logger.isTraceEnabled();
    
    /**
     * When true, event and truncate reach only the first bird and then return.
     */
    private boolean isScan ;
    
    /**
     * Map from dimension name to options
     */
    protected final Map<String, Collection<WhereGroupOptionVector>> allPatterns;

    /**
     * Builds the pattern map and the base index before compToBaseLookup, because
     * lookupIndicesOfBase resolves names against baseSelectIndex.
     */
    public MultiQueryBird(TableDef tableDef,
                          AbstractCompositeSelect<Comparable<?>>[] compSelects,
                          AbstractSingleQueryBird [] birds)
    {
        super(tableDef.name, tableDef.name, tableDef.types(), tableDef.version, tableDef.props()) ;
        assert birds != null;
        this.tableDef = tableDef;
        this.compSelects = compSelects ;
        this.birds = birds;

        // putAll means a later template replaces an earlier template's options for the same
        // dimension name, rather than merging them.
        Map<String, Collection<WhereGroupOptionVector>> choices = new HashMap<String, Collection<WhereGroupOptionVector>>();
        // grouped by dimension, with options in order of specificity
        QueryTemplate [] templates = tableDef.queryTemplates();
        for (int t=0,tL=templates.length; t<tL; t++) // add options for all query templates
        {
            AbstractTemplate template = templates[t];
            Map<String, Collection<WhereGroupOptionVector>> templateChoices = template.getWhereGroupOptionsMap();
            choices.putAll(templateChoices);
        } // for all templates
        this.allPatterns = choices;
        this.isScan = tableDef.isScan() ;
        
        // Select i comes from birds[i], so the index built next assigns base position i to
        // birds[i].
        Aggregate [] selects = new Aggregate[birds.length] ;
        for (int i=0 ; i < birds.length ; i++) selects[i] = birds[i].aggTemplate.getSelect() ;
        baseSelectIndex = NameIndex.makeQueryMap(selects,"select") ;
        baseSelectChoices = baseSelectIndex.getChoiceArray() ;
        compSelectIndex = NameIndex.makeQueryMap(compSelects, "aggregate") ;
        
        logger.debug("Base selects = " + jsonOneLine(baseSelectIndex.getChoices()));
        
        // One row per composite select; each row may have a different length, equal to that
        // composite's number of base aggregates.
        compToBaseLookup = new int [compSelects.length][] ;
        for (int i = 0; i < compSelects.length; i++)
        {
            assert compSelects[i] != null;
            compToBaseLookup[i] = lookupIndicesOfBase(compSelects[i]) ;
        }
        logger.debug("Make {} of type {} with selects {}, alias map {}", new Object [] {
                MultiQueryBird.class.getSimpleName(), getClass().getSimpleName(), 
                jsonOneLine(tableDef.compSelectNames), jsonOneLine(compSelectIndex)
                });
        
    }

    /**
     * Returns null for a null array; otherwise builds a name index over the templates' selects,
     * with template i at position i.
     */
    public static NameIndex makeQueryMap(QueryTemplate [] qt)
    {
        if (qt == null) return null ;
        AbstractCompositeSelect [] select = new AbstractCompositeSelect[qt.length] ;
        for (int i=0 ; i < qt.length ; i++) 
            select[i] = qt[i].getSelect() ;
        return NameIndex.makeQueryMap(select, "select") ;
    }
    
    @Override
    public MultiQueryBird spawn(Collection<AbstractCompositeSelect<?>> compSelects) 
    {
        // With no composites given, the copy keeps this instance's composites and its birds.
        if (compSelects == null) return new MultiQueryBird(tableDef, this.compSelects, birds) ;
        AbstractCompositeSelect<Comparable<?>> [] arr = new AbstractCompositeSelect[compSelects.size()] ;
        arr = compSelects.toArray(arr) ;
        // Collects the select strings of all birds except the LAST(_id) one, so a requested
        // composite cannot rely on that aggregate.
        Set<String> baseNames = new HashSet<String>(birds.length-1) ;
        for (AbstractSingleQueryBird bird : birds) 
        {
            String selectString = bird.selectString() ;
            // automatically generated aggregate for query patterns
            // added by query patterns
            if ("LAST(_id)".equals(selectString)==false) 
                baseNames.add(selectString) ;
        }
        // Each base aggregate of each requested composite must equal, as an AQL string, one of the
        // collected names; otherwise spawning fails with IllegalArgumentException. The message is
        // shorter when the composite is itself the missing aggregate, and names the dependency
        // when it is built on top of it.
        for (AbstractCompositeSelect<?> compSelect : compSelects)
        {
            String compString = compSelect.toAQLString();
            for (Aggregate agg : compSelect.base()) 
            {
                String aggString = agg.toAQLString() ;
                if (baseNames.contains(aggString) == false)
                {
                    String message = " is not found among the " + baseNames.size()
                        + " available aggregates " + baseNames ;
                    if (compString.equals(aggString))
                        throw new IllegalArgumentException(compString + message);
                    else
                        throw new IllegalArgumentException(compString + " depends " +
                            "on base aggregate " + aggString + " which" + message);
                }
            }
        }
        // The new instance gets the same birds array, so both instances feed and query the same
        // components.
        return new MultiQueryBird(tableDef, arr, birds) ;
    } // spawn
    
    public Map<String, Collection<WhereGroupOptionVector>> getAllPatterns()
    {
        return allPatterns;
    }
    
    public void setBoolCrunch(BoolCrunch crunch)
    {
        this.crunch = crunch ;
    }
    
    public BoolCrunch getCrunch()
    {
        return crunch ;
    }
    
    public int idIndex()
    {
        return tableDef.getPrimaryKeyIndex() ;
    }
    
    /*==================================================
        / ---------- base | composite lookup --------|
        | ===============================================*/
    private int [] lookupIndicesOfBase(AbstractCompositeSelect compSelect)
    {
        Aggregate[] base = compSelect.base() ;
        int [] indices = new int [base.length] ;
        int i = 0 ;
        for (Aggregate aggregate : base)
        {
            String baseName = aggregate.toString() ;
            int baseIndex = baseSelectIndex.lookup(baseName);
            indices[i++] = baseIndex ;
        }
        return indices ;
    }
    
    /**
     * Convert a list of select expressions to a list of underlying
     * base (aggregate) names.
     * 
     * @param selects
     * @return
     */
    protected String [] mapToBase(List<SelectExpression> selects)
    {
        if (isTrace)
        {
            logger.trace("base alias index = " + jsonOneLine(baseSelectIndex)) ;
            logger.trace("comp alias index = " + jsonOneLine(compSelectIndex)) ;
        }
        // First pass marks each base position needed by any select, counting each position once.
        // Example: selects resolving to base positions {2,0} and {2} set needed[0] and needed[2],
        // so numNeeded is 2.
        boolean [] needed = new boolean[birds.length] ;
        int numNeeded = 0 ;
        for (SelectExpression select : selects)
        {
            int compIndex = compSelectIndex.lookup(select.toAQLString()) ;
            int [] baseIndices = compToBaseLookup[compIndex] ;
            for (int i = 0; i < baseIndices.length; i++)
            {
                int baseIndex = baseIndices[i] ;
                if (!needed[baseIndex])
                {
                    needed[baseIndex] = true ;
                    numNeeded++ ;
                }
            }
        }
        // should generate names in order given by underlying base index
        String [] baseNames = new String[numNeeded] ;
        // Second pass walks positions upward until all needed names are copied, so names come out
        // in base index order, not select order. In the example, the result is [choice 0, choice
        // 2].
        int toIndex = 0 ;
        int fromIndex = 0 ;
        while (numNeeded > 0)
        {
            if (needed[fromIndex])
            {
                baseNames[toIndex++] = baseSelectChoices[fromIndex] ;
                numNeeded-- ;
            }
            fromIndex++ ;
        }
        if (logger.isDebugEnabled())
            logger.debug("select expressions {} map to base aggregates {}", 
                    jsonOneLine(selects), jsonOneLine(baseNames));
        return baseNames ;
    }
    
    /**
     * Folds the value stored under k in every stats object with acc, starting from null; a
     * component without k passes whatever get(k) returns to accumulate.
     */
    @SuppressWarnings("unchecked")
    <X> X aggStats(JSONObject [] stats, String k, Accumulator<X> acc)
    {
        X value = null ;
        for (int i = 0; i < stats.length; i++)
        {
            X other = (X)stats[i].get(k) ;
            value = acc.accumulate(value, other) ;
        }
        return value ;
    }
    
    @Override
    public void drop() throws IOException
    {
        // Drops every held component in array order.
        for (AbstractEventReceiver bird : birds)
        {
            bird.drop() ;
        }
    }
    
    @Override
    public void event(Key values) throws IOException
    {
        // Each call is wrapped in a latency state that is popped in finally; if a bird throws, the
        // exception propagates and later birds do not get the event.
        for (AbstractEventReceiver bird : birds)
        {
            String fmt = "In MultiQueryBird, calling event() on a bird called ";
            LatencyTracker.current().pushState(fmt, bird.getName());
            try
            {
                bird.event(values);
            }
            finally
            {
                LatencyTracker.current().popState();
            }
            // In scan mode only birds[0] receives each event.
            if (isScan) return ;
        }
    }
    
    /*==================================================
        / --------------------- flush ----------------|
        | ===============================================*/
    @Override
    public void flush() throws IOException
    {
        // Flushes every held component in array order.
        for (AbstractEventReceiver bird : birds)
        {
            bird.flush() ;
        }
    }
    
    /** {@inheritDoc} */
    @Override
    public PurgeResults purge() throws IOException
    {
        // Purges every component and absorbs each result into one combined PurgeResults.
        PurgeResults results = new PurgeResults() ;
        for (Purgeable bird : birds)
        {
            PurgeResults birdResults = bird.purge() ;
            results.absorb(birdResults) ;
        }
        return results ;
    }
    
    @Override
    public PurgeResults purgeOld(TimeDim dim, String bucketId, LongType maxTime) 
        throws IOException
    {
        // Applies the same time-bounded purge to every component and combines the results as purge
        // does.
        PurgeResults results = new PurgeResults() ;
        for (Purgeable bird : birds)
        {
            PurgeResults birdResults = bird.purgeOld(dim, bucketId, maxTime) ;
            results.absorb(birdResults) ;
        }
        return results ;
    }
    

    /*==================================================
        | ----------- public query interface ----------|
        | ===============================================
     */
    
    @Override
    public final ResultsSet query(SimpleQuery simpleQuery) throws IOException 
    {
        // Callers must pass a ConstrainedSimpleQuery; any other SimpleQuery fails this cast with
        // ClassCastException.
        ConstrainedSimpleQuery stmt = (ConstrainedSimpleQuery) simpleQuery ;
        
        String fmt = "MultiQueryBird.query";
        List<SelectExpression> selects = stmt.getSelects();
        List<Group> groups ;
        Iterator<ResultsRow> ret ;
        LatencyTracker.current().pushState(fmt);
        try
        {
            // Yields one where condition per dimension position, or null where the query places no
            // condition on that dimension.
            AbstractBooleanCondition[] whereConditionArray = splitOnDimension(birdTypes, stmt.getWhere()) ;

            // Copies the statement's groups so that adding compulsory groups does not change the
            // statement itself.
            groups = new ArrayList<Group>(stmt.getGroups()) ; // may add dimension
            groups = addCompulsoryGroups(selects, groups) ;
            // The group count is taken after compulsory groups are added and before repackaging;
            // fReorder uses it to restore the user's key layout.
            int groupSize = groups.size() ;
            
            // Rearranges the groups into the order the underlying dimensions use; the rows are
            // queried in this order and mapped back below.
            GroupOrder groupOrder = birdTypes.repackageGroups(groups) ;
            
            Iterator<ResultsRow> it = queryInternal(selects, whereConditionArray, groupOrder);
            // remap from generated user order to the order implied by group clauses
            Function<ResultsRow, ResultsRow> fGroup = Key.fReorder(groupSize, groupOrder) ;
            it = map(it, fGroup) ;
            // reorder based on intended user order, if underlying order itself does not match
            ret = finalOrder(it, groupOrder) ;
        }
        finally
        {
            // The state is popped even when a step above throws.
            LatencyTracker.current().popState();
        }
        
        // Headers include any compulsory groups that were added, in the same order as the row
        // keys.
        List<ResultsRow> headers = ResultsSet.makeHeaders(birdTypes, groups, selects);
        return new ResultsSet(headers, ret) ;
    } // query
    
    /**
     * Returns an array indexed by dimension position in types. The where clause must be a
     * conjunction of single-dimension conditions; any other expression inside it throws. If two
     * conditions name the same dimension, the later one overwrites the earlier. Example: a = 1 AND
     * b > 2 places both at the indexes of a and b, and all other slots stay null.
     */
    public static AbstractBooleanCondition [] splitOnDimension(DataDef types, BooleanExpression where)
    {
        // scan against known dimensions and assign conditions to the appropriate dimension
        // non-time dimensions, the rest are intentionally not set !
        Set<String> extraDimensions = new HashSet<String>();
        AbstractBooleanCondition[] whereConditionArray = new AbstractBooleanCondition[types.length];
        if (where != null)
        {
            // The assert runs only when assertions are enabled; otherwise a non-AndExpression
            // fails at the cast with ClassCastException.
            assert where instanceof AndExpression;
            AndExpression andWhere = (AndExpression) where;

            if (andWhere != null)
            {
                for (BooleanExpression be : andWhere.expressions)
                {
                    if (!(be instanceof AbstractBooleanCondition))
                        throw new IllegalArgumentException("Was expecting conjunction over " + AbstractBooleanCondition.class.getSimpleName() + " but found " + be.getClass().getSimpleName());

                    final AbstractBooleanCondition w = (AbstractBooleanCondition) be;
                    
                    String dimName = w.getDimName() ;
                    if (!types.hasDimension(dimName))
                    {
                        // TODO: What should the correct exception be here?
                        extraDimensions.add(dimName);
                        continue;
                    }

                    int index = types.indexOf(dimName) ;
                    whereConditionArray[index] = w;
                }
            }
        }

        // All unknown dimension names are collected first and reported in a single exception.
        if (extraDimensions != null && !extraDimensions.isEmpty())
        {
            final String badParams = extraDimensions.toString();
            throw new IllegalArgumentException("Unknown dimensions " + badParams + "");
        }
        return whereConditionArray ;
    }
    
    /**
     * If the whole user group order already follows the underlying dimensions, rows pass through
     * unchanged. Otherwise they are wrapped in a BatchReorder with a comparator over the first
     * maxPrefix key columns. Example: with three user groups and a prefix length of 1, reordering
     * starts from key index 1.
     */
    public static Iterator<ResultsRow> finalOrder(Iterator<ResultsRow> itr, GroupOrder repackagedGroup)
    {
        Iterator<ResultsRow> it = itr ;
        
        int maxPrefix = repackagedGroup.userOrderPrefixLength() ;
        if (maxPrefix < repackagedGroup.userOrder.length)
        {
            logger.debug("Group is not in sequence with respect to underlying dimensions, reorder from index {} onwards", maxPrefix) ;
            it = new IteratorUtils.BatchReorder<ResultsRow>(it, ResultsRow.getCmpKeyPrefix(maxPrefix), null) ;
        }
        return it ;
    }
    
    /**
     * An ungrouped query with no matching rows still returns exactly one row, built by emptyRow
     * with a key size of 0; grouped queries may return no rows.
     */
    protected Iterator<ResultsRow> itOrNothing(List<SelectExpression> selects, GroupOrder groupOrder, Iterator<ResultsRow> it)
    {
        assert selects != null ;
        if (groupOrder.isEmpty() && it.hasNext() == false)
        {
            ResultsRow defaultRow = emptyRow(0, selects);
            return asList(new ResultsRow[] { defaultRow }).iterator();
        }
        return it ;
    }
    
    @Override
    public ResultsRow emptyRow(SimpleQuery simpleQuery) throws IOException
    {
        // Uses the query's group count as the key size of the empty row.
        return emptyRow(simpleQuery.getGroups().size(), simpleQuery.getSelects()) ;
    }
    
    /**
     * Takes the same path as a real query, but with each needed bird's empty row in place of its
     * query result: merge the rows, evaluate the composites, and return the first resulting row.
     */
    private ResultsRow emptyRow(int keySize, List<SelectExpression> selects)
    {
        String [] baseAggregateNames = mapToBase(selects) ;
        AbstractSingleQueryBird<?, ?> [] birds = getSingleQueryBirds(baseAggregateNames);
        Iterator<ResultsRow>[] it = new Iterator[birds.length];
        for (int i=0 ; i < birds.length ; i++) 
        {
            AbstractSingleQueryBird<?, ?> bird = birds[i] ;
            it[i] = bird.emptyRow(keySize) ;
        }
        Iterator<ResultsRow> baseValuesIterator = mergeParallel(it) ;
        return evaluateCompSelects(selects, baseAggregateNames, baseValuesIterator).next() ;
    }
    
    /**
     * Pipeline: resolve the base names, pick their birds, query and merge them, compute the
     * composite values, and supply a default row when an ungrouped result is empty.
     */
    public Iterator<ResultsRow> queryInternal(
            List<SelectExpression> selects,
            AbstractBooleanCondition[] where,
            GroupOrder groupOrder) throws IOException
    {
        assert selects != null ;
        
        // group at higher level does nothing
        String [] baseAggregateNames = mapToBase(selects) ;
        if (logger.isDebugEnabled())
        {
            logger.debug("Base select names = " + jsonOneLine(baseAggregateNames)) ;
            logger.debug("Comp selects      = " + jsonOneLine(compSelects)) ;
        }
        // Birds are returned in the same order as baseAggregateNames, so column j of each merged
        // row holds the value for baseAggregateNames[j].
        AbstractSingleQueryBird<?, ?> [] birds = getSingleQueryBirds(baseAggregateNames);
        Iterator<ResultsRow> baseValuesIterator = queryMulti(birds, where, groupOrder);
        Iterator<ResultsRow> compValueIterator = evaluateCompSelects(selects, baseAggregateNames, baseValuesIterator) ;
        compValueIterator = itOrNothing(selects, groupOrder, compValueIterator) ;
        return compValueIterator ;
    } // queryInternal

    /**
     * Resolves each select to its composite, in select order, and builds globalIndex from base
     * name to merged column; this matches columns only because the birds were queried in
     * baseAggregateNames order.
     */
    private Iterator<ResultsRow> evaluateCompSelects(List<SelectExpression> selects, String [] baseAggregateNames, Iterator<ResultsRow> baseValuesIterator)
    {
        AbstractCompositeSelect<Comparable<?>> [] compSelects = new AbstractCompositeSelect[selects.size()] ;
        for (int i=0 ; i < selects.size() ; i++)
        {
            int index = compSelectIndex.lookup(selects.get(i).toAQLString()) ;
            compSelects[i] = this.compSelects[index] ;
        }
        Map<String, Integer> globalIndex = AbstractCompositeSelect.makeIndex(baseAggregateNames) ;
        return evaluateCompSelects(baseValuesIterator, compSelects, globalIndex) ;
    } // evaluteCompSelect
    
    /**
     * Maps each base row to a row with the same key and one value per composite, in the order of
     * compSelects, each computed by evalComposite from the base values.
     */
    public static Iterator<ResultsRow> evaluateCompSelects(Iterator<ResultsRow> baseValuesIterator, final AbstractCompositeSelect<Comparable<?>> [] compSelects, final Map<String, Integer> globalIndex)
    {
        Function<ResultsRow, ResultsRow> baseToFinalValues = new Function<ResultsRow,ResultsRow>() { 
            @Override public ResultsRow apply(ResultsRow x) {
                Comparable<?> [] out = new Comparable[compSelects.length] ;
                for (int i=0 ; i < compSelects.length ; i++) 
                {
                    AbstractCompositeSelect<Comparable<?>> csi = compSelects[i] ;
                    out[i] = csi.evalComposite(globalIndex, x.getValue());
                }
                return new ResultsRow(x.getKey(), out) ;
            }
        };
        return map(baseValuesIterator, baseToFinalValues);
    } // evaluateComSelects
    
    /**
     * A null name array selects every bird in base index order; otherwise the result holds one
     * bird per name, in the order of the names.
     */
    protected AbstractSingleQueryBird<?, ?> [] getSingleQueryBirds(String [] baseNames)
    {
        String [] baseAggregateNames = baseNames == null ? baseSelectChoices : baseNames ;
        AbstractSingleQueryBird<?, ?> [] birds = new AbstractSingleQueryBird[baseAggregateNames.length] ;
        for (int i=0 ; i < baseAggregateNames.length ; i++)
        {
            int index = baseSelectIndex.lookup(baseAggregateNames[i]) ;
            if (isTrace)
                logger.trace("index[{}] = {} for name {}, bird = ", 
                        i, index, baseAggregateNames[i], jsonOneLine(this.birds[index])) ;
            birds[i] = this.birds[index];
        }
        if (isTrace) logger.trace("base birds = " + json(birds, 1)) ;
        return birds ;
    } // getSingleQueryBirds
    
    /*==================================================
        / ---------- merge base result sets -----------|
        | ===============================================*/
    /**
     * Merge multiple iterators that scan through data for the same dimension.
     * <p>
     * Each iterator yields rows sorted by key; the result yields one row per
     * key, holding the first value of every iterator that has a row for that key.
     * 
     * @param singleColIt
     * @return
     */
    public static Iterator<ResultsRow> mergeParallel(final Iterator<ResultsRow>[] singleColIt)
    {
        // A single input is returned as is, without the one-value-per-column rebuilding done
        // below.
        if (singleColIt == null) return null ;
        if (singleColIt.length == 1) return singleColIt[0] ;
        // All key ordering and equality tests in the merge use this comparator, so each input must
        // already be sorted by it.
        final Comparator<Key> cmp = Key.cmpNoBuckets ;
        return new Iterator<ResultsRow>()
        {
            // set up the next iteration
            final ResultsRow [] next = new ResultsRow[singleColIt.length] ;
            Key nextKey = null ;
            {
                // Loads the first row of each input and records the smallest key; null or empty
                // inputs leave their slot null.
                for (int i=0 ; i < singleColIt.length ; i++)
                {
                    ResultsRow p ;
                    if (singleColIt[i] != null && singleColIt[i].hasNext())
                    {
                        next[i] = p = singleColIt[i].next() ;
                        if (nextKey == null || cmp.compare(nextKey, p.getKey()) > 0)
                            nextKey = p.getKey() ;
                    }
                }
            } // instance initializer 
            
            // Moves every input past all rows whose key is at or below the key just returned, then
            // finds the new smallest head. Example: inputs with keys [1,3] and [2,3] yield key 1
            // with only column 0 filled, then key 2 with only column 1 filled, then key 3 with
            // both.
            void advance()
            {
                if (nextKey == null) return ;
                Key minKey = nextKey ;
                nextKey = null ;
                
                for (int i=0 ; i < singleColIt.length ; i++)
                {
                    if (next[i] == null) continue ;
                    // An input that runs out while still at or below minKey keeps its stale head,
                    // and the following test marks it exhausted.
                    while (cmp.compare(next[i].getKey(), minKey) <= 0 && singleColIt[i].hasNext())
                        next[i] = singleColIt[i].next() ;
                    if (cmp.compare(next[i].getKey(),minKey) <= 0)
                        next[i] = null ;
                    else if (nextKey == null || cmp.compare(nextKey, next[i].getKey()) > 0)
                        nextKey = next[i].getKey() ;
                }
            } // advance()

            @Override
            public boolean hasNext()
            {
                return nextKey != null ;
            }

            @Override
            public ResultsRow next()
            {
                // Once exhausted, the merge returns null instead of throwing
                // NoSuchElementException.
                if (nextKey == null) return null ;
                // Column i gets value[0] of input i's head when that head has the current key;
                // columns of inputs lacking the key stay null.
                ResultsRow row = new ResultsRow(nextKey, new Comparable[singleColIt.length]) ;
                for (int i=0 ; i < singleColIt.length ; i++)
                {
                    if (next[i] == null) continue ;
                    if (cmp.compare(next[i].getKey(), nextKey) == 0)
                    {
                        // equal keys
                        row.getValue()[i] = next[i].getValue()[0] ;
                    }
                }
                // advance must run after the row is filled, because it replaces the heads that
                // were just read.
                advance() ;
                return row ;
            }

            @Override
            public void remove() { }
            
            @Override
            public String toString()
            {
                return "mergeParallel" + Arrays.toString(singleColIt) ;
            }
        } ;
    } // MergeParallel.iterator()
    
    /*==================================================
        / ----------- query across many birds ---------|
        | ===============================================*/
    protected final Iterator<ResultsRow> queryMulti(AbstractSingleQueryBird<?, ?> [] birds,
                                                    AbstractBooleanCondition[] whereStrings,
                                                    GroupOrder groupOrder) throws IOException
    {
        Group[] groupStrings = groupOrder.groupsArray ;
        // Each selected bird is flushed before any of them is queried.
        for (AbstractSingleQueryBird<?, ?> bird : birds)
        {
            logger.debug("Flushing {}", bird) ;
            bird.flush() ;
        }
        // for each underlying core, get an iterator
        @SuppressWarnings("unchecked")
        Iterator<ResultsRow>[] it = new Iterator[birds.length];
        for (int i=0 ; i < birds.length ; i++)
        {
            AbstractSingleQueryBird<?, ?> bird = birds[i] ;
            // Every bird gets the same per-dimension conditions and groups, so their outputs share
            // one key layout and can be merged column by column.
            it[i] = querySingle(bird, whereStrings, groupStrings);
        } // for each bird
        return mergeParallel(it);
    } // queryMulti()
    
    /**
     * Gets raw counters from the crunch when one is set, and from the bird otherwise; the bird
     * then turns the counters into result rows. The latency state covers both steps.
     */
    protected <CounterType> 
    Iterator<ResultsRow> querySingle(
            AbstractSingleQueryBird<?, CounterType> bird,
            AbstractBooleanCondition[] where, Group[] group) throws IOException
    {
        /// Suspect this is not going to work with timeline.
        // where needs to know about time filtering, that's all
        String fmt = "MultiQueryBird.querySingle";
        LatencyTracker.current().pushState(fmt);
        try
        {
            Iterator<Entry<Key, CounterType>> counters ;
            if (crunch != null) counters = crunch.crunch(bird, where, group) ;
            else                counters = bird.queryCounters(where, group);
            return bird.evalCounters(counters);
        }
        finally
        {
            LatencyTracker.current().popState();
        }
    }
    
    /**
     * Collects each bird's row/column models under its select string without backticks, including
     * birds that no composite uses.
     */
    public RowColModelSet rowColModels()
    {
        RowColModelSet modelSet = new RowColModelSet() ;
        for (AbstractSingleQueryBird<?, ?> bird : birds)
        {
            String selectName = AQL.stripBackticks(bird.selectString()) ;
            modelSet.put(selectName, bird.rowColModels()) ;
        }
        return modelSet ;
    }
    
    @Override
    public JSONObject getStats()
    {
        // Maps a stat name to the accumulator chosen for it: sumLong for Long values and sumInt
        // for Integer values; values of other types are never aggregated.
        Map<String, Accumulator> params = new HashMap<String, Accumulator>() ;

        // Get each sub-bird's stats.
        // Gather and aggregate additional stats
        JSONObject [] stats = new JSONObject[birds.length] ;
        JSONObject allStats = super.getStats() ;
        if (logger.isTraceEnabled())
            logger.trace("get accumulated stats for " + toString()) ;
        for (int i=0 ; i < birds.length ; i++)
        {
            JSONObject jo = birds[i].getStats() ;
            logger.info("{} stats: {}",  birds[i], jo);
            for (Iterator keys = jo.keySet().iterator() ; keys.hasNext() ;)
            {
                Object rawKey = (String)keys.next() ;
                String k = (String) rawKey ;
                // Once a stat name has an accumulator, later birds do not change it, so the first
                // bird reporting the key decides its type.
                if (params.containsKey(k)) continue ;
                if (keySkipList.contains(k))
                {
                    logger.trace("Skip stat {} for bird[{}]", k, i);
                    continue;
                }
                Object v = jo.get(k) ;
                if (v instanceof Long)
                    params.put(k, Accumulator.sumLong) ;
                else if (v instanceof Integer)
                    params.put(k, Accumulator.sumInt) ;
            }
            // Each bird's stats are kept so that aggStats can fold them per key below.
            stats[i] = jo ;
        }

        @SuppressWarnings("rawtypes") // With string type, explicitly declared when making the map
        Accumulator acc ;
        logger.trace(" accumulate key set = {}", params.keySet());
        // Each summed value replaces any value under the same key that came from super.getStats().
        for (String k : params.keySet())
        {
            acc = params.get(k) ;
            Object aggregated = aggStats(stats, k, acc) ;
            allStats.put(k, aggregated) ;
        }        
        
        if (logger.isDebugEnabled()) logger.debug("got stats for multi query bird '" 
                + eventReceiverName + "' -- " + jsonOneLine(allStats)) ;
        return allStats; 
    }
    
    @Override
    public String toString()
    {
        // Produces a string of the form MultiQueryBird[name|bird1, bird2].
        StringBuilder builder = new StringBuilder() ;
        builder.append(MultiQueryBird.class.getSimpleName()) ;
        builder.append("[").append(eventReceiverName) ;
        builder.append("|") ;
        for (int i=0 ; i < birds.length ; i++)
        {
            builder.append(birds[i].toString()) ;
            if (i < birds.length - 1)
                builder.append(", ") ;
        }
        builder.append("]") ;
        return builder.toString() ;
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public void truncate() throws IOException
    {
        // In scan mode only birds[0] is truncated, which matches event, where only birds[0]
        // receives data.
        for (AbstractEventReceiver bird : birds)
        {
            bird.truncate() ;
            if (isScan) return ;
        }
    } // truncate
    
    /**
     * Only the birds needed by the selects take part; each receives the group list returned by the
     * previous bird and may extend it further.
     */
    @Override
    public List<Group> addCompulsoryGroups(List<SelectExpression> selects,
                                       List<Group> groupList)
    {
        List<Group> group = groupList ;
        
        String [] baseAggregateNames = mapToBase(selects) ;
        AbstractSingleQueryBird<?, ?>[] birds = getSingleQueryBirds(baseAggregateNames);
        
        for (int i=0 ; i < birds.length ; i++)
            group = birds[i].addCompulsoryGroups(selects, group) ;
        
        return group;
    }
    
    /**
     * Returns the {@link AbstractCompositeSelect} with the given name, or null
     * if there is none.
     */
    protected AbstractCompositeSelect<?> getSelectByName(String selectName)
    {
        int index = compSelectIndex.lookup(selectName) ;
        if (index < 0) return null ;
        return compSelects[index] ;
    }
}
