/*
 * Represents a table creation: a name, column definitions, an optional storage type, properties
 * and an idempotent flag. fromAQL builds the statement by writing AQL text and running it through
 * the ANTLR lexer, the parser and the AqlJava tree walker. The setters and adders let that walker
 * fill the fields one at a time. toAQLString prints the fields back as AQL, and accept hands the
 * statement to a visitor.
 */
package com.brivavel.analytics.aql.statement;

import com.brivavel.analytics.ParseException;
import com.brivavel.analytics.aql.AQL;
import com.brivavel.analytics.aql.parser.AqlJava;
import com.brivavel.analytics.aql.parser.AqlLexer;
import com.brivavel.analytics.aql.parser.AqlParser;
import com.brivavel.util.AProperties;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.antlr.runtime.ANTLRStringStream;
import org.antlr.runtime.CharStream;
import org.antlr.runtime.CommonTokenStream;
import org.antlr.runtime.RecognitionException;
import org.antlr.runtime.tree.CommonTree;
import org.antlr.runtime.tree.CommonTreeNodeStream;
import org.apache.commons.lang.StringUtils;

public class CreateTableStatement extends AbstractAQLStatement {

	/**
	 * Each element of aqlDims is a column definition in AQL syntax and is joined as is with
	 * commas. The table name is escaped, but dbName is appended unchanged.
	 */
	public static CreateTableStatement fromAQL(String name, String[] aqlDims,
			String dbName, AProperties props) {
		StringBuilder sb = new StringBuilder();
		sb.append("create table ").append(AQL.asIdentifierString(name));
		sb.append("(").append(StringUtils.join(aqlDims, ",")).append(")");
		sb.append(" storage ").append(dbName);
		sb.append(" ");
		// Properties, if any, append their own AQL after the trailing space.
		if (props != null)
			props.toAQLString(sb);
		String aql = sb.toString();
		CharStream cs = new ANTLRStringStream(aql);
		AqlLexer lexer = new AqlLexer(cs);

		CommonTokenStream tokens = new CommonTokenStream();
		tokens.setTokenSource(lexer);
		AqlParser parser = new AqlParser(tokens);

		try {
			// Parses the text with the create rule. AqlJava then walks the resulting tree, and its
			// create result is cast, so the text must describe a table.
			AqlParser.create_return parserResult = parser.create();
			CommonTree ast = parserResult.getTree();
			AqlJava treeParser = new AqlJava(new CommonTreeNodeStream(ast));
			return (CreateTableStatement) treeParser.create();
		} catch (RecognitionException exn) {
			// The report is built from the source text and the exception, so callers get a
			// ParseException instead of an ANTLR exception.
			String msg = AQL.reportRecognitionException(aql, exn);
			throw new ParseException("Cannot recognize AQL syntax:\n" + msg);
		}
	}

	public String tableName;
	public List<ColumnDefinition> columnDefinitions = new ArrayList<ColumnDefinition>();
	/** The name of the database type to use for create. */
	public String dbName;
	/** Property definitions. */
	public List<PropertyDefinition> propertyDefinitions = new ArrayList<PropertyDefinition>();
	public boolean isIdempotent;

	public CreateTableStatement() {
	}

	public void setTableName(String tableName) {
		this.tableName = tableName;
	}

	public void addColumnDefinition(ColumnDefinition columnDefinition) {
		columnDefinitions.add(columnDefinition);
	}

	public void setDBName(String dbName) {
		this.dbName = dbName;
	}

	public void addPropertyDefinition(PropertyDefinition propertyDefinition) {
		propertyDefinitions.add(propertyDefinition);
	}

	public void addPropertyDefinition(String key, Object value) {
		propertyDefinitions.add(new PropertyDefinition(key, value));
	}

	/**
	 * Besides setting the flag, this adds an idempotent property entry, so the flag also appears
	 * among the printed properties.
	 */
	public void setIdempotent(boolean isIdempotent) {
		this.isIdempotent = isIdempotent;
		propertyDefinitions.add(new PropertyDefinition("idempotent",
				isIdempotent));
	}

	@Override
	public String toString() {
		return "CreateTableStatement [tableName=" + tableName
				+ ", columnDefinitions=" + columnDefinitions + ", storageType="
				+ dbName + ", propertyDefinitions=" + propertyDefinitions + "]";
	}

	@Override
	public String toAQLString() {
		StringBuilder sb = new StringBuilder();
		sb.append("create ");
		if (isIdempotent)
			sb.append("idempotent ");
		sb.append("table ");
		sb.append(AQL.asIdentifierString(tableName));
		sb.append(" (");
		sb.append(AQL.joinAQL(columnDefinitions, ",\n"));
		sb.append(") ");
		if (dbName != null)
			sb.append("storage ").append(AQL.asIdentifierString(dbName)).append(" ");
		if (propertyDefinitions != null && !propertyDefinitions.isEmpty()) {
			sb.append("properties ");
			sb.append(AQL.joinAQL(propertyDefinitions, ",\n"));
		}
		return sb.toString();
	}

	@Override
	public void accept(StatementVisitor v) throws IOException {
		v.visit(this);
	}

}
