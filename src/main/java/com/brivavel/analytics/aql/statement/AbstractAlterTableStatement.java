/*
 * Models ALTER TABLE statements: a base class holding the target table and four nested variants
 * that add, drop or rename a dimension, or set table properties. The final toAQLString writes the
 * shared "ALTER TABLE <table> " prefix and then calls the abstract builder overload, so each
 * variant appends only its own clause. Each variant's accept dispatches to the StatementVisitor
 * overload for its own concrete type.
 */
package com.brivavel.analytics.aql.statement;

import com.brivavel.analytics.aql.AQL;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public abstract class AbstractAlterTableStatement extends AbstractAQLStatement {
  public final String tableName;

  public static class AlterTableAddColumn extends AbstractAlterTableStatement {
    public final ColumnDefinition dimDef;

    public AlterTableAddColumn(String tableName, ColumnDefinition def) {
      super(tableName);
      dimDef = def;
    }

    @Override
    public void accept(StatementVisitor v) throws IOException {
      v.visit(this);
    }

    @Override
    public void toAQLString(StringBuilder builder) {
      // The column definition renders itself; only the ADD DIMENSION keyword is added here.
      builder.append("ADD DIMENSION ").append(dimDef.toAQLString());
    }
  }

  public static class AlterTableDropColumn extends AbstractAlterTableStatement {
    public final String dimName;

    public AlterTableDropColumn(String tableName, String dimName) {
      super(tableName);
      this.dimName = dimName;
    }

    @Override
    public void accept(StatementVisitor v) throws IOException {
      v.visit(this);
    }

    @Override
    public void toAQLString(StringBuilder sb) {
      // Dimension names pass through AQL.asIdentifierString so they print in identifier form
      // rather than as string literals.
      sb.append("DROP DIMENSION ").append(AQL.asIdentifierString(dimName));
    }
  }


  public static class AlterTableRenameColumn extends AbstractAlterTableStatement {
    public final String dimFrom;
    public final String dimTo;

    public AlterTableRenameColumn(String tableName, String dimFrom, String dimTo) {
      super(tableName);
      this.dimFrom = dimFrom;
      this.dimTo = dimTo;
    }

    @Override
    public void accept(StatementVisitor v) throws IOException {
      v.visit(this);
    }

    @Override
    public void toAQLString(StringBuilder builder) {
      builder.append("RENAME DIMENSION ").append(AQL.asIdentifierString(dimFrom));
      builder.append(" TO ").append(AQL.asIdentifierString(dimTo));
    }
  }

  public static class AlterTableSetProperty extends AbstractAlterTableStatement {
    /**
     * Maps property names to values; a null value records that the property is to be unset, and a
     * later call for the same key replaces the earlier one.
     */
    public final Map<String, Object> props = new HashMap<String, Object>();

    public AlterTableSetProperty(String tableName) {
      super(tableName);
    }

    public void setProperty(String key, Object value) {
      this.props.put(key, value);
    }

    public void unsetProperty(String key) {
      // Stores null rather than removing the key, so the unset property still appears in the
      // rendered clause.
      this.props.put(key, null);
    }

    @Override
    public void accept(StatementVisitor v) throws IOException {
      v.visit(this);
    }

    @Override
    public void toAQLString(StringBuilder builder) {
      builder.append("SET PROPERTY ");
      // An explicit iterator lets hasNext decide whether a separator follows. Because this is a
      // HashMap, properties print in no fixed order; e.g. keys a and b yield SET PROPERTY
      // 'a'=<v1>, 'b'=<v2> in either order.
      for (Iterator<Map.Entry<String, Object>> it = props.entrySet().iterator(); it.hasNext(); ) {
        final Map.Entry<String, Object> entry = it.next();
        // Keys are written between single quotes; values are formatted by AQL.asAQLString.
        builder.append("'").append(entry.getKey()).append("'=");
        builder.append(AQL.asAQLString(entry.getValue()));
        if (it.hasNext()) {
          builder.append(", ");
        }
      }
    }
  }

  public AbstractAlterTableStatement(String tableName) {
    this.tableName = tableName;
  }

  /**
   * Final so every variant keeps the prefix; e.g. dropping dimension x from table t renders ALTER
   * TABLE <t> DROP DIMENSION <x>, with both names in identifier form.
   */
  @Override
  public final String toAQLString() {
    final StringBuilder builder = new StringBuilder();
    builder.append("ALTER TABLE ").append(AQL.asIdentifierString(tableName)).append(" ");
    toAQLString(builder);
    return builder.toString();
  }

  /**
   * Each variant appends only its own clause to the builder that already holds the prefix.
   */
  public abstract void toAQLString(StringBuilder builder);
}
