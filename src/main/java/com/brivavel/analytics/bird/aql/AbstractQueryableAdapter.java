package com.brivavel.analytics.bird.aql;

import com.brivavel.analytics.Queryable;
import com.brivavel.analytics.ResultsRow;
import com.brivavel.analytics.SimpleQuery;

import java.io.IOException;

/**
 * Base for processing top-level queries.
 *
 */
public abstract class AbstractQueryableAdapter implements Queryable {

    /**
     * Label for this stage in latency tracking output; subclasses pass their own simple class
     * name.
     */
    protected final String type;
    protected final Queryable underlying;

    /**
     * Create an adapter.
     * @param type a {@link String} describing the type of this part of the query processing tree.  Used for
     * latency tracking output.
     *
     * @param underlying the queryable this adapter delegates to
     */
    public AbstractQueryableAdapter(String type, Queryable underlying) {
        super();
        this.type = type;
        this.underlying = underlying;
    }

    /**
     * Just delegate; override if this part of the query processing performs slicing.
     *
     * {@inheritDoc}
     *
     * @return results compatible with the input query
     */
    @Override
    public ResultsRow emptyRow(SimpleQuery query) throws IOException {
        // By default this stage keeps the underlying row shape, so the underlying empty row still
        // fits. Override only if this stage changes the columns.
        return underlying.emptyRow(query);
    }
}
