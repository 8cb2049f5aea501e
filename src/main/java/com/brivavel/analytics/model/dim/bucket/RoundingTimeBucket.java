package com.brivavel.analytics.model.dim.bucket;

import com.brivavel.analytics.aql.statement.type.TimeBucketDef.StandardTimeBucket;
import com.brivavel.analytics.model.LongType;

import java.util.Calendar;
import java.util.TimeZone;

import net.minidev.json.JSONObject;

/**
 * Calendar buckets of epoch milliseconds (year, month, week, day, hour, minute, second or
 * millisecond), with boundaries taken in the given time zone. Weeks start on Monday.
 * Long.MIN_VALUE and Long.MAX_VALUE stand for open ends and are left as they are.
 */
public class RoundingTimeBucket extends AdvanceableBucketifier<Long, LongType> {
	private final StandardTimeBucket unit;
	private final TimeZone timeZone;

	public RoundingTimeBucket(StandardTimeBucket unit, TimeZone timeZone) {
		super(unit.name(), LongType.COMP_FACTORY);
		this.unit = unit;
		this.timeZone = timeZone;
	}

	private static boolean isOpenEnd(Long value) {
		return value == Long.MIN_VALUE || value == Long.MAX_VALUE;
	}

	private Calendar calendarAt(long time) {
		Calendar cal = Calendar.getInstance(timeZone);
		cal.setTimeInMillis(time);
		return cal;
	}

	@Override
	public Long floorValue(Long value) {
		if (value == null || isOpenEnd(value) || unit == StandardTimeBucket.MS)
			return value;
		Calendar cal = calendarAt(value);
		// Clear the fields below the unit, finest first; each case falls through to the finer ones.
		switch (unit) {
		case YEAR:
			cal.set(Calendar.MONTH, Calendar.JANUARY);
		case MONTH:
			cal.set(Calendar.DAY_OF_MONTH, 1);
		case WEEK:
		case DAY:
			cal.set(Calendar.HOUR_OF_DAY, 0);
		case HOUR:
			cal.set(Calendar.MINUTE, 0);
		case MIN:
			cal.set(Calendar.SECOND, 0);
		case SEC:
			cal.set(Calendar.MILLISECOND, 0);
		default:
		}
		if (unit == StandardTimeBucket.WEEK) {
			int daysSinceMonday = (cal.get(Calendar.DAY_OF_WEEK) - Calendar.MONDAY + 7) % 7;
			cal.add(Calendar.DAY_OF_MONTH, -daysSinceMonday);
		}
		return cal.getTimeInMillis();
	}

	@Override
	public Long ceilValue(Long value) {
		if (value == null || isOpenEnd(value))
			return value;
		long floor = floorValue(value);
		return floor == value ? value : advance(floor, 1);
	}

	@Override
	public Long advance(Long value, int n) {
		if (unit == StandardTimeBucket.MS)
			return value + n;
		Calendar cal = calendarAt(value);
		cal.add(calendarField(), n);
		return cal.getTimeInMillis();
	}

	private int calendarField() {
		switch (unit) {
		case YEAR:
			return Calendar.YEAR;
		case MONTH:
			return Calendar.MONTH;
		case WEEK:
			return Calendar.WEEK_OF_YEAR;
		case DAY:
			return Calendar.DAY_OF_MONTH;
		case HOUR:
			return Calendar.HOUR_OF_DAY;
		case MIN:
			return Calendar.MINUTE;
		case SEC:
			return Calendar.SECOND;
		default:
			return Calendar.MILLISECOND;
		}
	}

	/** The id and the zone, which DimensionFactory.parseJSON reads back. */
	@Override
	public JSONObject json() {
		JSONObject json = super.json();
		json.put("timezone", timeZone.getID());
		return json;
	}
}
