package com.brivavel.analytics.aql.statement;

import com.brivavel.analytics.aql.AQL;
import com.brivavel.analytics.aql.AQLPrintable;

/**
 * One key=value table property of a CREATE TABLE statement, printed as 'key'=value.
 */
public class PropertyDefinition implements AQLPrintable {

  private final String key;
  private final Object value;

  public PropertyDefinition(String key, Object value) {
    this.key = key;
    this.value = value;
  }

  public String getKey() {
    return key;
  }

  public Object getValue() {
    return value;
  }

  @Override
  public String toString() {
    return key + "=" + value;
  }

  @Override
  public String toAQLString() {
    return AQL.asAQLString(key) + "=" + AQL.asAQLString(value);
  }
}
