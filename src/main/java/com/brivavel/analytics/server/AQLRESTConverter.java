/*
 * Turns REST query parameters into AQL text and parses that text into a select statement.
 * selectStatementFromREST takes the select, limit and having entries out of a copy of the
 * parameters and hands the copy to extractDiff. Each remaining entry becomes a where condition
 * built by aqlWhere, which picks the condition form from the dimension type and uses
 * aqlWhereEquality for equality and IN lists. Group, having and limit clauses follow, then the
 * text is parsed. parseWhereGroup is separate: it splits an old-style where/group string into its
 * two parts.
 */
package com.brivavel.analytics.server;

import com.brivavel.analytics.ParseException;
import com.brivavel.analytics.aql.AQL;
import com.brivavel.analytics.aql.statement.AbstractSelectStatement;
import com.brivavel.analytics.aql.statement.Diffable;
import com.brivavel.analytics.aql.statement.TableSelectStatement;
import com.brivavel.analytics.config.CompatibilityOptions;
import com.brivavel.analytics.model.DataDef;
import com.brivavel.analytics.model.GroupOrder;
import com.brivavel.analytics.model.TableDef;
import com.brivavel.analytics.model.dim.AbstractRangeDim;
import com.brivavel.analytics.model.dim.Dimension;
import com.brivavel.util.Pair;
import com.brivavel.util.ParseUtils;
import com.brivavel.util.Utils;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.StringTokenizer;

