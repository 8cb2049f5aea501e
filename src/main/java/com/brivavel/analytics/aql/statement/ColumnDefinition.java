/*
 * Names a table column together with its data type. It prints itself as the identifier followed by
 * the type's AQL text, and it can be parsed back from that text.
 */
package com.brivavel.analytics.aql.statement;

import com.brivavel.analytics.ParseException;
import com.brivavel.analytics.aql.AQL;
import com.brivavel.analytics.aql.AQLPrintable;
import com.brivavel.analytics.aql.parser.AqlJava;
import com.brivavel.analytics.aql.parser.AqlLexer;
import com.brivavel.analytics.aql.parser.AqlParser;
import com.brivavel.analytics.aql.statement.type.DataType;

import org.antlr.runtime.ANTLRStringStream;
import org.antlr.runtime.CharStream;
import org.antlr.runtime.CommonTokenStream;
import org.antlr.runtime.tree.CommonTree;
import org.antlr.runtime.tree.CommonTreeNodeStream;

public class ColumnDefinition implements AQLPrintable {

    public final String columnName;

    public final DataType dataType;

    public ColumnDefinition(String columnName, DataType dataType) {
        this.columnName = columnName;
        this.dataType = dataType;
    }

    public String toString() {
        return toAQLString();
    }

    @Override
    public String toAQLString() {
        return AQL.asIdentifierString(columnName) + " " + dataType.toAQLString();
    }

    /**
     * Runs the AQL lexer and the columnDefinition parser rule, then passes the resulting tree to
     * the tree walker with an empty CreateTableStatement as its context, and returns the built
     * definition.
     */
    public static ColumnDefinition parseAQL(String aql) {
        CharStream charStream = new ANTLRStringStream(aql);
        AqlLexer lexer = new AqlLexer(charStream);
        CommonTokenStream tokens = new CommonTokenStream();
        tokens.setTokenSource(lexer);
        AqlParser parser = new AqlParser(tokens);
        try {
            AqlParser.columnDefinition_return parserResult = parser.columnDefinition();
            CommonTree ast = parserResult.getTree();
            AqlJava treeParser = new AqlJava(new CommonTreeNodeStream(ast));
            return treeParser.columnDefinition(new CreateTableStatement());
        }
        catch (Exception exn) {
            throw new ParseException("Cannot recognize AQL syntax '" + aql + "' -- " + exn.getMessage(), exn);
        }
    }
}
