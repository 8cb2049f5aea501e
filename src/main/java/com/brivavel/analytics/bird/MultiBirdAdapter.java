/*
 * Wraps an existing MultiQueryBird and forwards ingest, query, maintenance, stats and lookup calls
 * to it. The superclass is built from the wrapped bird's table definition and single-query birds,
 * with either its composite selects or a caller-supplied set. Subclasses can override a few calls
 * while the rest reach the wrapped bird. setBoolCrunch is the only call applied to both this
 * object and the wrapped one.
 */
package com.brivavel.analytics.bird;

import com.brivavel.analytics.ResultsRow;
import com.brivavel.analytics.SimpleQuery;
import com.brivavel.analytics.aql.statement.AbstractBooleanCondition;
import com.brivavel.analytics.aql.statement.Group;
import com.brivavel.analytics.aql.statement.SelectExpression;
import com.brivavel.analytics.compute.AbstractCompositeSelect;
import com.brivavel.analytics.model.GroupOrder;
import com.brivavel.analytics.model.Key;
import com.brivavel.analytics.model.LongType;
import com.brivavel.analytics.model.RowColModelSet;
import com.brivavel.analytics.model.dim.TimeDim;
import com.brivavel.analytics.storage.PurgeResults;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.minidev.json.JSONObject;

/**
 * MultiBird which delegates all function calls to an underlying MultiBird.
 */
public class MultiBirdAdapter extends MultiQueryBird {
    
    /**
     * Target of every overridden call; it owns the real storage and query work.
     */
    protected final MultiQueryBird underlying; 

    /**
     * Shares the wrapped bird's table definition and single-query birds but gives the superclass
     * compSelects in place of the wrapped bird's own selects. Any inherited method that is not
     * overridden here works from those selects.
     */
    public MultiBirdAdapter(MultiQueryBird bird, AbstractCompositeSelect[] compSelects) {
        super(bird.tableDef, compSelects, bird.birds);
        this.underlying = bird;
    }

    /**
     * Keeps the wrapped bird's own composite selects, so the superclass state mirrors the wrapped
     * bird.
     */
    public MultiBirdAdapter(MultiQueryBird bird) {
        super(bird.tableDef, bird.compSelects, bird.birds);
        this.underlying = bird;
    }

    /**
     * The crunch is stored on both objects, so inherited code running on this adapter and queries
     * forwarded to the wrapped bird see the same setting.
     */
    @Override public void setBoolCrunch(BoolCrunch crunch) {
        super.setBoolCrunch(crunch);
        underlying.setBoolCrunch(crunch);
    }
    
    @Override public String getName() {
        return underlying.getName();
    }

    @Override public void drop() throws IOException {
        underlying.drop();
    }

    @Override public void truncate() throws IOException {
        underlying.truncate();        
    }

    @Override public void event(Object[] values) throws IOException {
        underlying.event(values);        
    }

    @Override public void event(Key values) throws IOException {
        underlying.event(values);        
    }

    @Override public void event(Map<String, Object> datum) throws IOException {
        underlying.event(datum);
    }

    @Override
    public List<Group> addCompulsoryGroups(List<SelectExpression> selects, List<Group> group) {
        return underlying.addCompulsoryGroups(selects, group);
    }

    @Override
    public AbstractSingleQueryBird<?, ?>[] getSingleQueryBirds(String[] baseAggregateNames) {
        return underlying.getSingleQueryBirds(baseAggregateNames);
    }

    @Override
    public Iterator<ResultsRow> queryInternal(List<SelectExpression> selects,
                                              AbstractBooleanCondition[] whereStrings,
                                              GroupOrder groupOrder) throws IOException {
        // Queries run entirely inside the wrapped bird with the selects, conditions and grouping
        // passed in.
        return underlying.queryInternal(selects, whereStrings, groupOrder);
    }

    @Override
    public JSONObject getStats() {
        return underlying.getStats();
    }

    @Override
    public void flush() throws IOException {
        underlying.flush();
    }

    @Override
    public RowColModelSet rowColModels() {
        return underlying.rowColModels();
    }

    @Override
    public PurgeResults purge() throws IOException {
        return underlying.purge();
    }

    @Override
    public PurgeResults purgeOld(TimeDim dim, String bucketId, LongType maxTime) throws IOException {
        return underlying.purgeOld(dim, bucketId, maxTime);    
    }

    @Override
    public String toString() {
        // Adapters nest visibly: wrapping an adapter around bird X prints Adapter(Adapter(X)).
        return "Adapter("+underlying.toString()+")";
    }

    @Override
    protected AbstractCompositeSelect<?> getSelectByName(String selectName) {
        // Select names are resolved by the wrapped bird, not from the compSelects given to the
        // first constructor.
        return underlying.getSelectByName(selectName);
    }

    @Override
    public ResultsRow emptyRow( SimpleQuery aggregate ) throws IOException {
        return underlying.emptyRow(aggregate);
    }



}
