/*
 * Answers a join by running each sub-query of a JoinStatement, matching the sub-result rows on
 * their leading join-column key components, and evaluating the join's select expressions over each
 * matched set. Table sub-queries go through DataResource and nested joins through
 * PostQueryableFactory; both first have their grouping or join columns rewritten so the join
 * columns lead, and this rewrite changes the sub-statements in place. The constructor precomputes
 * a name-to-position map and one empty row per sub-query, and combineEval uses them to fill absent
 * sides before evaluating selects. Headers follow the same path as rows: names and types rows are
 * combined per sub-query, their keys flattened, and value types inferred from aliases or
 * expressions.
 */
package com.brivavel.analytics.bird.aql;

import com.brivavel.analytics.Queryable;
import com.brivavel.analytics.ResultsRow;
import com.brivavel.analytics.ResultsSet;
import com.brivavel.analytics.SimpleQuery;
import com.brivavel.analytics.aql.AQL;
import com.brivavel.analytics.aql.statement.AbstractSelectStatement;
import com.brivavel.analytics.aql.statement.Group;
import com.brivavel.analytics.aql.statement.JoinStatement;
import com.brivavel.analytics.aql.statement.SelectExpression;
import com.brivavel.analytics.aql.statement.SubQuery;
import com.brivavel.analytics.aql.statement.TableSelectStatement;
import com.brivavel.analytics.config.Parameters;
import com.brivavel.analytics.model.Component;
import com.brivavel.analytics.model.Key;
import com.brivavel.analytics.server.DataResource;
import com.brivavel.analytics.server.LatencyTracker;
import com.brivavel.analytics.server.SchemaManager;
import com.brivavel.util.FunctionUtils;
import com.brivavel.util.IteratorUtils;
import com.brivavel.util.Pair;
import com.brivavel.util.Utils;
import com.google.common.base.Function;
import com.google.common.collect.Iterators;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.apache.shiro.authz.AuthorizationException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Processes joins using Cassandra as the underlying table.
 *
 */
public class JoinQueryable implements Queryable {

    private static Logger logger = LoggerFactory.getLogger(JoinQueryable.class);

    protected final SchemaManager schemaManager;
    protected final DataResource dataResource;

    protected final JoinStatement joinStmt;

    /**
     * Number of join columns shared by all sub-queries.
     * This is the arity of any successful join.
     */
    protected final int prefixLength;

    /**
     * Map from raw select/group values to their results-position.
     */
    protected final Map<String, ResultIndex> nameMap;

    /**
     * If a sub-query has an empty result (e.g. a full-outer join, or left/right join
     * with an empty left/right hand side), then we need to supply an empty row.
     * This list holds the row to provide, indexed by sub-query.
     */
    protected final List<ResultsRow> emptySubRows;
    /**
     * Key and value halves of emptySubRows, kept apart so combineEval can patch a null key or
     * value at sub-query position i independently.
     */
    protected final List<Key> emptyKeys;
    protected final List<Comparable<?>[]> emptyValues;

    /**
     * Size of every per-sub-query list in this class (emptySubRows, emptyKeys, emptyValues, and
     * each matched row list).
     */
    protected final int nQueries;

    /**
     * Turns one (keys, values) pair, one entry per sub-query, into an output row; it writes the
     * empty substitutes into the lists it is given, so callers must pass lists that may be
     * modified.
     */
    protected final Function<Entry<List<Key>, List<Comparable<?>[]>>, ResultsRow> combineEval;

    protected final List<SelectExpression> selects;

