/*
 * Maps a select list consisting of exactly one expression to a drill type, returning null when
 * none applies.
 */
package com.brivavel.analytics.bird;

import com.brivavel.analytics.aql.statement.SelectExpression;
import com.brivavel.analytics.config.Parameters;

import java.util.List;

public enum DrillType {
	IDS, DRILL, DRILLTABLE, TIMERANGE, EVENTCOUNT;

	public static DrillType getDrillType(List<SelectExpression> selects) {
		if (selects != null && selects.size() == 1) {
			// Upper-cased with the configured locale so that valueOf can match the constant names.
			String selectString = selects.get(0).toString().toUpperCase(Parameters.locale);
			try {
				return valueOf(selectString);
			} catch (Exception exn) {
				// These case-insensitive checks run only after valueOf has rejected the
				// upper-cased string.
				if ("ids".equalsIgnoreCase(selectString))
					return IDS;
				if ("drill".equalsIgnoreCase(selectString))
					return DRILL;
				if ("drilltable".equalsIgnoreCase(selectString))
					return DRILLTABLE;
			}
		}
		// Reached for a null list, a list whose size is not 1, or an unrecognised select.
		return null;
	}
}
