/*
 * Pairs two flags, where and group, into four constants; get returns the constant whose fields
 * match the given flag pair.
 */
package com.brivavel.util;

public enum WhereGroupOption {

    NEITHER(false, false),
    GROUP(false, true),
    WHERE(true, false),
    BOTH(true, true),
    ;
    
    public final boolean where;
    public final boolean group;

    WhereGroupOption(boolean where, boolean group) {
	this.where = where;
	this.group = group;
    }

    public static WhereGroupOption get(boolean where, boolean group) {
	if (where) {
	    if (group)
		return BOTH;
	    else
		return WHERE;
	} else {
	    if (group)
		return GROUP;
	    else
		return NEITHER;
	}
    }
    
}
