/*
 * Represents one post-processing stage that runs after a query and prints it as AQL starting with
 * "| ". It holds selects, WHERE, GROUP BY, HAVING, ORDER BY, LIMIT and a diff/cumulative mode.
 * parse builds an instance from text by running the generated parser and then walking the tree
 * with AqlJava. getSelects and getGroups turn a null list into an empty immutable one on first
 * read. cube and getWhereForDimension build cached views on first call and never rebuild them, so
 * setters called later are not reflected there.
 */
package com.brivavel.analytics.aql.statement;

import com.brivavel.analytics.ConstrainedSimpleQuery;
import com.brivavel.analytics.ParseException;
import com.brivavel.analytics.aql.AQL;
import com.brivavel.analytics.aql.AQLPrintable;
import com.brivavel.analytics.aql.parser.AqlJava;
import com.brivavel.analytics.aql.parser.AqlLexer;
import com.brivavel.analytics.aql.parser.AqlParser;
import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.antlr.runtime.ANTLRStringStream;
import org.antlr.runtime.CharStream;
import org.antlr.runtime.CommonTokenStream;
import org.antlr.runtime.RecognitionException;
import org.antlr.runtime.tree.CommonTree;
import org.antlr.runtime.tree.CommonTreeNodeStream;

/**
 * An AQL post-processing stage, printed after a <code>|</code>.
 */
public class PostProcessStatement implements AQLPrintable, QueryStructure, ConstrainedSimpleQuery, Diffable
{ 
	/**
	 * Parsing takes two passes: AqlParser builds a syntax tree from tokens, then AqlJava walks
	 * that tree to produce the statement. A RecognitionException is reported through the parser
	 * and rethrown as ParseException carrying the input text.
	 */
	public static PostProcessStatement parse(String str)
	{
        CharStream cs = new ANTLRStringStream(str);
        AqlLexer lexer = new AqlLexer(cs);
        CommonTokenStream tokens = new CommonTokenStream();
        tokens.setTokenSource(lexer);
        AqlParser parser = new AqlParser(tokens);
        try
        {
            AqlParser.postProcess_return parserResult = parser.postProcess();
            CommonTree ast = parserResult.getTree();

            CommonTreeNodeStream treeStream = new CommonTreeNodeStream(ast);
            AqlJava treeParser = new AqlJava(treeStream);
            return treeParser.postProcess();
        }
        catch (RecognitionException exn)
        {
            parser.reportError(exn);
            throw new ParseException("Cannot recognize AQL syntax '" + str + "' -- " + exn.getMessage());
        }
	} 
	
	private List<SelectExpression> selects;
	private com.brivavel.analytics.aql.statement.BooleanExpression where;
	private List<Group> groups;
	private AbstractHavingCondition having;
	private List<Order> order;
	private Limit limit;
	private CubeDefinition cube;
    protected DiffCumType diffCum;

	private Map<String, AbstractBooleanCondition> wherePerDim;
	
	public CubeDefinition cube()
	{
		// Built once and cached; later setGroups, setWhere or setSelects calls do not change a
		// cube already built.
		if (cube == null)
		{
			cube = new CubeDefinition();
            cube.groups = new ArrayList<String>();
            // Goes through getGroups, so a null groups list gives an empty list of group strings.
            for (Group group: getGroups())
                cube.groups.add(group.toAQLString());
            cube.wheres = new ArrayList<String>();
            if (where != null)
                cube.wheres.addAll(where.dimNames());
			// Shares the selects list itself, read straight from the field, so it is null if
			// neither setSelects nor getSelects ran first.
			cube.selects = selects;
        }
		return cube;
	}

    @Override
    public void setDiffCumType(DiffCumType type)
    {
        this.diffCum = type;
    }

    @Override
    public DiffCumType getDiffCumType()
    {
        return diffCum;
    }

	public List<Group> groups()
	{
		return groups;
	}

    public void setOrder(List<Order> order) {
    	this.order = order;
    }
    
    @Override
    public List<Order> getOrder() {
    	return order;
    }

	@Override
	public List<SelectExpression> getSelects()
	{
		// ImmutableList.of() cannot be added to, so callers must use setSelects to supply selects.
		if (selects == null) selects = ImmutableList.of();
		return selects;
	}
	
	public void setSelects(List<SelectExpression> selects)
	{
		this.selects = selects;
	}

	@Override
	public AbstractBooleanCondition getWhereForDimension(String dim)
	{
		// A null dimension returns null without building the per-dimension map.
		if (dim == null) return null;
		if (wherePerDim == null) extractWherePerDim();
		return wherePerDim.get(dim);
	}
	
	private void extractWherePerDim()
	{
		// The map is built only once; later setWhere calls leave it unchanged.
		wherePerDim = new HashMap<String, AbstractBooleanCondition>();
		if (where == null) return;
		// Requires where to be an AndExpression whose every child is an AbstractBooleanCondition;
		// any other shape fails the cast with ClassCastException.
		AndExpression and = (AndExpression) where;
		List<BooleanExpression> notConditions = and.expressions;
		for (BooleanExpression not : notConditions)
		{
			AbstractBooleanCondition condition = ((AbstractBooleanCondition) not);
			// Keys are lower-cased here, but getWhereForDimension looks up dim unchanged, so only
			// lower-case names match; a repeated dimension keeps its last condition.
			String dimName = condition.getDimName().toLowerCase();
			wherePerDim.put(dimName, condition);
		}
	}
	
	public void setWhere(BooleanExpression where)
    {
		this.where = where;
    }
	
	public void setGroups(List<Group> groups) {
    	this.groups = groups;
    }

	public void setHaving(AbstractHavingCondition having) {
		this.having = having;
	}

	public void setLimit(Limit limit) {
		this.limit = limit;
    }

	@Override
	public String toAQLString()
	{
		StringBuilder builder = new StringBuilder();
		builder.append("| ");
		// DiffCumType writes its part for the current diffCum before the select list.
		DiffCumType.toAQLString(builder, diffCum);
		// Uses getSelects, so a null select list is first replaced by an empty one.
		builder.append(AQL.joinAQL(getSelects(), ", "));
		
		if (where != null) {
			builder.append(" WHERE ").append(where.toAQLString());
		}
		
		if (groups != null && !groups.isEmpty()) {
		    builder.append(" GROUP BY ").append(AQL.joinAQL(groups, ", "));
		}
		
		if (having != null) {
		    builder.append(" HAVING ").append(having.toAQLString());
		}
		
		// A non-null order list is printed even when empty, in which case Order.toAQLString adds
		// "()".
		if (order != null) {
		    builder.append(" ORDER BY ");
		    Order.toAQLString(builder, order);
		}

		if (limit != null)
		    builder.append(" LIMIT ").append(limit.toString());
		
        return builder.toString();
	}

	@Override
	public AbstractHavingCondition getHaving()
	{
		return having;
	}

	@Override
	public Limit getLimit()
	{
		return limit;
	}
	
	@Override
	public com.brivavel.analytics.aql.statement.BooleanExpression getWhere()
	{
		return where;
	}
	


	@Override
	public List<Group> getGroups()
	{
		if (groups == null) groups = ImmutableList.of();
		return groups;
	}
	
	@Override
	public String toString() {
	    return toAQLString();
	}

}
