/*
 * Wraps another Queryable and, when a diff/cumulative mode is set, replaces its data rows with an
 * InterRowIterator driven by the InterRowOperator chosen for that mode, while the header rows pass
 * through unchanged. With a null mode the underlying results are returned untouched. The
 * underlying query always runs first, and the latency state pushed afterwards brackets only the
 * operator lookup and header fetch.
 */
package com.brivavel.analytics.bird.aql;

import com.brivavel.analytics.Queryable;
import com.brivavel.analytics.ResultsRow;
import com.brivavel.analytics.ResultsSet;
import com.brivavel.analytics.SimpleQuery;
import com.brivavel.analytics.aql.statement.Diffable;
import com.brivavel.analytics.compute.InterRowIterator;
import com.brivavel.analytics.compute.InterRowOperator;
import com.brivavel.analytics.server.LatencyTracker;

import java.io.IOException;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Intercept queries to process inter-row diffs/cumulative-sums.
 *
 */
public class DiffCumQueryable extends AbstractQueryableAdapter {

    private static Logger logger = LoggerFactory.getLogger(DiffCumQueryable.class);

    protected final Diffable.DiffCumType diffCum;

    public DiffCumQueryable(Queryable underlying, Diffable.DiffCumType diffCum) {
        super(DiffCumQueryable.class.getSimpleName(), underlying);
        this.diffCum = diffCum;
    }

    @Override
    public ResultsSet query(SimpleQuery query) throws IOException {
        ResultsSet results = underlying.query(query);
        // A null mode means no inter-row processing; returning here also means no latency state is
        // pushed, so there is nothing to pop.
        if (diffCum == null) return results;
        logger.info("processing with {}", diffCum);
        LatencyTracker.current().pushState("%s.query(%s)", type, diffCum);

        InterRowOperator operator = getInterRowOperator(diffCum);
        //Carry over any headers we have!
        List<ResultsRow> headers = results.getHeaders();
        // Popped before the iterator is built and returned, so the tracked span never covers
        // reading the data rows.
        LatencyTracker.current().popState();

        // Only the data rows go through the operator; the headers taken from the underlying set
        // are kept as they were.
        return new ResultsSet(headers, new InterRowIterator(operator, results));
    }

    /**
     * Lookup method from DiffCumType to InterRowOperator
     * @param diffCum
     * @return
     */
    public static InterRowOperator getInterRowOperator(Diffable.DiffCumType diffCum) {
        // DIFF maps to difference and CUM to cumulative; any other constant falls out of the
        // switch to the throw, and a null argument fails at the switch itself.
        switch(diffCum) {
        case DIFF:
            return InterRowOperator.difference;
        case CUM:
            return InterRowOperator.cumulative;
        }
        throw new IllegalArgumentException("Unknown diff-cum type " + diffCum);
    }

}