    /**
     * Building emptySubRows calls the same statement rewrite as doSubQueries, so each
     * sub-statement has already been rewritten once before query runs.
     */
    public JoinQueryable(SchemaManager schemaManager, JoinStatement joinStmt) throws IOException {
        this.schemaManager = schemaManager;
        this.dataResource = new DataResource(schemaManager);
        this.joinStmt = joinStmt;

        logger.debug("make join bird for \"{}\"", joinStmt);
        this.nQueries = joinStmt.subQueries.size();
        selects = joinStmt.getSelects();

        // Prefix = join columns shared across all sub-queries
        this.prefixLength = joinStmt.getJoinColumns().size();

        // Must be filled before any row is evaluated, since each select expression resolves names
        // through it to a (sub-query, column) position.
        this.nameMap = getNameMap(joinStmt);

        this.emptySubRows = makeEmptySubRows(joinStmt);

        this.emptyKeys = new ArrayList<Key>(nQueries);
        this.emptyValues = new ArrayList<Comparable<?>[]>(nQueries);
        // Splits each empty row once, up front, so filling a missing side later is a list lookup
        // rather than a new sub-query.
        for (int i = 0; i < nQueries; i++) {
            ResultsRow emptyRow = emptySubRows.get(i);
            emptyKeys.add(emptyRow.getKey());
            emptyValues.add(emptyRow.getValue());
        }

        combineEval = new FunctionUtils.NamedFunction<Entry<List<Key>, List<Comparable<?>[]>>, ResultsRow>("combine-eval") {

            @Override
            public ResultsRow apply(Entry<List<Key>, List<Comparable<?>[]>> entry) {
                List<Key> keys = entry.getKey();
                List<Comparable<?>[]> values = entry.getValue();
                // A null at position i means sub-query i contributed no row to this match, as
                // happens in outer joins; substituting its empty key and value keeps every
                // position aligned with the ResultIndex entries in nameMap.
                for (int i = 0; i < values.size(); i++) {
                    if (values.get(i) == null) values.set(i, emptyValues.get(i));
                    if (keys.get(i) == null) keys.set(i, emptyKeys.get(i));
                }

                // Keys are merged after the nulls are replaced, so flattenKeys only sees null
                // components coming from the empty keys.
                Key flatKey = flattenKeys(keys);
                // Lists.transform gives a view, so each select is evaluated when its element is
                // read, against the values list captured from this entry.
                List<Comparable<?>> selectEvals = Lists.transform(joinStmt.getSelects(),
                        new FunctionUtils.NamedFunction<SelectExpression, Comparable<?>>("eval") {
                    @Override
                    public Comparable<?> apply(SelectExpression expr) {
                        // The expression looks up the names it references in nameMap and reads the
                        // matching column from the per-sub-query value arrays.
                        return expr.select.evaluate(nameMap, values);
                    }
                });
                return new ResultsRow(flatKey, selectEvals);
            }
        };
    }

    /**
     * For each sub-query, construct an "empty" row (one that is compatible with the result of the query).
     */
    private List<ResultsRow> makeEmptySubRows(JoinStatement join) throws IOException {
        // Applies the same statement rewrite as doSubQueries so that each empty row has the shape
        // of the rows the real sub-query will return.
        int nqueries = join.subQueries.size();
        List<ResultsRow> emptyRows = Lists.newArrayListWithCapacity(nqueries);
        for (int i = 0; i < nqueries; ++i) {
            AbstractSelectStatement select = join.subQueries.get(i).select;
            // The join columns go first in a LinkedHashSet so they lead the grouping and
            // duplicates collapse; e.g. join columns [a] with sub-query groups [b, a] gives [a,
            // b].
            Collection<Group> group = new LinkedHashSet<Group>(join.getJoinColumns());
            ResultsRow emptyRow;
            if (select instanceof TableSelectStatement) {
                TableSelectStatement subquery = (TableSelectStatement)select;
                if (subquery.getGroups() != null)
                    group.addAll(subquery.getGroups());
                // This changes the sub-statement held by the join, so later calls see the
                // already-extended groups; the set keeps a repeat run from adding duplicates.
                subquery.setGroups(group);
                emptyRow = dataResource.emptyRow(subquery);
            } else if (select instanceof JoinStatement) {
                JoinStatement subquery = (JoinStatement)select;
                // A nested join keeps only its own join columns that are not outer join columns;
                // e.g. outer [a] and inner [a, b] sets the inner join columns to [b].
                LinkedHashSet<Group> subJoin = new LinkedHashSet<Group>(subquery.getJoinColumns());
                subJoin.removeAll(group);
                group.addAll(subJoin);
                subquery.setJoinColumns(subJoin);
                Queryable aqlBird = PostQueryableFactory.make(subquery, schemaManager);
                emptyRow = aqlBird.emptyRow(subquery);
            } else {
                // Only table selects and joins can be sub-queries; anything else fails here, which
                // also makes the constructor fail.
                throw new UnsupportedOperationException("Don't know how to do a join on a " + select.getClass().getSimpleName());
            }
            emptyRows.add(emptyRow);
        }
        return emptyRows;
    }