import net.minidev.json.JSONValue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AQLRESTConverter
{
    private static Logger logger = LoggerFactory.getLogger(AQLRESTConverter.class);

    /**
     * Builds an AQL select statement from REST query parameters and parses it.
     *
     * @param queryParams .. select, limit, having and diff options; remaining entries are where-conditions by dimension name.
     * @param groups
     * @return the parsed select statement
     */
    public static AbstractSelectStatement selectStatementFromREST(final TableDef table, Map<String, String> queryParams, List<String> groups)
    {
    	// Works on a copy, so removing the reserved keys below leaves the caller's map unchanged.
    	final Map<String, String> params = new HashMap<String, String>(queryParams);
        final StringBuilder builder = new StringBuilder();    	

        final DataDef types = table.types();

        builder.append("select ");
        String select = params.remove("select");

        if (select == null)
        {
            // Without a select parameter, the query selects the table's full select list.
            select = table.allSelectNames();
        }
        builder.append(select);
        builder.append(" from ").append(table.name);

        String limit = params.remove("limit");
        String having = params.remove("having");
        // Runs after select, limit and having are removed and before the where loop sees the rest.
        // The result is only applied once the statement has been parsed.
        final Diffable.DiffCumType diff = Diffable.DiffCumType.extractDiff(params);

        final StringBuilder whereBuilder = new StringBuilder();
        // The copy is a HashMap, so the order of the where conditions is not fixed.
        Iterator<Entry<String, String>> entryIterator = params.entrySet().iterator();
        while (entryIterator.hasNext())
        {
            Entry<String, String> next = entryIterator.next();
            // Null values are skipped. Empty strings are also skipped unless
            // CompatibilityOptions.useRestEmpty is set, so "Width=" normally adds no condition.
            if (next.getValue() != null
                    && !(!CompatibilityOptions.useRestEmpty && "".equals(next.getValue())))
            {
                final String dimName;

                // The first condition opens the clause with " where " and each later one is joined
                // with " and ".
                if (whereBuilder.length() == 0)
                {
                    whereBuilder.append(" where ");
                }
                else
                {
                    whereBuilder.append(" and ");
                }

                dimName = next.getKey();
                whereBuilder.append(AQL.asIdentifierString(dimName)).append(" ");

                // Any key left in the map that names no dimension fails the whole request,
                // including a misspelled reserved key.
                final int dimIndex = types.indexOf(dimName);
                if (dimIndex < 0)
                {
                    throw new IllegalArgumentException("Unrecognized dimension '" + dimName + "'");
                }

                final Dimension dim = types.dims[dimIndex];
                aqlWhere(whereBuilder, dim, next.getValue());
            }
        }

        // commit any working where statement to the builder.
        builder.append(whereBuilder.toString());

        // now the 'group' clause.
        if (groups != null && !groups.isEmpty())
        {
            builder.append(" group ");

            // Each group name goes through GroupOrder.asAQLGroup, and the names are separated by
            // commas.
            Iterator<String> iterator = groups.iterator();
            while (iterator.hasNext())
            {
                String group = iterator.next();

                builder.append(GroupOrder.asAQLGroup(group));
                if (iterator.hasNext())
                {
                    builder.append(", ");
                }
            }
        }

        // the having clause.
        if (having != null)
        {
            // having is appended as given, so its text must already be AQL.
            builder.append(" having " + having);
        }
        
        // the limit clause.
        if (limit != null)
        {
            builder.append(" limit ");

            // A plain limit such as "10" is appended as is. "10,Width" or "10, Width" is split on
            // commas and spaces into a count and a dimension, and the dimension is written as an
            // identifier. Tokens after the second are dropped.
            int comma = limit.indexOf(',');
            if (comma < 0)
            {
                builder.append(limit);
            }
            else
            {
                StringTokenizer tokenizer = new StringTokenizer(limit, ", ");
                String num = tokenizer.nextToken();
                String dim = tokenizer.nextToken();

                limit = num + ", " + AQL.asIdentifierString(dim);

                builder.append(limit);
            }
        }

        final String aql = builder.toString();
        logger.debug("Parse aql '{}'", aql);
        AbstractSelectStatement stmt = null;
        try
        {
            // Any failure here, including from the cast or setter below, is rethrown as
            // ParseException carrying the AQL text.
            stmt = AbstractSelectStatement.parse(aql);
            logger.debug("Parsed aql to {} : {}", stmt.getClass(), stmt);

            // Only table selects take the diff setting. A null diff is still passed to the setter.
            if (stmt instanceof TableSelectStatement)
            {
                TableSelectStatement sstmt = (TableSelectStatement) stmt;
                sstmt.setDiffCumType(diff);
                if (diff != null)
                {
                    logger.debug("Set diff to '{}'", diff);
                }
            }
        }
        catch (Exception exn)
        {
            throw new ParseException("Could not parse select statement '" + aql + "'", exn);
        }

        return stmt;
    }

    /*
    * --------------------------------------------------------------------------------
    * Everything below here is AQL-generation.
    * --------------------------------------------------------------------------------
    */

    /**
     * @param dim .. just used for type-sensitive parsing of the value string.
     * @param value .. a JSON value or a plain string
     */
    private static void aqlWhere(final StringBuilder builder, final Dimension dim, final String value)
    {
        final Object arrObj;

        // Appends the operator and operand that follow the dimension identifier already written by
        // the caller.
        switch (dim.simpleType())
        {
            // TODO: use meta-data where possible
            case BAG:
                builder.append("CONTAINS ");

                // A JSON array becomes CONTAINS a OR b, each element formatted by AQL.asAQLString.
                // Any other value is used whole as a single string.
                arrObj = JSONValue.parse(value);
                if (arrObj != null && arrObj instanceof Collection)
                {
                    final Iterator it = ((Collection) arrObj).iterator();

                    while (it.hasNext())
                    {
                        builder.append(AQL.asAQLString(it.next()));
                        if (it.hasNext())
                        { builder.append(" OR "); }
                    }
                }
                else
                { builder.append(AQL.asAQLString(value)); }

                break;

            case PATH:
                arrObj = JSONValue.parse(value);
                // Anything that does not parse to a collection of two or more elements becomes
                // MATCHES on the raw text. So ["a"], with size 1, matches the literal text ["a"],
                // while ["a","b"] becomes an IN list.
                if (arrObj == null
                        || !(arrObj instanceof Collection)
                        || ((Collection) arrObj).size() <= 1)
                {
                    builder.append("MATCHES ").append(AQL.asAQLString(value));
                    break;
                }
                aqlWhereEquality(builder, value);
                break;
            case LONG:
                // LONG dimensions are cast to AbstractRangeDim. If parseOldSkoolRange rejects the
                // value with IllegalArgumentException, it is treated as an equality or IN value
                // instead.
                try
                {
                    // cater for the case that we pass it an old-skool range
                    builder.append(((AbstractRangeDim) dim).parseOldSkoolRange(value).toAQLRange());
                }
                catch (IllegalArgumentException exn)
                {
                    aqlWhereEquality(builder, value);
                }

                break;

            // These types have no fallback, so a value the range parser rejects propagates to the
            // caller as its exception.
            case TIME:
            case DOUBLE:
                // cater for the case that we pass it an old-skool range
                // TODO: we have two places where this happens.. put this in the store!
                builder.append(((AbstractRangeDim) dim).parseOldSkoolRange(value).toAQLRange());

                break;

            // Plain values become an equality test and JSON arrays become an IN list.
            case ENUM:
            case STRING:
                aqlWhereEquality(builder, value);
                break;

            default:
                // Any other type stops the query build.
                throw new IllegalArgumentException("Unknown dimension type " + dim.simpleType());
        }
    }

    private static void aqlWhereEquality(StringBuilder builder, String value)
    {
        final Object arrObj;

        // TODO: 'IN' format does not handle types list - Naive
        /*
         * e.g. "Width=[10,20]" results in a 'where' of "Width in (10,20)"
         * rather than "Width=10 or Width=20".
         */
        arrObj = JSONValue.parse(value);
        // "[10,20]" becomes IN (10, 20), each element formatted by AQL.asAQLString. A non-array
        // value becomes =value: a parsed number such as 10 is formatted as a number, and anything
        // else is formatted from the raw string.
        if (arrObj != null && arrObj instanceof Collection)
        {
            final Collection coll = (Collection) arrObj;

            builder.append("IN (");
            Iterator iterator = coll.iterator();
            while (iterator.hasNext())
            {
                builder.append(AQL.asAQLString(iterator.next()));
                if (iterator.hasNext())
                {
                    builder.append(", ");
                }
            }

            builder.append(")");
        }
        else
        {
            // not a JSON array: compare against a single value
            if (arrObj instanceof Number)
            { builder.append("=").append(AQL.asAQLString(arrObj)); }
            else
            { builder.append("=").append(AQL.asAQLString(value)); }
        }
    }


    /*
    * --------------------------------------------------------------------------------
    * Utils stuff
    * --------------------------------------------------------------------------------
    */
    /**
     * Parses a where-group String into a pair. Good for being gentle on misplaced where-s and group-s.
     */
    @Deprecated
    public static final Pair<String, String> parseWhereGroup(String oldSkool)
    {
        // Returns null when Utils.strip gives null.
        String s = Utils.strip(oldSkool);
        if (s == null) return null;

        // Keywords are found case-insensitively in an uppercase copy, and the indexes found are
        // then applied to the original text.
        String us = s.toUpperCase();

        String where, group;

        // These are the keyword lengths: WHERE is 5 and GROUP BY is 8. Bare GROUP, also 5, is only
        // tried when GROUP BY is absent.
        int whereLength = 5;
        int groupLength = 8;

        int gIndex = ParseUtils.indexOfIsolated(us, "GROUP BY");
        if (gIndex < 0)
        {
            groupLength = 5;
            gIndex = ParseUtils.indexOfIsolated(us, "GROUP");
        }
        int wIndex = ParseUtils.indexOfIsolated(us, "WHERE");

        // The product is zero only when a keyword sits at index 0, so the string must start with
        // WHERE or GROUP. If both are absent, (-1)*(-1)=1, and if one is missing and the other is
        // not at the start, the product is negative; both cases throw.
        if (wIndex * gIndex != 0)
        {
            throw new ParseException("Neither WHERE nor GROUP clause found at start of string: '" + s + "'");
        }
        if (wIndex < 0)
        {
            where = null;
            // With no WHERE, everything after the group keyword is the group part.
            group = s.substring(gIndex + groupLength);
        }
        else if (gIndex < 0)
        {
            where = s.substring(wIndex + whereLength);
            group = null;
        }
        else if (gIndex > wIndex)
        {
            where = s.substring(Math.min(gIndex, wIndex + whereLength), gIndex);
            group = s.substring(gIndex + groupLength);
        }
        else
        {
            where = s.substring(wIndex + whereLength);
            // Group-first case, the mirror of the one above: group lies between the group keyword
            // and WHERE, and where runs to the end.
            group = s.substring(Math.min(wIndex, gIndex + groupLength), wIndex);
        }

        where = Utils.strip(where, " \t\n\r'\"()[]");
        // Both parts are handed to Utils.strip with whitespace, quotes and brackets as the
        // characters to strip.
        group = Utils.strip(group, " \t\n\r'\"()[]");

        return new Pair<String, String>(where, group);
    }

}
