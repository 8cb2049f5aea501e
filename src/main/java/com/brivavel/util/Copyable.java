package com.brivavel.util;

/**
 * An object that can make a copy of itself.
 */
public interface Copyable<X> {

	X copy();

}