    /**
     * Data and headers go through the same steps: run, reorder, combine per sub-query, then build
     * the output from the joined key prefix.
     */
    @Override
    public ResultsSet query(SimpleQuery query) throws IOException {
        List<ResultsSet> subResults = doSubQueries(joinStmt);
        // Puts the join columns at the front of each sub-result key, which the prefix comparator
        // and flattenKeys rely on.
        List<ResultsSet> reorderedSubResults = reorderSubResults(subResults, joinStmt.getJoinColumns());

        List<List<ResultsRow>> reorderedSubHeaders =
                Lists.transform(reorderedSubResults, new Function<ResultsSet, List<ResultsRow>>() {
                    @Override
                    public List<ResultsRow> apply(ResultsSet arg0) {
                        return arg0.getHeaders();
                    }
                });
        // Regroups the headers so list 0 holds every sub-query's names row and list 1 every types
        // row.
        List<List<ResultsRow>> joinedHeaders = joinSubHeaders(reorderedSubHeaders);
        List<Entry<List<Key>, List<Comparable<?>[]>>> combinedHeaders = combineSubHeaders(joinedHeaders);
        List<ResultsRow> headers = makeHeaders(joinStmt, prefixLength, combinedHeaders);
        Comparator<ResultsRow> prefixComparator = makePrefixComparator(prefixLength);
        // Each step of this iterator yields one row slot per sub-query, matched on the key prefix;
        // an empty slot reaches makeCombiner and combineEval as null.
        Iterator<List<ResultsRow>> joinedResults = IteratorUtils.join(joinStmt.joinType, reorderedSubResults, prefixComparator);
        Iterator<Entry<List<Key>, List<Comparable<?>[]>>> combinedResults = combineSubResults(joinedResults);

        // Only the building of the lazy transform is tracked here, not the evaluation of rows as
        // they are read.
        LatencyTracker.current().pushState("Selecting rows over the results of a join");
        Iterator<ResultsRow> results = evaluateSelects(joinStmt, prefixLength, nameMap, combinedResults);
        LatencyTracker.current().popState();

        return new ResultsSet(headers, results);
    }

    /**
     * Reorder sub-results so that their keys match up properly
     * @param subResults
     * @param joinColumns
     * @return
     */
    protected List<ResultsSet> reorderSubResults(List<ResultsSet> subResults, Collection<? extends Group> joinColumns) {
        // A sub-result is reordered when any join column, looked up by name in its names header,
        // is out of position or lies in the value part. E.g. join columns [a, b] with key [b, a,
        // c] give positions {1, 0}; since 1 is not 0, it is reordered. With key [a, b, c] it is
        // kept as is.
        List<ResultsSet> resultList = new ArrayList<ResultsSet>();
        for (ResultsSet subres : subResults) {
            // These asserts run only when assertions are enabled; otherwise a missing header or
            // column surfaces later as an index error.
            assert(subres.getHeaders().size() >= 1);
            Set<Integer> fullIndexes = new LinkedHashSet<Integer>();
            int referenceIndex = 0;
            boolean reorderNeeded = false;
            for (Group g : joinColumns) {
                ResultsRow header = subres.getHeaders().get(0);
                int fullIndex = header.findByString(g.toString());
                assert(fullIndex>=0);
                fullIndexes.add(fullIndex);
                reorderNeeded = reorderNeeded || (fullIndex != referenceIndex) || (fullIndex >= header.getKey().size());
                referenceIndex++;
            }
            // Positions are passed in join-column order; the LinkedHashSet would drop a repeated
            // position if two join columns matched the same column.
            if (reorderNeeded) {
                resultList.add(ResultsSet.reorder(subres, fullIndexes));
            } else resultList.add(subres);
        }
        return resultList;
    }

