package com.brivavel.util;

/**
 * Parses the text of one event.
 */
public interface EventParser {

	Object parse(String event);

}
