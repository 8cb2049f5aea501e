package com.brivavel.analytics.aql;

/**
 * Types implementing this interface can render themselves as AQL.
 */
public interface AQLPrintable {
	/**
	 * @return the AQL representation of this object
	 */
	String toAQLString();
}