    /**
     * Get a mapping from user-visible names to query positions.
     * @param join
     * @return
     */
    protected Map<String, ResultIndex> getNameMap(JoinStatement join) {
        // Sub-queries and their selects are walked from last to first, so on a name clash the
        // earlier (left-hand) entry is written last and wins; e.g. if sub-queries 0 and 1 both
        // select count, the name maps to sub-query 0's position.
        Map<String, ResultIndex> nameMap = new HashMap<String, ResultIndex>();
        for (int i = join.subQueries.size()-1; i>=0; --i) {
            SubQuery subquery = join.subQueries.get(i);
            AbstractSelectStatement stmt = subquery.select;
            String tableAlias = subquery.alias;	//: TODO: This needs looking at!
            List<SelectExpression> selects = stmt.getSelects();
            //Loop in the reverse direction, to give higher weight to the LHS.
            for (int j = selects.size() - 1; j >= 0; j--) {
                SelectExpression sexpr = selects.get(j);
                String select = sexpr.select.toAQLString();
                String columnAlias = sexpr.alias;
                ResultIndex index = new ResultIndex(i, j);
                // The bare AQL text is registered only in raw form, while the alias and
                // table-qualified names also get their identifier form through addName.
                nameMap.put(select, index);
                if (columnAlias != null) addName(nameMap, columnAlias, index);
                if (tableAlias != null) addName(nameMap, tableAlias + "." + select, index);
                if (columnAlias != null && tableAlias != null) addName(nameMap, tableAlias + "." + columnAlias, index);
            }
        }
        return nameMap;
    }

    /**
     * Registers both the raw name and its AQL identifier form, so either spelling resolves to the
     * same position.
     */
    private void addName(Map<String, ResultIndex> map, String rawName, ResultIndex index) {
        map.put(rawName, index);
        map.put(AQL.asIdentifierString(rawName), index);
    }

    /**
     *
     * @param subHeaders
     * @return a pair of flattened headers - one with the names of things, and one with the types of things.
     */
    protected List<List<ResultsRow>> joinSubHeaders(List<List<ResultsRow>> subHeaders) {
        // Each sub-header list is expected to hold at least two rows, a names row at index 0 and a
        // types row at index 1; one with fewer throws here.
        List<List<ResultsRow>> joinedHeaders = new ArrayList<List<ResultsRow>>(2);
        joinedHeaders.add(new ArrayList<ResultsRow>());
        joinedHeaders.add(new ArrayList<ResultsRow>());
        for (List<ResultsRow> subHeader : subHeaders) {
            joinedHeaders.get(0).add(subHeader.get(0));
            joinedHeaders.get(1).add(subHeader.get(1));
        }
        return joinedHeaders;
    }


    /**
     * Do queries for the RHS and LHS of the join.
     * @param join
     * @return
     * @throws IOException
     */
    protected List<ResultsSet> doSubQueries(JoinStatement join) throws IOException {
        // Results come back in sub-query order, which is the order every later per-sub-query list,
        // ResultIndex and key-flattening step relies on.
        int nqueries = join.subQueries.size();
        List<ResultsSet> results = Lists.newArrayListWithCapacity(nqueries);
        for (int i = 0; i < nqueries; ++i) {
            AbstractSelectStatement select = join.subQueries.get(i).select;
            Collection<Group> group = new LinkedHashSet<Group>(join.getJoinColumns());
            ResultsSet resultsSet;
            if (select instanceof TableSelectStatement) {
                TableSelectStatement subquery = (TableSelectStatement)select;
                if (subquery.getGroups() != null)
                    group.addAll(subquery.getGroups());
                subquery.setGroups(group);
                LatencyTracker.current().pushState("Running JoinBird sub-query on %s", subquery.tableName);
                try {
                    // The statement passed in has just had its groups extended with the join
                    // columns, so they come back in the key.
                    resultsSet = dataResource.queryNew(subquery, null);
                } catch (AuthorizationException exn) {
                    throw new IOException(exn);
                } finally {
                    // Popped in finally so the latency stack stays balanced even when the
                    // sub-query throws.
                    LatencyTracker.current().popState();
                }
            } else if (select instanceof JoinStatement) {
                JoinStatement subquery = (JoinStatement)select;
                LinkedHashSet<Group> subJoin = new LinkedHashSet<Group>(subquery.getJoinColumns());
                subJoin.removeAll(group);
                group.addAll(subJoin);
                subquery.setJoinColumns(subJoin);
                Queryable aqlBird = PostQueryableFactory.make(subquery, schemaManager);
                LatencyTracker.current().pushState("Running JoinBird sub-join");
                try {
                    resultsSet = aqlBird.query(subquery);
                } finally {
                    LatencyTracker.current().popState();
                }
            } else {
                throw new UnsupportedOperationException("Don't know how to do a join on a " + select.getClass().getSimpleName());
            }
            results.add(resultsSet);
        }
        return results;
    }

