/*
 * Wraps one arithmetic expression from a SELECT list with an optional alias, and offers parsers
 * that build such wrappers from AQL text. Both parsers take two passes: AqlParser builds a syntax
 * tree from tokens and AqlJava walks it to create objects. The single-expression parser leaves
 * RecognitionException to the caller, while the list parser turns it into a ParseException with
 * text from AQL.reportRecognitionException. The printed AQL, with " AS 'alias'" when an alias is
 * set, also drives hashCode and serves as the fallback alias.
 */
package com.brivavel.analytics.aql.statement;

import com.brivavel.analytics.ParseException;
import com.brivavel.analytics.aql.AQL;
import com.brivavel.analytics.aql.AQLPrintable;
import com.brivavel.analytics.aql.parser.AqlJava;
import com.brivavel.analytics.aql.parser.AqlLexer;
import com.brivavel.analytics.aql.parser.AqlParser;

import java.util.List;
import java.util.Map;

import org.antlr.runtime.ANTLRStringStream;
import org.antlr.runtime.CharStream;
import org.antlr.runtime.CommonTokenStream;
import org.antlr.runtime.RecognitionException;
import org.antlr.runtime.tree.CommonTree;
import org.antlr.runtime.tree.CommonTreeNodeStream;

/** Wrapper for the things allowed in SELECT clauses. */
public class SelectExpression implements AQLPrintable
{
	public ArithmeticExpression select;

	/**
	 * Unlike parseMultipleAQLSelects, this lets RecognitionException reach the caller unwrapped.
	 */
	public static SelectExpression parseSelectExpression(
			String aqlStr)
			throws RecognitionException
	{
		CharStream cs = new ANTLRStringStream(aqlStr);
		AqlLexer lexer = new AqlLexer(cs);
		CommonTokenStream tokens = new CommonTokenStream();
		tokens.setTokenSource(lexer);
		AqlParser parser = new AqlParser(tokens);

		AqlParser.selectExpr_return parserResult = parser.selectExpr();
		CommonTree ast = parserResult.getTree();

		CommonTreeNodeStream treeStream = new CommonTreeNodeStream(ast);
		AqlJava treeParser = new AqlJava(treeStream);
		return treeParser.selectExpr();
	}
	
	public static List<SelectExpression> parseMultipleAQLSelects(String str)
    {
        CharStream cs = new ANTLRStringStream(str);
        AqlLexer lexer = new AqlLexer(cs);
        CommonTokenStream tokens = new CommonTokenStream();
        tokens.setTokenSource(lexer);
        AqlParser parser = new AqlParser(tokens);
        try
        {
            AqlParser.selectExprList_return parserResult = parser.selectExprList();
            CommonTree ast = parserResult.getTree();
            
            CommonTreeNodeStream treeStream = new CommonTreeNodeStream(ast);
            AqlJava treeParser = new AqlJava(treeStream);
            return treeParser.selectExprList();
        }
        catch (RecognitionException exn)
        {
            String msg = AQL.reportRecognitionException(str, exn);
            throw new ParseException("Cannot recognize AQL syntax:\n" + msg);
        }
    }

	/**
	 * Null means no alias; getAlias and toAQLString both check it.
	 */
	public String alias = null;

	public SelectExpression(ArithmeticExpression select)
	{
		this.select = select;
		return;
	}

	public void setAlias(String alias)
	{
		this.alias = alias;
	}

	public String toString()
	{
		return select.toString();
	}

	public String toAQLString()
	{
		// For example, alias total gives the expression's AQL followed by " AS 'total'", with the
		// alias in single quotes.
		return select.toAQLString() + (alias != null ? " AS '" + alias + "'" : "");
	}

	public String getAlias()
	{
		// With no alias, the full printed AQL text stands in as the name.
		return alias != null ? alias : toAQLString();
	}

	@Override
	public int hashCode()
	{
		// Two expressions with the same printed text, alias included, get the same hash code.
		return toAQLString().hashCode();
	}

    /**
     * Delegates to the wrapped expression, which resolves column types through classIndex.
     */
    public Class<?> rawValueType(Map<String, Class<?>> classIndex)
    {
        return select.rawValueType(classIndex);
    }
    
    /**
     * Wraps dimName in a ColLastValue inside an AtomicTerm, with no alias.
     */
    public static SelectExpression atomicColTerm(String dimName)
    {
        return new SelectExpression(new AtomicTerm(new ColLastValue(dimName)));
    }
}
