package com.brivavel.analytics.model;

import com.brivavel.analytics.compute.Aggregate;
import com.brivavel.analytics.compute.AggregateFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * One base aggregate with the query patterns it is stored for. Ordered by table, then select
 * AQL, then patterns.
 */
@SuppressWarnings("rawtypes")
public class AggregateTemplate extends AbstractTemplate<AggregateTemplate, Aggregate> implements Comparable<AggregateTemplate> {

	public AggregateTemplate(String tableName, DataDef types, Collection<QueryPattern> patterns, Aggregate select) {
		super(tableName, types, patterns, select);
	}

	/** The same table and patterns with another select. */
	public AggregateTemplate(AggregateTemplate source, Aggregate newSelect) {
		this(source.tableName, source.types, source.patterns, newSelect);
	}

	@Override
	protected AggregateTemplate makeNewTemplate(DataDef types, Collection<QueryPattern> patterns, Aggregate select) {
		return new AggregateTemplate(tableName, types, patterns, select);
	}

	/** Sets, in every pattern, the group flag on the select's own column to state. */
	public AggregateTemplate forceSelect(boolean state) {
		int columnIndex = ((AggregateFactory.AbstractSingleColAggregate) getSelect()).columnIndex();
		return forceGroup(columnIndex, state);
	}

	/** Every pattern both with and without a group on the column. */
	public AggregateTemplate forceOptional(int columnIndex) {
		List<QueryPattern> newPatterns = new ArrayList<QueryPattern>(forceGroup(columnIndex, true).patterns);
		newPatterns.addAll(forceGroup(columnIndex, false).patterns);
		return makeNewTemplate(types, newPatterns, getSelect());
	}

	@Override
	public int compareTo(AggregateTemplate other) {
		int cmp = tableName.compareTo(other.tableName);
		if (cmp != 0)
			return cmp;
		cmp = getSelect().toAQLString().compareTo(other.getSelect().toAQLString());
		if (cmp != 0)
			return cmp;
		cmp = patterns.size() - other.patterns.size();
		if (cmp != 0)
			return cmp;
		Iterator<QueryPattern> it = other.patterns.iterator();
		for (QueryPattern p : patterns) {
			cmp = p.compareTo(it.next());
			if (cmp != 0)
				return cmp;
		}
		return 0;
	}
}
