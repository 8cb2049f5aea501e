package com.brivavel.analytics.bird;

import com.brivavel.analytics.QueryMatchException;
import com.brivavel.analytics.ResultsRow;
import com.brivavel.analytics.aql.statement.AbstractBooleanCondition;
import com.brivavel.analytics.aql.statement.Group;
import com.brivavel.analytics.aql.statement.SelectExpression;
import com.brivavel.analytics.compute.TopSummary;
import com.brivavel.analytics.model.Component;
import com.brivavel.analytics.model.Key;
import com.brivavel.util.IteratorUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * ApproxTop top K charts using TopSummary
 * that take an underlying list of competitors and expand them
 * into one row per item for each key.
 *
 * @param <C> The Component type of the items being ranked
 */
public class ApproxTopBird<C extends Component<C,?>> extends
        AbstractSingleBirdAdapter<Long,TopSummary<C>> {
    
    private static Logger logger = LoggerFactory.getLogger(ApproxTopBird.class);
    private final int dimIndex;

    protected ApproxTopBird(AbstractSingleQueryBird<?,TopSummary<C>> toWrap,int dimIndex, int m, int max) {
        // The template is rebuilt with forceSelect(true); the wrapped bird keeps its own template.
        super(toWrap, toWrap.aggTemplate.forceSelect(true));
        this.dimIndex = dimIndex;
        // Only the ranked dimension is grouped in this array. The assert checks that the wrapped
        // template does not already group on it, and runs only when assertions are enabled.
        Group[] group = new Group[birdTypes.length];
        group[dimIndex] = new Group(birdTypes.dimNames[dimIndex]);
        //TODO: decide if this should be assert or throw error or check more thoroughly
        assert !toWrap.aggTemplate.matchesGroup(group);
    }

    @Override
    public Iterator<Map.Entry<Key,TopSummary<C>>> queryCounters(AbstractBooleanCondition[] wheres, Group[] groups) throws IOException {
        // A query this template cannot answer is logged and rejected before anything reaches the
        // wrapped bird.
        if (!aggTemplate.matches(wheres, groups)) {
            QueryMatchException cce = new QueryMatchException(eventReceiverName, aggTemplate.select(),wheres,groups);
            logger.error(cce.toString());
            throw cce;
        }
        // Clears the group on the ranked dimension in a copy. The wrapped bird then returns one
        // summary per remaining key, and its items are expanded into that dimension afterwards.
        Group[] expandedGroups = forceGroup(groups, dimIndex, null);
        //use the underlying to return summary counters for each timestamp before expanding
        return underlying.queryCounters(wheres, expandedGroups); 
    }
    
    /**
     * Convert an iterator over TopKSummary counters in one dimension into an iterator of simple
     * two-dimensional rows.
     */
    @Override
    protected final Iterator<ResultsRow> evalCounters(Iterator<Map.Entry<Key,TopSummary<C>>> iterator) {
        return evalCounters(dimIndex, iterator);
    }
    
    /**
     * Convert an iterator over TopKSummary counters in one dimension into an iterator of simple
     * two-dimensional rows.
     * @param dimIndex the dimension the items are placed in
     * @param iterator the keyed summaries
     * @return the expanded rows, ordered by key
     */
    public static <C extends Component<C,?>> Iterator<ResultsRow> evalCounters(int dimIndex, Iterator<Map.Entry<Key,TopSummary<C>>> iterator) {
        Iterator<ResultsRow> rowIt = new ExpandIterator<C,TopSummary<C>>(dimIndex, iterator);
        // Expansion emits each bucket's items in summary order, so rows are re-sorted by key, with
        // buckets ignored.
        rowIt = IteratorUtils.reorderBy(rowIt, ResultsRow.CMP_KEY_NO_BUCKETS);
        return rowIt;
    }

    @Override
    public List<Group> addCompulsoryGroups(List<SelectExpression> select, List<Group> group) {
        String s = birdTypes.dimNames[dimIndex];
        for (Group g : group) {
            if (g.columnName.equalsIgnoreCase(s)) {
                return group; //already there
            }
        }
        // Unlike forceGroup(List, String), this copies the list and leaves the caller's list
        // unchanged.
        List<Group> result = new ArrayList<Group>();
        result.addAll(group);
        result.add(new Group(s));
        return result;
    }
    
    @Override
    public String toString() {
        return "ApproxTop("+super.toString()+")";
    }
    
    /**
     * Take a list of keyed Top Counters and return an iterator of the Expanded KeyedCounter of topCounter items
     * over their key.
     */
    public static class ExpandIterator<C extends Component<C,?>,X extends TopSummary<C>> implements Iterator<ResultsRow> {
        private final static Logger logger = LoggerFactory.getLogger(ExpandIterator.class);
        private final boolean isTrace = logger.isTraceEnabled();
                
        private final Iterator<Map.Entry<Key,X>> iterator;
        private Iterator<ResultsRow> itemIt;
        private final int dimIndex;
        
        public ExpandIterator(int dimIndex, Iterator<Map.Entry<Key,X>> iterator) {
            this.iterator = iterator;
            this.dimIndex = dimIndex;
            // Positions on the first bucket that has items before the first hasNext/next call.
            advance();
        }
        
        /**
         * After this returns, itemIt either has a next row or is null, meaning the source is
         * exhausted. Buckets whose summary has no items are skipped.
         */
        private void advance() {
            if(itemIt!=null && itemIt.hasNext()) {
                return; //most of the time
            }
            do {
                nextItemIt();
            } while(itemIt!=null && !itemIt.hasNext());
        }
        
        private void nextItemIt() {
            if(iterator.hasNext()) { //one bucket
                Map.Entry<Key, X> keyToTopList = iterator.next();
                Collection<TopSummary.Counter<C>> items = keyToTopList.getValue().query().items;
                List<ResultsRow> rowList = new ArrayList<ResultsRow>();
                Key key = keyToTopList.getKey();
                for(TopSummary.Counter<C> counter:items) {
                    // Each row gets its own copy of the bucket key, so setting the item in one row
                    // does not change the others.
                    Key keyCopy = key.copy();
                    C c = counter.getItem();
                    keyCopy.setComp(dimIndex, c);
                    rowList.add(new ResultsRow(keyCopy, counter.getCount()));
                }
                itemIt = rowList.iterator();
            } else {
                itemIt = null;
            }
        }
        
        @Override
        public boolean hasNext() {
            boolean hasNex =  iterator.hasNext() || (itemIt!=null && itemIt.hasNext());
            if (isTrace) {
                logger.trace("it.hasNext() == " + iterator.hasNext() + 
                    ", itemIt.next == " +(itemIt!=null && itemIt.hasNext()) + " --> hasNext = " + hasNex);
            }
            return hasNex;
        }
        
        @Override
        public void remove() {
            //do nothing
        }
        
        @Override
        public ResultsRow next() {
            ResultsRow nextItem = itemIt.next();
            // Pre-fetches so the next bucket is ready before this row is handed out.
            advance();
            return nextItem;            
        }
        
        @Override
        public String toString() {
            return "TopKExpand("+iterator+")";
        }
    }
    
    /**
     * @return a single row with a zero count and room for the expanded dimension
     */
    @Override
    public Iterator<ResultsRow> emptyRow(int expandedGroups) {
        // One extra key slot for the expanded item dimension. For example, 2 query groups give a
        // key of 3 components with a count of 0.
        ResultsRow emptyRow = new ResultsRow(new Key(expandedGroups+1), 0L);
        return IteratorUtils.singletonIterator(emptyRow);
    }
}