    /**
     * Rows are compared only on their first prefixLength key components, so rows differing only in
     * later components count as a match.
     */
    protected Comparator<ResultsRow> makePrefixComparator(final int prefixLength) {
        final Comparator<Key> keyCmp = Key.getCmpPrefix(prefixLength);

        return new Comparator<ResultsRow>() {
            @Override
            public int compare(ResultsRow row1, ResultsRow row2) {
                // A null row stands for an exhausted stream and sorts after any real row; e.g.
                // compare(row, null) is -1 and compare(null, null) is 0.
                if (row1 == null || row2 == null) return row1 == row2 ? 0 : row1 == null ? 1 : -1; // exhausted sorts last
                Key key1 = row1.getKey();
                Key key2 = row2.getKey();
                if (logger.isTraceEnabled()) logger.trace("Comparing {} with {}", key1, key2);
                //Do the comparison based only on this keyprefix
                return keyCmp.compare(key1, key2);
            }
        };
    }

    /**
     * Function to combine streams of sub-results.
     *
     * expecting a stream of objects of the form:
     *
     *  [(key1, value1),
     *   (key2, value2),
     *   (key3, value3), ...]
     *
     *  and convert this into a stream of:
     *
     *  ([key1, key2, key3,...], [value1, value2, value3, ...])
     */
    private <K,V,L extends List<? extends Entry<K,V>>> Iterator<Entry<List<K>, List<V>>> combineSubResults(Iterator<L> results) {
        // Iterators.transform is lazy, so rows are split into keys and values only as the joined
        // stream is read.
        return Iterators.transform(results, makeCombiner());
    }

    /**
     * Function to combine streams of sub-headers and headers.
     *
     * expecting a list of headers of the form:
     *
     *  [(key1a, value1a),
     *   (key2a, value2a),
     *   (key3a, value3a), ...]
     *  or:
     *  [(key1b, value1b),
     *   (key2b, value2b),
     *   (key3b, value3b), ...]
     *
     *  and convert this into:
     *
     *  ([key1, key2, key3,...], [value1, value2, value3, ...])
     */
    private <K,V,L extends List<? extends Entry<K,V>>> List<Entry<List<K>, List<V>>> combineSubHeaders(List<L> headers) {
        // Lists.transform returns a view, so each get on the result runs the combiner again on
        // that header list.
        return Lists.transform(headers, makeCombiner());
    }

    /**
     * Splits a list of entries into parallel key and value lists; a null entry adds null to both,
     * so position i still means sub-query i.
     */
    private <K,V,L extends List<? extends Entry<K,V>>> Function<L, Entry<List<K>, List<V>>> makeCombiner() {
        return new FunctionUtils.NamedFunction<L, Entry<List<K>, List<V>>>("list-of-entries-to-entry-of-lists") {
            @Override
            public Entry<List<K>, List<V>> apply(L subResults) {
                List<K> keys = new ArrayList<K>();
                List<V> values = new ArrayList<V>();
                for(Entry<K,V> subResult: subResults) {
                    if(subResult==null) {
                        keys.add(null);
                        values.add(null);
                    } else {
                        keys.add(subResult.getKey());
                        values.add(subResult.getValue());
                    }
                }
                return new Pair<List<K>, List<V>>(keys, values);
            }
        };
    }

