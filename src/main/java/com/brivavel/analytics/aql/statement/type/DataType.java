/*
 * Pairs a dimension type with an optional type definition, such as buckets or enum values, and
 * prints the pair in AQL form. parseAQL lexes the text and parses it with the dataType grammar
 * rule. It then walks the resulting tree with the tree parser, which builds the instance.
 */
package com.brivavel.analytics.aql.statement.type;

import com.brivavel.analytics.ParseException;
import com.brivavel.analytics.aql.AQLPrintable;
import com.brivavel.analytics.aql.parser.AqlJava;
import com.brivavel.analytics.aql.parser.AqlLexer;
import com.brivavel.analytics.aql.parser.AqlParser;
import com.brivavel.analytics.model.dim.DimensionFactory;

import org.antlr.runtime.ANTLRStringStream;
import org.antlr.runtime.CommonTokenStream;
import org.antlr.runtime.RecognitionException;
import org.antlr.runtime.tree.CommonTree;
import org.antlr.runtime.tree.CommonTreeNodeStream;

public class DataType implements AQLPrintable {

    public final DimensionFactory.DimensionType type;
    public TypeDefinition typeDef;

    public static final DataType parseAQL(String aql) {
        AqlLexer lexer = new AqlLexer(new ANTLRStringStream(aql));
        CommonTokenStream tokens = new CommonTokenStream();
        tokens.setTokenSource(lexer);
        AqlParser parser = new AqlParser(tokens);
        try {
            AqlParser.dataType_return parserResult = parser.dataType();
            CommonTree ast = parserResult.getTree();
            AqlJava treeParser = new AqlJava(new CommonTreeNodeStream(ast));
            return treeParser.dataType();
        } catch (RecognitionException exn) {
            // The error is reported through the parser before being rethrown as a ParseException
            // that carries the input text and the original cause.
            parser.reallyReportError(exn);
            throw new ParseException("Cannot recognize AQL syntax '" + aql + "' -- " + exn.getMessage(), exn);
        }
    }

    public DataType(DimensionFactory.DimensionType type) {
        this.type = type;
    }

    public DataType(DimensionFactory.DimensionType type, TypeDefinition typeDef) {
        this.type = type;
        this.typeDef = typeDef;
    }

    public void setBuckets(TypeDefinition typeDef) {
        this.typeDef = typeDef;
    }

    @Override
    public String toString() {
        return toAQLString();
    }

    @Override
    public String toAQLString() {
        // With no definition only the type name is printed; otherwise the definition's AQL text
        // follows inside parentheses.
        return type + (typeDef==null ? "" : "(" + typeDef.toAQLString() + ")");
    }
}
