package com.brivavel.analytics.bird.aql;

import com.brivavel.analytics.Queryable;
import com.brivavel.analytics.ResultsRow;
import com.brivavel.analytics.ResultsSet;
import com.brivavel.analytics.SimpleQuery;
import com.brivavel.analytics.aql.statement.AbstractHavingCondition;
import com.brivavel.analytics.aql.statement.Diffable;
import com.brivavel.analytics.aql.statement.Group;
import com.brivavel.analytics.aql.statement.JoinStatement;
import com.brivavel.analytics.aql.statement.Limit;
import com.brivavel.analytics.aql.statement.Order;
import com.brivavel.analytics.aql.statement.PolymorphicValue;
import com.brivavel.analytics.model.GroupOrder;
import com.brivavel.analytics.server.LatencyTracker;
import com.brivavel.analytics.server.SchemaManager;
import com.google.common.base.Predicate;
import com.google.common.collect.Iterators;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Puts the processing that follows a query around it: inter-row diffs, HAVING, ORDER BY and
 * LIMIT, in that order.
 */
public class PostQueryableFactory {

    /** A join with its own post-processing. */
    public static Queryable make(JoinStatement join, SchemaManager schemaManager) throws IOException {
        return wrap(new JoinQueryable(schemaManager, join), join.getDiffCumType(), join.getHaving(), join.getOrder(), join.getLimit());
    }

    public static Queryable wrap(Queryable q, Diffable.DiffCumType diffCum, AbstractHavingCondition having, List<Order> order, Limit limit) {
        if (diffCum != null)
            q = new DiffCumQueryable(q, diffCum);
        if (having != null)
            q = new HavingQueryable(q, having);
        if (order != null && !order.isEmpty())
            q = new OrderQueryable(q, order);
        if (limit != null)
            q = new LimitQueryable(q, limit);
        return q;
    }

    /**
     * The value of a select or group column of a row, found by name.
     */
    private static abstract class Column {
        abstract Comparable<?> of(ResultsRow row);

        static Column find(String name, int selectIndex, Collection<Group> groups) {
            if (selectIndex >= 0) {
                final int index = selectIndex;
                return new Column() {
                    @Override
                    Comparable<?> of(ResultsRow row) {
                        return row.getValue(index);
                    }
                };
            }
            final int index = GroupOrder.indexOf(groups, name);
            if (index < 0)
                throw new IllegalArgumentException("Unknown group or expression '" + name + "'");
            // group columns come first in the full row
            return new Column() {
                @Override
                Comparable<?> of(ResultsRow row) {
                    return row.getByFullIndex(index);
                }
            };
        }
    }

    /**
     * Sorts the whole result by the ORDER BY columns; nulls come last in either direction.
     */
    static class OrderQueryable extends AbstractQueryableAdapter {
        private final List<Order> order;

        OrderQueryable(Queryable underlying, List<Order> order) {
            super(OrderQueryable.class.getSimpleName(), underlying);
            this.order = order;
        }

        @Override
        public ResultsSet query(SimpleQuery query) throws IOException {
            ResultsSet results = underlying.query(query);
            final Column[] columns = new Column[order.size()];
            final boolean[] descending = new boolean[order.size()];
            for (int i = 0; i < columns.length; i++) {
                Order o = order.get(i);
                columns[i] = Column.find(o.orderSelect.toString(), o.orderSelect.indexOfColumn(query.getSelects()), query.getGroups());
                descending[i] = o.direction == Order.Direction.DESCENDING;
            }
            LatencyTracker.current().pushState("%s.query(%s)", type, order);
            List<ResultsRow> rows = Lists.newArrayList(results);
            Collections.sort(rows, new Comparator<ResultsRow>() {
                @Override
                public int compare(ResultsRow r1, ResultsRow r2) {
                    for (int i = 0; i < columns.length; i++) {
                        Comparable<?> v1 = columns[i].of(r1), v2 = columns[i].of(r2);
                        int cmp = PolymorphicValue.compare(v1, v2);
                        if (cmp != 0)
                            return descending[i] && v1 != null && v2 != null ? -cmp : cmp;
                    }
                    return 0;
                }
            });
            LatencyTracker.current().popState();
            return new ResultsSet(results.getHeaders(), rows.iterator());
        }
    }

    /**
     * Keeps the first rows: at most limitSize of them, or with a limit column, at most limitSize
     * for each value of that column.
     */
    static class LimitQueryable extends AbstractQueryableAdapter {
        private final Limit limit;

        LimitQueryable(Queryable underlying, Limit limit) {
            super(LimitQueryable.class.getSimpleName(), underlying);
            this.limit = limit;
        }

        @Override
        public ResultsSet query(SimpleQuery query) throws IOException {
            ResultsSet results = underlying.query(query);
            if (limit.limitColumn == null)
                return new ResultsSet(results.getHeaders(), Iterators.limit(results, limit.limitSize));
            final Column column = Column.find(limit.limitColumn, -1, query.getGroups());
            final Map<Object, Integer> counts = new HashMap<Object, Integer>();
            return new ResultsSet(results.getHeaders(), Iterators.filter(results, new Predicate<ResultsRow>() {
                @Override
                public boolean apply(ResultsRow row) {
                    Object value = column.of(row);
                    Integer count = counts.get(value);
                    count = count == null ? 1 : count + 1;
                    counts.put(value, count);
                    return count <= limit.limitSize;
                }
            }));
        }
    }
}