    /**
     *
     * @param join
     * @param prefixLength
     * @param combinedHeaders list of (keys, sub-headers)
     * @return
     *
     * Models a Join as in:
     *
     * - read under each query independently
     * - match up rows by their prefix
     */
    protected List<ResultsRow> makeHeaders(JoinStatement join, int prefixLength,
            List<Entry<List<Key>, List<Comparable<?>[]>>> combinedHeaders)
                    throws IOException {

        // Index 0 holds the combined names rows and index 1 the types rows, in the order
        // joinSubHeaders builds them.
        Entry<List<Key>, List<Comparable<?>[]>> namesHeaders = combinedHeaders.get(0);
        Entry<List<Key>, List<Comparable<?>[]>> typesHeaders = combinedHeaders.get(1);
        List<Key> allKeyNames = namesHeaders.getKey();
        List<Key> allKeyTypes = typesHeaders.getKey();
        List<Comparable<?>[]> allValueNames = namesHeaders.getValue();
        List<Comparable<?>[]> allValueTypes = typesHeaders.getValue();

        // Header keys are flattened exactly like data keys, so each header key component lines up
        // with the matching row key component.
        Key keyNames = flattenKeys(allKeyNames);
        Key keyTypes = flattenKeys(allKeyTypes);
        // Column names are mapped to classes for rawValueType; on a name repeated across
        // sub-queries, the later sub-query's type overwrites the earlier one.
        Map<String, Class<?>> classIndex = makeClassIndex(allValueNames, allValueTypes);

        List<SelectExpression> selects = join.getSelects();
        int numSelects = selects.size();

        Comparable<?>[] valueNames = new Comparable<?>[numSelects];
        Comparable<?>[] valueTypes = new Comparable<?>[numSelects];
        // The value type comes from the alias first. E.g. responseTime lowercases to responsetime
        // and ends in time, giving DURATION; percent_ok gives PERCENTAGE; an alias such as
        // percent(x) contains a parenthesis and falls through to the expression's own type.
        for (int i = 0; i < numSelects; i++) {
            SelectExpression expr = selects.get(i);
            String alias = expr.getAlias();
            valueNames[i] = alias;
            String lowerAlias = alias.toLowerCase(Parameters.locale);
            if(lowerAlias.endsWith("time"))
                valueTypes[i] = "DURATION";
            else if(lowerAlias.startsWith("percent") && !lowerAlias.contains("("))
                valueTypes[i] = "PERCENTAGE";
            else
                valueTypes[i] = expr.rawValueType(classIndex).getSimpleName();
        }

        // Names row first, then types row, the same layout joinSubHeaders expects when this join
        // is itself a sub-query.
        ResultsRow namesRow = new ResultsRow(keyNames, valueNames);
        ResultsRow typesRow = new ResultsRow(keyTypes, valueTypes);
        List<ResultsRow> headers = new ArrayList<ResultsRow>(2);
        headers.add(namesRow);
        headers.add(typesRow);
        return headers;
    }

    public static Map<String, Class<?>> makeClassIndex(
            List<Comparable<?>[]> allNames, List<Comparable<?>[]> allTypes) {
        // Names and types arrays are paired by position within each sub-query, so the types array
        // must be at least as long as the names array.
        Map<String, Class<?>> map = new HashMap<String, Class<?>>();
        for (int j = 0; j < allNames.size(); j++) {
            Comparable<?>[] names = allNames.get(j);
            Comparable<?>[] types = allTypes.get(j);

            for(int i=0;i<names.length;i++) {
                String key = Utils.toString(names[i]);
                // TODO: Ugly hack for timevalues...
                Class<?> clazz = extractClass(Utils.toString(types[i]));
                map.put(key, clazz);
            }
        }
        return map;
    }

