/*
 * Names four join kinds: inner, outer, left and right.
 */
package com.brivavel.util.join;

public enum JoinType {
    INNER,
    OUTER,
    LEFT,
    RIGHT,
}
