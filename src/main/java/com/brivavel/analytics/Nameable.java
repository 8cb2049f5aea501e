package com.brivavel.analytics;

import com.brivavel.util.JSONic;

/**
 * Something that has a name.
 */
public interface Nameable extends JSONic {
    /**
     * The name this item is known by.
     */
    String name();
}
