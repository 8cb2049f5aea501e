package com.brivavel.analytics.model.dim;

import com.brivavel.analytics.ParseException;
import com.brivavel.analytics.aql.statement.RangeCondition;
import com.brivavel.analytics.aql.statement.type.DataType;
import com.brivavel.analytics.aql.statement.type.TimeBucketDef;
import com.brivavel.analytics.model.LongType;
import com.brivavel.analytics.model.dim.bucket.AdvanceableBucketifier;
import com.brivavel.analytics.model.dim.bucket.Bucketifier;
import com.brivavel.analytics.model.dim.bucket.LongBucketifier;
import com.brivavel.analytics.model.dim.bucket.RoundingTimeBucket;
import com.brivavel.util.Pair;
import com.brivavel.util.Utils;

import java.text.DateFormat;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.time.OffsetDateTime;
import java.time.format.DateTimeParseException;
import java.util.Date;
import java.util.Map.Entry;
import java.util.TimeZone;

import net.minidev.json.JSONObject;

/**
 * A dimension of times, held as epoch milliseconds and bucketed by calendar units in a time zone.
 * Values may be given as numbers of milliseconds, as Dates, or as date strings such as
 * "2013-05-01", "2013-05-01 12:30:00" or ISO "2013-05-01T12:30:00Z"; a string without a zone is
 * read in the dimension's zone.
 */
public class TimeDim extends LongDim {

	public static final TimeZone UTC = TimeZone.getTimeZone("UTC");
	public static final TimeZone DEFAULT_TIMEZONE = UTC;
	/** Millisecond buckets, the finest there are. */
	public static final AdvanceableBucketifier<Long, LongType> MS = new RoundingTimeBucket(TimeBucketDef.StandardTimeBucket.MS, UTC);

	/** A format for showing times to people, in UTC. */
	public static final DateFormat readable = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	static {
		readable.setTimeZone(UTC);
	}

	/** Date strings without a zone, tried in turn; each must match the whole string. */
	private static final String[] LOCAL_FORMATS = { "yyyy-MM-dd'T'HH:mm:ss.SSS", "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd'T'HH:mm",
			"yyyy-MM-dd HH:mm:ss.SSS", "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm", "yyyy-MM-dd" };

	private final TimeZone timeZone;

	public TimeDim(String name, DataType type, int id, Bucketifier<Long, LongType>... buckets) {
		super(name, type, id, buckets);
		TimeZone tz = null;
		if (type.typeDef instanceof TimeBucketDef)
			tz = ((TimeBucketDef) type.typeDef).getTimeZone();
		this.timeZone = tz == null ? DEFAULT_TIMEZONE : tz;
	}

	public static RoundingTimeBucket makeMIN(TimeZone timeZone) {
		return new RoundingTimeBucket(TimeBucketDef.StandardTimeBucket.MIN, timeZone);
	}

	/**
	 * A standard bucket rounds by the calendar in its own zone, or else in the given one; a custom
	 * bucket has its fixed size in milliseconds. Null for anything else.
	 */
	public static Bucketifier<Long, LongType> parseBucketTime(TimeBucketDef.AbstractTimeBucket bucket, TimeZone timeZone) {
		if (bucket instanceof TimeBucketDef.StdTimeBucket) {
			TimeBucketDef.StdTimeBucket std = (TimeBucketDef.StdTimeBucket) bucket;
			return new RoundingTimeBucket(std.standardBucket, std.timeZone == null ? timeZone : std.timeZone);
		}
		if (bucket instanceof TimeBucketDef.CustomTimeBucket) {
			TimeBucketDef.CustomTimeBucket custom = (TimeBucketDef.CustomTimeBucket) bucket;
			return new LongBucketifier(custom.customName, custom.getCustomSize(), custom.customOffset);
		}
		return null;
	}

	/** Epoch milliseconds of a number or date string, reading a zoneless date in UTC. */
	public static long parseTime(String str) {
		return parseTime(str, DEFAULT_TIMEZONE);
	}

	private static long parseTime(String str, TimeZone timeZone) {
		String s = Utils.strip(str);
		if (s == null)
			throw new ParseException("Cannot parse a blank time");
		try {
			return Long.parseLong(s);
		} catch (NumberFormatException exn) {
			// not a plain number of milliseconds
		}
		try {
			return OffsetDateTime.parse(s).toInstant().toEpochMilli();
		} catch (DateTimeParseException exn) {
			// no ISO zone offset
		}
		for (String pattern : LOCAL_FORMATS) {
			SimpleDateFormat format = new SimpleDateFormat(pattern);
			format.setLenient(false);
			format.setTimeZone(timeZone);
			ParsePosition pos = new ParsePosition(0);
			Date date = format.parse(s, pos);
			if (date != null && pos.getIndex() == s.length())
				return date.getTime();
		}
		throw new ParseException("Could not parse '" + s + "' as a time");
	}

	/** Null gives the default; a number is taken as milliseconds, anything else is parsed. */
	public static long parseWithDefault(Object time, long defaultTime) {
		if (time == null)
			return defaultTime;
		if (time instanceof Number)
			return ((Number) time).longValue();
		if (time instanceof Date)
			return ((Date) time).getTime();
		return parseTime(time.toString());
	}

	@Override
	public Dimension<Long, LongType> copy() {
		return new TimeDim(name, dataType, id, buckets);
	}

	/** A number of milliseconds (or MAX_VALUE, MIN_VALUE), else a date string in this zone. */
	@Override
	public LongType parse(String str) {
		String s = Utils.strip(str);
		if (s == null)
			return null;
		try {
			return LongType.parse((Object) s);
		} catch (ParseException exn) {
			return new LongType(parseTime(s, timeZone));
		}
	}

	@Override
	public LongType parse(Object obj, boolean roundUp) {
		LongType l = parse(obj);
		return l == null ? null : round(l, roundUp);
	}

	/** The bounds of the range in milliseconds; a missing bound stays null. */
	public Entry<Long, Long> parseRange(RangeCondition range) {
		LongType lower = parse(range.getLower());
		LongType upper = parse(range.getUpper());
		return new Pair<Long, Long>(lower == null ? null : lower.value(), upper == null ? null : upper.value());
	}

	/** Adds the dimension's zone, which DimensionFactory.parseJSON reads back. */
	@Override
	public JSONObject json() {
		JSONObject json = super.json();
		json.put("timezone", timeZone.getID());
		return json;
	}
}