    /**
     * Matching ignores case; DURATION and PERCENTAGE, the labels makeHeaders assigns, map back to
     * Long and Double so a nested join's headers still yield numeric classes, and unknown labels
     * give Object.
     */
    public static Class<?> extractClass(String type) {
        if ("Long".equalsIgnoreCase(type))
            return Long.class;
        if ("Double".equalsIgnoreCase(type))
            return Double.class;
        if ("Boolean".equalsIgnoreCase(type))
            return Boolean.class;
        if ("String".equalsIgnoreCase(type))
            return String.class;
        if ("DURATION".equalsIgnoreCase(type))
            return Long.class;
        if ("PERCENTAGE".equalsIgnoreCase(type))
            return Double.class;
        // TODO: QUICK FIX also for PERCENTAGES!
        else
            return Object.class;
    }

    /**
     * Lazy transform; each combined entry becomes an output row through combineEval only when the
     * iterator is advanced.
     */
    protected Iterator<ResultsRow> evaluateSelects(JoinStatement join, int prefixLength, Map<String, ResultIndex> nameMap, Iterator<Entry<List<Key>, List<Comparable<?>[]>>> combinedIterator) {
        return Iterators.transform(combinedIterator, combineEval);
    }

    /**
     * Flatten keys together.  Assumes that the join fields appear on first,
     * but not quite sure what the best approach is on the basis of "*" only.
     * @param keys
     * @return
     */
    protected Key flattenKeys(List<Key> keys) {
        // The first key's prefix is taken as is, then each key's components after the prefix are
        // appended in sub-query order. The first key must have at least prefixLength components.
        List<Component<?,?>> fullKey = new ArrayList<Component<?,?>>();
        List<Component<?,?>> comps = Arrays.asList(keys.get(0).comps());
        fullKey.addAll(comps.subList(0, prefixLength));

        // Check the prefix of the 1st key
        int prefixNumFound = 0;
        boolean prefixFound[] = new boolean[prefixLength];
        for (int i = 0; i < prefixLength; i++) {
            prefixFound[i] = fullKey.get(i)!=null;
            if(prefixFound[i]) prefixNumFound++;
        }
        //Fix empty part of the prefix
        //HACK - get from peers.
        for (Key key : keys) {
            comps = Arrays.asList(key.comps());
            fullKey.addAll(comps.subList(prefixLength, comps.size()));
            // Null prefix slots are filled from the first key that has a value there. E.g. with
            // prefixLength 1 and keys (null, x), (k, y, z), the start is [null], key 0 adds x, key
            // 1 adds y and z and fills slot 0 with k, giving (k, x, y, z).
            if (prefixNumFound < prefixLength) {
                for (int i = 0; i < prefixLength; i++) {
                    if(!prefixFound[i]) {
                        Component<?,?> comp = comps.get(i);
                        if(comp != null) {
                            fullKey.set(i, comp);
                            prefixFound[i] = true;
                            prefixNumFound++;
                        }
                    }
                }
            }
        }
        return new Key(fullKey);
    }

    /**
     * Flatten an array-of-arrays into a single array:
     *
     * [[1,2,3],[4,5],[6,7,8]] -> [1,2,3,4,5,6,7,8]
     *
     * @param allValues
     * @return
     */
    protected Comparable<?>[] flattenArrays(List<Comparable<?>[]> allValues) {
        // Two passes over the list: one to size the output array, one to copy each array after the
        // previous one.
        int totalLength = 0;
        for (Comparable<?>[] values : allValues) {
            totalLength += values.length;
        }
        Comparable<?>[] arr = new Comparable<?>[totalLength];
        int index = 0;
        for (Comparable<?>[] values : allValues) {
            System.arraycopy(values, 0, arr, index, values.length);
            index += values.length;
        }
        return arr;
    }

    @Override
    public ResultsRow emptyRow(SimpleQuery query) {
        // The row is built by evaluating the selects over the precomputed empty keys and values,
        // the same path a fully unmatched join row takes.
        return combineEval.apply(new Pair<List<Key>, List<Comparable<?>[]>>(emptyKeys, emptyValues));
    }

}
