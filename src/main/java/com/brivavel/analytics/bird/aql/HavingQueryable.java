package com.brivavel.analytics.bird.aql;

import com.brivavel.analytics.Queryable;
import com.brivavel.analytics.ResultsRow;
import com.brivavel.analytics.ResultsSet;
import com.brivavel.analytics.SimpleQuery;
import com.brivavel.analytics.aql.statement.AbstractHavingCondition;
import com.brivavel.analytics.aql.statement.Group;
import com.brivavel.analytics.aql.statement.SelectExpression;
import com.brivavel.analytics.server.LatencyTracker;
import com.google.common.base.Predicate;
import com.google.common.collect.Iterators;

import java.io.IOException;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Process a "having" clause.  This is run after the underlying query, to get
 * rid of unwanted results.  (Strictly speaking, its run after the aggregation -
 * if it is run _during_ aggregation, it is just a performance issue.
 * But the output is the same.)
 *
 * Eventually should be able to push this to the DB somehow.
 *
 */
public class HavingQueryable extends AbstractQueryableAdapter {

    private static Logger logger = LoggerFactory.getLogger(HavingQueryable.class);

    protected final AbstractHavingCondition having;

    public HavingQueryable(Queryable underlying, AbstractHavingCondition having) {
        super(HavingQueryable.class.getSimpleName(), underlying);
        this.having = having;
    }


    @Override
    public ResultsSet query(SimpleQuery query) throws IOException {
        ResultsSet results = underlying.query(query);

        // With no having clause the results pass through untouched, and no latency state is
        // pushed.
        if (having == null) return results;
        logger.debug("post-process {} {}", type, having);
        LatencyTracker.current().pushState("%s.query(%s)", type, having);

        // Filtering drops rows but not columns, so the underlying headers still describe the
        // output.
        List<ResultsRow> headers = results.getHeaders();

        List<SelectExpression> selects = query.getSelects();
        Collection<Group> groups = query.getGroups();

        Predicate<ResultsRow> predicate = makePredicate(having, groups, selects);

        // Iterators.filter is lazy: the predicate runs as the caller iterates. The state popped
        // below therefore covers only building the filter, not the filtering itself.
        Iterator<ResultsRow> filteredResults = Iterators.filter(results, predicate);
        ResultsSet filteredResultsWithHeader = new ResultsSet(headers, filteredResults);

        LatencyTracker.current().popState();
        return filteredResultsWithHeader;
    }



    /**
     * The predicate resolves names through the query's group order and selects, so these must
     * match the column layout of the underlying results.
     */
    protected Predicate<ResultsRow> makePredicate(AbstractHavingCondition havingCondition, Collection<Group> groupOrder, List<SelectExpression> selects) {
        return havingCondition.makePredicate(groupOrder, selects);
    }

}
