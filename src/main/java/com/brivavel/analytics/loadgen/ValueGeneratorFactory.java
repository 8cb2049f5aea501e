/*
 * Builds ValueGenerator instances that produce synthetic column values for load generation: random
 * strings and numbers, timestamps, bounded walks, weighted choices, paths, IP addresses and lines
 * read from files. Most factories return anonymous subclasses whose makeNext draws from a captured
 * Random. Adapters such as map, mux, round and truncate wrap other generators, and where they
 * override hasNext, setLimit or randomise they forward the call to their sources. canonicalVG
 * turns a table Dimension plus an option string into one of these generators, and uses the first
 * entry of getOptions when no option is given. Generators hold mutable state such as a current
 * value, a window or a reader position, so each instance moves through its own sequence of next
 * calls.
 */
package com.brivavel.analytics.loadgen;

import com.brivavel.analytics.JsonHelper;
import com.brivavel.analytics.ParseException;
import com.brivavel.analytics.model.DoubleType;
import com.brivavel.analytics.model.LongType;
import com.brivavel.analytics.model.TableDef;
import com.brivavel.analytics.model.dim.BagDim;
import com.brivavel.analytics.model.dim.DecimalDim;
import com.brivavel.analytics.model.dim.Dimension;
import com.brivavel.analytics.model.dim.DoubleDim;
import com.brivavel.analytics.model.dim.EnumDim;
import com.brivavel.analytics.model.dim.LongDim;
import com.brivavel.analytics.model.dim.PathDim;
import com.brivavel.analytics.model.dim.StringDim;
import com.brivavel.analytics.model.dim.TimeDim;
import com.brivavel.analytics.server.ServerException;
import com.brivavel.util.FileUtils;
import com.brivavel.util.Pair;
import com.brivavel.util.ParseUtils;
import com.brivavel.util.Utils;
import com.google.common.base.Function;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minidev.json.JSONArray;
import net.minidev.json.JSONObject;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class ValueGeneratorFactory {

	private static Logger logger = Logger.getLogger(ValueGeneratorFactory.class);

	/**
	 * 33+nextInt(94) spans codes 33 to 126. Redrawing on the four rejected characters keeps the
	 * result uniform over the 90 that remain.
	 */
	public static char randomChar(Random r){
		char chr;
		do {
			chr = (char)(33+r.nextInt(94)); // Uniformly distributed over the printable, non-space ASCII characters
		} while(chr == ';' || chr == ',' || chr == '\''|| chr == '"');// Exclude separators and quotes
		return chr;
	}

	/**
	 * Returned rather than thrown so callers write "throw rejectRange(min, max)", which lets the
	 * compiler see that the branch ends there.
	 */
	public static IllegalArgumentException rejectRange(Object min, Object max) {
		return new IllegalArgumentException("max("+max+") is less than min("+min+")");
	}

	/**
	 * A fixed seed keeps a missing generator repeatable. Only the numeric range factories below
	 * call this; the other factories use r exactly as given.
	 */
	private static Random ensureNotNull(Random r) {
		if(r==null) {
			logger.warn("Null random number generator provided, using seed=1");
			return new Random(1);
		}
		return r;
	}


	/**
	 * At least one character is always emitted. Another is appended while nextDouble() is below
	 * pNext, so the length is geometric with mean 1/(1-pNext); for example, pNext 0.75 gives four
	 * characters on average.
	 */
	public static String randomString(Random r, double pNext){
		StringBuilder sb = new StringBuilder();
		while(true){
			char chr = randomChar(r);
			sb.append(chr);
			if (r.nextDouble() >= pNext){
				return sb.toString();
			}
		}
	}

	/**
	 * The first character comes only from letters and the rest from letters or digits, so the
	 * result never starts with a digit and has at least two characters.
	 */
	public static String randomAQLIdentifier(Random r, double pNext){
		String alphabet = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ";
		char first = randomCharFromString(r, alphabet);
		alphabet = alphabet + "0123456789";
		return first + randomString(r, pNext, alphabet);
	}

	/**
	 * Uses the same geometric length rule as the two-argument form, but each character is drawn
	 * uniformly from alphabet. A null or empty alphabet is rejected before any drawing.
	 */
	public static String randomString(Random r, double pNext, String alphabet ){
		if (alphabet == null || alphabet.length() == 0) throw new IllegalArgumentException("Cannot select from empty alphabet");
		StringBuilder sb = new StringBuilder();
		while(true){
			char chr = randomCharFromString(r, alphabet);
			sb.append(chr);
			if (r.nextDouble() >= pNext){
				return sb.toString();
			}
		}
	}

	/**
	 * Uniform pick by index; an empty string makes nextInt throw.
	 */
	public static char randomCharFromString(Random r, String str){
		return str.charAt(r.nextInt(str.length()));
	}

	public static ValueGenerator<String> randomStrings(final Random r, final double pNext) {
		return new ValueGenerator<String>("randString("+pNext+")") {
			protected String makeNext() {return ValueGeneratorFactory.randomString(r, pNext);}
		};
	}

	/**
	 * The alphabet is checked when the generator is built, so a bad alphabet fails immediately and
	 * not on the first next call. The describe text records pNext but not the alphabet.
	 */
	public static ValueGenerator<String> randomStrings(final Random r, final double pNext, final String alphabet) {
		if (alphabet == null || alphabet.length() == 0) throw new IllegalArgumentException("Cannot select from empty alphabet");
		return new ValueGenerator<String>("randString("+pNext+")") {
			protected String makeNext() {return ValueGeneratorFactory.randomString(r, pNext, alphabet);}
		};
	}

	/**
	 * Keeps the first max characters of each source value and passes null through unchanged; with
	 * max 3, "abcdef" becomes "abc".
	 */
	public static ValueGenerator<String> truncate(final ValueGenerator<String> generator, final int max) {
		return new AbstractVGAdapter<String, String>("truncate(" + generator + ", max=" + max + ")", generator) {
			protected String makeNext() {
				String value = generator.next();
				if (value == null) {
					return value;
				} else if (value.length() <= max) {
					return value;
				} else {
					return value.substring(0, max);
				}
			}
		};
	}

	/**
	 * Each value is uniform in [min, maxT). A null max reads the clock on every draw, so the upper
	 * bound moves forward while generation runs.
	 */
	public static ValueGenerator<Long> randTimestamp(final Random random, final long min, final Long max) {
		return new ValueGenerator<Long>("timetamp(" + min + ", " + max + ")") {
			@Override
			public Long makeNext()
			{
				long maxT = max==null ? System.currentTimeMillis() : max;
				return min + (long)(random.nextDouble()*(maxT - min));
			}
		};
	}

	/**
	 * Both bounds are inclusive because range adds one; min 1 and max 6 yields the values 1 to 6.
	 */
	public static ValueGenerator<Integer> randInt(Random r, int min, int max) {
		if (max<min) throw rejectRange(min, max);
		final Random r1 = ensureNotNull(r);

		return new ValueGenerator<Integer>("int(" + min + ", " + max + ")") {
			int range = max - min + 1;
			@Override
			public Integer makeNext()
			{
				return min + r1.nextInt(range);
			}
		};
	}

	/**
	 * Same inclusive int range as randInt, widened to Long. The bounds are ints, so values stay
	 * within int range.
	 */
	public static ValueGenerator<Long> randLong(Random r, int min, int max) {
		if (max<min) throw rejectRange(min, max);
		final Random r1 = ensureNotNull(r);

		return new ValueGenerator<Long>("long(" + min + ", " + max + ")") {
			int range = max - min + 1;
			@Override
			public Long makeNext()
			{
				return (long) (min + r1.nextInt(range));
			}
		};
	}

	/**
	 * Unbounded values straight from nextLong, with no range check.
	 */
	public static ValueGenerator<Long> randLong(Random r) {
		final Random r1 = ensureNotNull(r);

		return new ValueGenerator<Long>("long") {
			@Override
			public Long makeNext()
			{
				return r1.nextLong();
			}
		};
	}

	/**
	 * Uniform in [min, max), since nextDouble never returns 1. Equal bounds always give min.
	 */
	public static ValueGenerator<Double> randDouble(Random r, double min, double max) {
		if (max<min) throw rejectRange(min, max);
		final Random r1 = ensureNotNull(r);

		return new ValueGenerator<Double>("double(" + min + ", " + max + ")") {
			double range = max - min;
			@Override
			public Double makeNext()
			{
				return min + r1.nextDouble()*range;
			}
		};
	}

	/**
	 * Returns numbers from a random sub-range of [min,max), with the sub-range size varying from 1 to max-min.
	 */
	public static ValueGenerator<Integer> randSubRangeInt(Random r, final int min, final int max) {
		// The window is chosen once in the instance initializer and again on each randomise call.
		// makeNext then draws uniformly from [rMin, rMin+rRange) until the next randomise.
		if (max<min) throw rejectRange(min, max);
		final Random r1 = ensureNotNull(r);
		final int range = max - min;
		ValueGenerator<Integer> x = new ValueGenerator<Integer>("subrange(" + min + ", " + max + ")") {
			// rMin is the window start and rRange its width, which is at least 1.
			int rMin, rRange;
			{ randomise();}
			private int nextInFullRange(){return min + r1.nextInt(range);}
			@Override
			public Integer makeNext()
			{
				return rMin+r1.nextInt(rRange);
			}
			@Override
			public void randomise() {
				// Two points are drawn in [min, max). If they come out reversed the whole draw is
				// repeated recursively; otherwise their distance becomes the width, and an equal
				// pair is widened to 1. Points 40 and 70 give values 40 to 69.
				rMin = nextInFullRange();
				int rMax = nextInFullRange();
				if (rMax < rMin) {
					randomise();
				} else {
					rRange = rMax - rMin;
					if (rRange==0) rRange = 1;
				}
			}
		};
		return x;
	}

	/**
	 * Returns numbers from a random sub-range of [min,max) of the constant size rangeSize.
	 */
	public static ValueGenerator<Integer> randSubRangeInt(Random r, final int min, final int max, final int rangeSize) {
		if (max<min) throw rejectRange(min, max);
		if (max - min < rangeSize) {
			throw new IllegalArgumentException("difference between max and min is "+(max-min) +" less than range size of "+rangeSize);
		}
		final Random r1 = ensureNotNull(r);
		final int range = max - min;
		// Unlike the variable form, every window here has exactly rangeSize values, and only its
		// position changes on randomise.
		ValueGenerator<Integer> x = new ValueGenerator<Integer>("subrange(" + min + ", " + max+", size="+rangeSize+")") {
			int rMin;
			{ randomise();}
			private int nextInFullRange(){return min + r1.nextInt(range);}
			@Override
			public Integer makeNext()
			{
				return rMin+r1.nextInt(rangeSize);
			}
			@Override
			public void randomise() {
				// The window is centred on a random point and then pushed back inside. With min 0,
				// max 256 and size 5, point 254 becomes start 252; since 252+5 exceeds 256 the
				// start is set to 251, giving 251 to 255. A negative start is moved to 0.
				rMin = nextInFullRange();
				rMin -= rangeSize/2;
				if (rMin + rangeSize > max) {
					rMin = max - rangeSize;
				} else if (rMin < 0) {
					rMin = 0;
				}
			}
		};
		return x;
	}

	/**
	 * Defines an integrating VG with limits. xMax must be >= xMin.
	 * x0 is first returned value, should be in the range [xMin, xMax].
	 * dx is a VG of change in each step.
	 */
	public static ValueGenerator<Double> integrateLimited(final double x0, final ValueGenerator<Double> dx, final double xMin, final double xMax) {
		// Output lags the state by one step: makeNext returns the current x and only then adds a
		// step from dx, clamping the sum to [xMin, xMax].
		assert xMax >= xMin;
		return new ValueGenerator<Double>("integrateLimited(x0=" + x0 + ", x in [" + xMin +", "+xMax+"], dx=" + dx) {
			// The start is clamped too, so an x0 outside the limits begins at the nearest bound.
			double x = limit(x0);
			private double limit(double x) {return Math.min(xMax, Math.max(xMin, x));}
			@Override protected Double makeNext() {
				// With x0 5, steps of 3 and xMax 7, the outputs are 5, 7, 7, and so on.
				double y = x;
				x = limit(x + dx.next());
				return y;
			}
		};
	}

	/**
	 * Defines an integrating VG with limits. xMax must be >= xMin.
	 * x0 is first returned value, should be in the range [xMin, xMax].
	 * dx is a VG of change in each step.
	 */
	public static ValueGenerator<Long> integrateLimited(final long x0, final ValueGenerator<Long> dx, final long xMin, final long xMax) {
		assert xMax >= xMin;
		return new ValueGenerator<Long>("integrateLimited(x0=" + x0 + ", x in [" + xMin +", "+xMax+"], dx=" + dx) {
			long x = limit(x0);
			private long limit(long x) {return Math.min(xMax, Math.max(xMin, x));}
			@Override protected Long makeNext() {
				long y = x;
				x = limit(x + dx.next());
				return y;
			}
		};
	}

	/**
	 * Steps are normal with mean 0 and standard deviation sigma. r is used as given, with no null
	 * fallback.
	 */
	public static ValueGenerator<Double> gaussian(final Random r, final double sigma) {
		return new ValueGenerator<Double>("gaussian(" + sigma + ")") {
			@Override
			protected Double makeNext() { return r.nextGaussian() * sigma; }
		};
	}

	/**
	 * Defines a single random walk in one variable. Select xMax==xMin for a constant.
	 */
	public static ValueGenerator<Double> randWalk(Random r, double x0, double xMin, double xMax, double speed) {
		// speed becomes the standard deviation of each Gaussian step, and the walk is clamped to
		// [xMin, xMax].
		ValueGenerator<Double> dx = ValueGeneratorFactory.gaussian(r, speed);
		return ValueGeneratorFactory.integrateLimited(x0, dx, xMin, xMax);
	}

	/**
	 * Defines a single walk in one variable with steps drawn uniformly from [minStep, maxStep].
	 */
	public static ValueGenerator<Double> walk(Random rand, double start, double minStep, double maxStep) {
		// Bounds of plus and minus Double.MAX_VALUE leave the walk effectively unclamped. Each
		// step is uniform in [minStep, maxStep).
		ValueGenerator<Double> dx = ValueGeneratorFactory.randDouble(rand, minStep, maxStep);
		return ValueGeneratorFactory.integrateLimited(start, dx, -Double.MAX_VALUE, Double.MAX_VALUE);
	}

	/**
	 * Defines a single walk in one variable with steps drawn uniformly from [minStep, maxStep].
	 */
	public static ValueGenerator<Long> walk(Random rand, long start, int minStep, int maxStep) {
		// Steps come from randLong, so both step bounds are inclusive; bounds -1 and 1 move down,
		// stay or move up by one.
		ValueGenerator<Long> dx = ValueGeneratorFactory.randLong(rand, minStep, maxStep);
		return ValueGeneratorFactory.integrateLimited(start, dx, Long.MIN_VALUE, Long.MAX_VALUE);
	}

	/**
	 * Defines a single random walk in one variable.  Select xMax==xMin for a constant.
	 */
	public static ValueGenerator<Double> randWalk(Random r, double xMin, double xMax, double speed) {
		// Starts at the midpoint, so bounds 0 and 100 begin at 50.
		return ValueGeneratorFactory.randWalk(r, (xMax+xMin)/2, xMin, xMax, speed);
	}

	/**
	 * Defines a single random walk in one variable.  Select xMax==xMin for a constant.
	 */
	public static ValueGenerator<Long> randWalkLong(Random r, double xMin, double xMax, double speed) {
		return ValueGeneratorFactory.round(ValueGeneratorFactory.randWalk(r, xMin, xMax, speed));
	}

	/**
	 * Defines a single random walk in one variable.  Select xMax==xMin for a constant.
	 */
	public static ValueGenerator<Long> randWalkLong(Random r, double x0, double xMin, double xMax, double speed) {
		return ValueGeneratorFactory.round(randWalk(r, x0, xMin, xMax, speed));
	}

	/**
	 * Conversion uses longValue, which drops the fraction toward zero: 2.7 becomes 2 and -2.7
	 * becomes -2. A null source value stays null, and hasNext follows the source.
	 */
	public static ValueGenerator<Long> round(final ValueGenerator<Double> vg) {
		return new ValueGenerator<Long>("round(" + vg + ")"){
			public boolean hasNext() {
				return vg.hasNext();
			}

			@Override
			protected Long makeNext() {
				Double x = vg.next();
				return x==null ? null : x.longValue();
			}
		};
	}

	/**
	 * The same reference is returned on every call, so a mutable x is shared by all outputs.
	 */
	public static <X> ValueGenerator<X>  constant(final X x) {
		return new ValueGenerator<X>("const(" + x +")") {
			@Override
			public X makeNext() {
				return x;
			}
		};
	}

	/**
	 * Picks values by inverse cumulative lookup. probs holds the running total of each value's
	 * probability, and makeNext takes the first entry not below a uniform draw.
	 */
	public static class ChoiceValueGenerator<X> extends ValueGenerator<X> {
		/**
		 * Kept by reference, so shuffle reorders the caller's array as well.
		 */
		private final X values[];
		private Random r;
		private final double probs[];
		/**
		 * Null means uniform or randomised weights. A value means the power-law skew from
		 * setSkewed is in force, and randomise then only shuffles.
		 */
		private Double alpha;
		public X[] getValues(){return values;}
		public ChoiceValueGenerator(Random r, X[] values, Integer limit) {
			super("choice(" + JsonHelper.jsonOneLine(values) + ")", limit);
			this.r = r;
			this.values = values;
			probs = new double[values.length];
			setUniform();
		}
		public ChoiceValueGenerator(Random r, X[] values) {
			super("choice(" + JsonHelper.jsonOneLine(values) + ")");
			this.r = r;
			this.values = values;
			probs = new double[values.length];
			setUniform();
		}
		/**
		 * Under skew, randomise keeps the rank weights and only reassigns which value holds each
		 * rank. Otherwise it builds running sums of fresh uniform random weights and divides by
		 * the last sum, giving a new random distribution.
		 */
		@Override public void randomise(){
			if (alpha!=null){
				shuffle();
			} else {
				double total = 0;
				final double[] pp = new double[probs.length];
				for (int i=0; i<pp.length; i++){
					total += pp[i] = total + r.nextDouble();
					total = pp[i];
				}
				for (int i=0; i<pp.length; i++){
					probs[i] = pp[i] / total;
				}
				// Forcing the last entry to 1 keeps rounding from leaving a draw near 1 without a
				// matching index.
				probs[probs.length-1] = 1;
			}
		}
		/**
		 * Declared final because the constructors call it. The cumulative steps are 1/n, so four
		 * values give probs 0.25, 0.5, 0.75, 1.
		 */
		public final void setUniform(){
			alpha = null;
			final double dp = 1D/values.length;
			for (int i=0; i<values.length; i++) {
				probs[i] = (i+1)*dp;
			}
			probs[probs.length - 1] = 1;
		}
		/**
		 * Value i gets weight (i+1)^-alpha, so earlier values are chosen more often. With alpha 1
		 * and three values, weights 1, 0.5 and 0.333 sum to 1.833, giving probs of about 0.545,
		 * 0.818 and 1.
		 */
		public void setSkewed(double alpha){
			if (alpha <= 0) throw new IllegalArgumentException("Illegal alpha value ("+alpha+"), must be positive.");
			this.alpha = alpha;
			final double[] p = new double[probs.length];
			for (int i=0; i<probs.length; i++) {
				p[i] = (i>0 ? p[i-1] : 0d) + Math.pow(i+1, -alpha);
			}
			for (int i=0; i<probs.length; i++){
				probs[i] = p[i]/p[p.length-1];
			}
			probs[p.length -1] = 1;
		}
		/**
		 * The permuted copy is built in a scratch array first, because writing straight into
		 * values would overwrite entries still to be read. probs is untouched, so under skew this
		 * changes which values are common.
		 */
		public void shuffle() {
			int[] order = Utils.randomPermutation(r, values.length);
			Object[] o = new Object[values.length];
			for (int i=0; i<order.length; i++){
				o[i] = values[order[i]];
			}
			for (int i=0; i<order.length; i++){
				values[i] = (X)o[i];
			}
		}
		@Override
		public X makeNext() {
			// binarySearch returns the index on an exact hit and -(insertion point)-1 otherwise;
			// the conversion yields the first entry greater than rnd. With probs 0.25, 0.5, 0.75,
			// 1, a draw of 0.6 gives -3, which becomes index 2.
			double rnd = r.nextDouble();
			int index = Arrays.binarySearch(probs, rnd);
			if (index < 0) index = -1 - index;
			return values[index];
		}
	}

	/**
	 * Emits startTime first, then advances by one dt draw per call. randomise is passed on to dt
	 * only.
	 */
	public static ValueGenerator<Long> timeIterator(final long startTime, final ValueGenerator<Integer> dt) {
		return new ValueGenerator<Long>("timeIt(t0=" + startTime + ", dt=" + dt + ")") {
			long curr = startTime;
			@Override
			public Long makeNext() {
				// The finally block runs after the return value is captured, so the caller gets
				// the old curr and the increment applies to the next call.
				try {
					return curr;
				} finally {
					curr += dt.next();
				}
			}
			public void randomise() { dt.randomise(); }
		};
	}

	/**
	 * Multiplex values from sources into a stream of vectors, hasNext AND's the hasNext of the component VGs.
	 */
	public static ValueGenerator<Object[]> mux(final ValueGenerator<?>[] vgs) {
		// Each output is a new array with one element per source, in source order, so index i
		// always comes from vgs[i].
		return new ValueGenerator<Object[]>("mux"+JsonHelper.jsonOneLine(vgs)) {
			// Pushing the limit to every source keeps their counts aligned with the multiplexed
			// stream.
			public void setLimit(Integer limit) {
				super.setLimit(limit);
				for (int i=0; i<vgs.length; i++) vgs[i].setLimit(limit);
			}

			public boolean hasNext() { for(int i=0; i<vgs.length; i++) if (!vgs[i].hasNext()) return false; return true; }

			@Override
			public Object[] makeNext() {
				Object[] x = new Object[vgs.length];
				for(int i=0; i<x.length; i++) x[i] = vgs[i].next();
				return x;
			}

			public void randomise() { for(int i=0; i<vgs.length; i++) vgs[i].randomise(); }
		};
	}

	/**
	 * Applies f to each source value. Limit, hasNext and randomise all delegate to the source, so
	 * the mapped stream ends when the source does.
	 */
	public static <X, Y> ValueGenerator<Y> map(final Function<X,Y> f, final ValueGenerator<X> vg) {
		return new ValueGenerator<Y>("map(" + vg + ", f=" + f + ")") {
			public void setLimit(Integer limit) { super.setLimit(limit); vg.setLimit(limit); }
			public boolean hasNext() { return vg.hasNext(); }
			@Override
			public Y makeNext() { return f.apply(vg.next()); }
			public void randomise() { vg.randomise(); }
		};
	}

	/**
	 * Map values from vg into JSON strings.
	 */
	public static ValueGenerator<String> json(final ValueGenerator vg) {
		return map(JsonHelper.fJsonOneLine(), vg);
	}

	/**
	 * Copies the elements in order into a new JSONArray.
	 */
	private static Function<Object[],JSONArray> fJSONArrayOfObjectArray = new Function<Object[],JSONArray>() {
		public JSONArray apply(Object[] o) {
			JSONArray a = new JSONArray();
			for(int i=0; i<o.length; i++) a.add(o[i]);
			return a;
		}
	};

	public static ValueGenerator<JSONArray> jsonArray(ValueGenerator<Object[]> vg) {
		return map(fJSONArrayOfObjectArray, vg);
	}

	/**
	 * The row is turned into an object by the table's types. When includeTable is set, the table
	 * name is added under the key "name".
	 */
	private static Function<Object[],JSONObject> fJSONObjectOfObjectArray(final TableDef tableDef, final boolean includeTable) {
		return new Function<Object[],JSONObject>() {
			public JSONObject apply(Object[] o) {
				JSONObject jo = tableDef.types().asJSONObject(o);
				if(includeTable) jo.put("name", tableDef.name);
				return jo;
			}
		};
	}

	/**
	 * Produces JSONObject rows tagged with the table name, not arrays.
	 */
	public static ValueGenerator<JSONObject> jsonArray(final TableDef tableDef, ValueGenerator<Object[]> vg) {
		return map(fJSONObjectOfObjectArray(tableDef, true), vg);
	}

	/**
	 * Produces event timestamps from a fixed starting instant in the default time zone. The gaps
	 * between events shrink around midday and vary over the year.
	 */
	public static ValueGenerator<Long> diurnal(final Random r) {
		final Calendar c = Calendar.getInstance();
		c.set(2012,0,1,0,0,0);
		return new ValueGenerator<Long>("diurnal") {
			long lastEventTime = c.getTimeInMillis();
			double hourScale = Math.PI / 12;
			double yearScale = 0.01721420632103996;

			// The hour factor 3-2cos(hour*pi/12) runs from 1 at midnight to 5 at noon, and the day
			// factor 2+sin(...) lies between 1 and 3. The gap is 500 ms plus 100 times a draw
			// below 20000/rate. At noon with a day factor of 2, rate 10 caps the draw at 1999, so
			// gaps reach about 200 s; at midnight on the same day, rate 2 allows gaps up to about
			// 1000 s.
			protected void advance() {
		        // The calendar captured from the factory is reset to the last event on every call,
		        // so hour and day follow the generated time, not the wall clock.
		        c.setTimeInMillis(lastEventTime);
		        int hour = c.get(Calendar.HOUR_OF_DAY);
		        int day = c.get(Calendar.DAY_OF_YEAR);
		        double rate = 3-2*Math.cos(hour*hourScale);
		        rate *= 2+Math.sin(day*yearScale);
				lastEventTime += 500+100*r.nextInt((int)(20000.0D/rate));
			}

			@Override
			public Long makeNext() {
				advance();
				return lastEventTime;
			}
		};
	}

	/**
	 * Wall clock plus 0 or 1 ms.
	 */
	public static ValueGenerator<Long> realtime(final Random r) {
		return new ValueGenerator<Long>("realtime") {
			private Random random = r;

			@Override
			public Long makeNext() {
				return System.currentTimeMillis() + (long) random.nextInt(2);
			}
		};
	}

	/**
	 * Timestamps from t in steps of exactly 1000 ms.
	 */
	public static ValueGenerator<Long> marchOfTime(long t) {
		return ValueGeneratorFactory.timeIterator(t, ValueGeneratorFactory.constant(1000));
	}

	/**
	 * Builds a value generator for each dimension and multiplexes them.
	 */
	public static ValueGenerator<Object[]> canonicalVG(Random r, Dimension<?,?>[] d) {
		// One generator per dimension, combined by mux so each output row is an Object[] in
		// dimension order.
		ValueGenerator<?>[] vgs = new ValueGenerator[d.length];
		for(int i=0; i<vgs.length; i++) vgs[i] = canonicalVG(r, d[i]);
		return mux(vgs);
	}

	/**
	 * Returns a sensible default value generator for the chosen dimension.
	 */
	public static ValueGenerator canonicalVG(Random r, Dimension<?,?> d) {
		return canonicalVG(r, d, null);
	}

	/**
	 * Returns a sensible default value generator for the chosen dimension, execpt where the
	 * string opt contains an explicit value generator spec.
	 */
	@SuppressWarnings("unchecked")
	public static ValueGenerator canonicalVG(Random rand, final Dimension dim, String opt) {
		// An empty option is treated as absent and falls back to the first entry of getOptions for
		// the dimension type, such as "range(0;1000)" for a LongDim.
		if("".equals(opt)) opt = null;
		String option = (opt==null ? getOptions(dim)[0] : opt);

		// The text between "const(" and the first ')' is parsed by the dimension itself, so the
		// constant has the dimension's own type.
		if(option.startsWith("const(")) {
			String vStr = Utils.strip(option.substring(6, option.indexOf(")")));
			Object o = dim.parse(vStr).value();
			return constant(o);
		}
		else if(option.startsWith("range(")) {
			// Range options put ';' between the bounds, as in "range(0;100)", and the end bound
			// stops at the first ')'.
			int index = option.indexOf(";");
			if(index<0) throw new IllegalArgumentException("No ';' range separator found in vg option '"+option+"'");
			String start = Utils.strip(option.substring(6, index));
			String end = Utils.strip(option.substring(index+1, option.indexOf(")")));
			// A null start means the current time, and a null end leaves the upper bound as the
			// clock at each draw.
			if (dim instanceof TimeDim) {
				Long s = start==null ? System.currentTimeMillis() : Long.parseLong(start);
				Long e = end==null ? null : Long.parseLong(end);
				return randTimestamp(rand, s, e);
			} else if (dim instanceof LongDim) {
				// Bounds are parsed as int, and randLong treats both as inclusive.
				int s = Integer.parseInt(start);
				int e = Integer.parseInt(end);
				return randLong(rand, s, e);
			} else if (dim instanceof DoubleDim || dim instanceof DecimalDim) {
				double s = Double.parseDouble(start);
				double e = Double.parseDouble(end);
				return randDouble(rand, s, e);
			} else if (dim instanceof StringDim) {
				try {
					int s = Integer.parseInt(start);
					int e = Integer.parseInt(end);
					return stringOf(randLong(rand, s, e));
				} catch(Exception exn) {
					try {
						double s = Double.parseDouble(start);
						double e = Double.parseDouble(end);
						return stringOf(randDouble(rand, s, e));
					} catch(Exception exn2){}
				}
			}
			throw new IllegalArgumentException("Cannot generate range values on a non range dimension");
		}
		else if(option.startsWith("choose(") || option.startsWith("choice(")) {
			// "choose(" and "choice(" are both seven characters long, so one substring offset
			// serves either. LongDim and DoubleDim values are parsed as numbers; every other
			// dimension keeps the raw strings.
			String cStr = Utils.strip(option.substring(7, option.indexOf(")")));
			String[] csArray = cStr.split(";");
			Object[] choices = new Object[csArray.length];
			for(int i=0; i<csArray.length; i++) {
				if(dim instanceof LongDim) choices[i] = Long.parseLong(csArray[i]);
				else if(dim instanceof DoubleDim) choices[i] = Double.parseDouble(csArray[i]);
				else choices[i] = csArray[i];
			}
			return new ChoiceValueGenerator(rand, choices);
		}
		else if(option.startsWith("walk(")) {
			// Expects "walk(start;minStep;maxStep)". The dimension parses the start and the result
			// is cast to its typed wrapper; the step bounds are parsed separately. "walk-0-100-1"
			// from getOptions has no parenthesis, so it skips this branch and reaches the LongDim
			// branch below.
			String cStr = Utils.strip(option.substring(5, option.indexOf(")")));
			String[] csArray = cStr.split(";");
			if (csArray.length != 3) {
				throw new IllegalArgumentException("Three parameters needed for walk(start, min, max)");
			}
			Object start = dim.parse(csArray[0]);
			if(dim instanceof LongDim) {
				int min = Integer.valueOf(csArray[1]);
				int max = Integer.valueOf(csArray[2]);
				return walk(rand, ((LongType) start).value(), min, max);
			} else if(dim instanceof DoubleDim) {
				double min = Double.valueOf(csArray[1]);
				double max = Double.valueOf(csArray[2]);
				return walk(rand, ((DoubleType) start).value(), min, max);
			} else {
				throw new IllegalArgumentException("Random walk does not apply to type "+dim.getClass().getSimpleName());
			}
		}
		else if(dim instanceof TimeDim) {
			// "one-second-march" starts at now and adds gaps drawn from a random window inside
			// [10, 1000) ms. An unmatched time option falls through to the final exception.
			if("one-second-march".equals(option)) return timeIterator(System.currentTimeMillis(), randSubRangeInt(rand, 10, 1000));
			else if("diurnal".equals(option)) return diurnal(rand);
			else if("realtime".equals(option)) return realtime(rand);
		}
		else if(dim instanceof PathDim) {
			PathDim pd = (PathDim)dim;
			// "filechoice" is tested before "file" because it also starts with "file".
			// substring(11) skips the name and one separator, so "filechoice-epa.txt" looks up
			// "epa.txt" under the traces directory. A failure is logged and returns null instead
			// of throwing.
			if(option.startsWith("filechoice")){
				try {
					File f = FileUtils.findFile("traces" + File.separator + option.substring(11));
					String file = f.getAbsolutePath();
					return ValueGeneratorFactory.choiceFromFile(rand, file, true);
				} catch (Exception e) {
					logger.error("Could not create path value generator from '" + option + "': " + e.getMessage(), e);
					return null;
				}

			}
			else if(option.equals("dc-rack-m")){
				// Cycles in order through all 8 x 32 x 32 = 8192 combined paths.
				return product("/", new String[]{"dc","rack","m"}, new int[]{8,32,32});
			}
			else if(option.startsWith("file")){
				try {
					// substring(5) skips "file" and one separator character. Lines are
					// URL-encoded, and the generator ends at end of file.
					File f = FileUtils.findFile("traces" + File.separator + option.substring(5));
					String file = f.getAbsolutePath();
					return ValueGeneratorFactory.readStringsFromFile(file, true);
				} catch (Exception e) {
					logger.error("Could not create path value generator from '" + option + "': " + e.getMessage(), e);
					return null;
				}
			}
			else if(option.startsWith("twoints")){
				// Both slots share one generator, so each path is two successive draws from it,
				// such as "/17/904211".
				ValueGenerator<?> vgs[] = new ValueGenerator[2];
				vgs[0] = randInt(rand, 0, 1000000);
				vgs[1] = vgs[0];
				return randomPath(vgs, "/");
			}
			else{
				// Uses the dimension's own delimiter character.
				String delim = pd.delimiter()+"";
				return randomPath(rand, delim);
			}
		}
		else if(dim instanceof EnumDim) {
			// Uniform over the declared enum choices; the option string is not consulted here.
			EnumDim ed = (EnumDim)dim;
			List<String> choices = ed.choices;
			String[] c = choices.toArray(new String[choices.size()]);
			return new ChoiceValueGenerator<String>(rand, c);
		}
		else if(dim instanceof StringDim || dim instanceof BagDim){
			ValueGenerator<String> vg = null;

			// "ip_skewed" also starts with "ip", so the suffix decides between the skewed pool and
			// the windowed generator.
			if (option.startsWith("ip")){
				if(option.endsWith("skewed"))
					vg = ipSkewed(rand, 1.5);
				else
					vg = ValueGeneratorFactory.ip(rand);
			}
			else if("get/post".equals(option)){
				vg = new ChoiceValueGenerator<String>(rand, new String[]{"GET", "POST"});
			}
			else if("ok/error".equals(option)){
				vg = new ChoiceValueGenerator<String>(rand, new String[]{"OK", "ERROR"});
			}
			else if("A-E".equals(option)){
				vg = new ChoiceValueGenerator<String>(rand, new String[]{"A", "B", "C", "D", "E"});
			}
			else if(option.startsWith("id")){
				// "id(20)" yields 20 ids, and without parentheses 10 are used. The greedy group
				// still ends at the last ')', so "id(20)_skewed" parses 20. Ids are zero-padded to
				// four digits, so 0 becomes "0000".
				int num_ids = 10;
				Matcher m = Pattern.compile("id\\((.*)\\)").matcher(option);
				if (m.find()) {
					num_ids = Integer.parseInt(m.group(1));
				}
				logger.debug("option=" + option + " num_ids=" + num_ids);
				String[] ids = new String[num_ids];
				for (int i = 0; i < num_ids; i++) {
					ids[i] = String.format("%04d", i);
				}
				if(option.endsWith("skewed")){
					ChoiceValueGenerator<String> x = new ChoiceValueGenerator<String>(rand, ids);
					// With alpha 1.5 and ten ids, the first id has weight 1 and the tenth about
					// 0.032.
					x.setSkewed(1.5);
					vg = x;
				}
				else {
					vg = new ChoiceValueGenerator<String>(rand, ids);
				}
			}
			else if(option.startsWith("filechoice")){
				try {
					File f = FileUtils.findFile("traces" + File.separator + option.substring(11));
					String file = f.getAbsolutePath();
					vg = ValueGeneratorFactory.choiceFromFile(rand, file, false);
				} catch (Exception e) {
					logger.error("Could not create value generator from '" + option + "': " + e.getMessage(), e);
					vg = null;
				}
			}
			else if(option.startsWith("country")){
				String[] c = new String[]{"UK", "USA", "Canada", "France", "Germany", "China", "Egypt", "Brazil", "India", "Australia"};
				if(option.endsWith("skewed")){
					ChoiceValueGenerator<String> x = new ChoiceValueGenerator<String>(rand, c);
					x.setSkewed(1.5);
					vg = x;
				}
				else {
					vg = new ChoiceValueGenerator<String>(rand, c);
				}
			}
			else if(option.startsWith("music")){
				String[] c = new String[]{"classical", "country", "dance", "folk", "hip hop", "jazz", "pop", "rock", "world"};
				if(option.endsWith("skewed")){
					ChoiceValueGenerator<String> x = new ChoiceValueGenerator<String>(rand, c);
					x.setSkewed(1.5);
					vg = x;
				}
				else {
					vg = new ChoiceValueGenerator<String>(rand, c);
				}
			}
			else {
				throw new IllegalArgumentException("Unknown value generator type '" + option + "' for dimension type "+dim.getClass());
			}

			// An unmatched option is rejected above. BagDim wraps the string generator in bags of 1
			// to 9 items.
			if (dim instanceof StringDim) return vg;
			return ValueGeneratorFactory.bagify(rand, vg, 1, 10);
		}
		else if(dim instanceof LongDim){
			// "for" and "inc" behave the same. With no parameters the count starts at 0 and steps
			// by 1; one parameter sets the start; two set the start and then the increment, so 5
			// and 2 give 5, 7, 9. Non-numeric values or more than two parameters raise
			// ParseException.
			if (option.startsWith("for") || option.startsWith("inc")){
				final Pair<String, String[]> np = ParseUtils.nameParamArray(option, true);
				String[] params = new String[0];
				if (np != null && np.getValue() != null) {
					params = np.getValue();
				}
				int start = 0, inc = 1;
				try {
					switch (params.length) {
						case 0: break;
						case 1: start = Integer.parseInt(params[0]); break;
						case 2: inc = Integer.parseInt(params[1]); start = Integer.parseInt(params[0]); break;
						default: throw new ParseException("Too many params for '" + option + "' -- expected at most 2.");
					}
				} catch (NumberFormatException e) {
					throw new ParseException("Unable to parse parameters as numeric '" + option + "'");
				}

				return ValueGeneratorFactory.forVG(start, inc);
			}
			else if (option.startsWith("walk")){
				// A "walk-min-max-speed" Gaussian walk, converted to long by round.
				return round(walk(rand, option));
			}
		}

		throw new IllegalArgumentException("Unknown value generator type '" + option + "' for dimension type "+dim.getClass());
	}

	/**
	 * Keeps the source's description and renders each value with Utils.toString. It calls the
	 * source's makeNext directly, not next.
	 */
	public static ValueGenerator<String> stringOf(final ValueGenerator vg) {
		return new ValueGenerator<String>(vg.describe) {
			@Override
			protected String makeNext() {
				Object obj = vg.makeNext();
				return Utils.toString(obj);
			}
		};
	}

	/**
	 * An arithmetic sequence with no end: start, start+increment, and so on.
	 */
	public static ValueGenerator<Long> forVG(final long start, final long increment){
		return new ValueGenerator<Long>("for(" + start + "; "+increment+")") {
			long x = start;
			@Override
			protected Long makeNext() {
				long y = x;
				x += increment;
				return y;
			}
		};
	}

	/**
	 * Each output is the one-line JSON text of a list of n source values, with n uniform in
	 * [minItems, maxItems); maxItems itself is never reached.
	 */
	public static <X> ValueGenerator<String> bagify(final Random r, final ValueGenerator<X> vg, final int minItems, final int maxItems) {

		final int range = maxItems - minItems;
		assert range >= 0;
		return new AbstractVGAdapter<String, X>("bagify("+vg.toString()+", min="+minItems+", max="+maxItems+")", vg){
			@Override protected String makeNext() {
				int n = minItems+r.nextInt(range);
				List<X> list = vg.get(n);
				return JsonHelper.jsonOneLine(list);
			}
		};
	}


	/**
	 * Expects four '-' separated fields. "walk-0-100-1" gives bounds 0 and 100, speed 1, and a
	 * start at the midpoint 50.
	 */
	public static ValueGenerator<Double> walk(Random r, String options){
		String[] s = options.split("-");
		if (s.length != 4) throw new IllegalArgumentException("Incorrect format for walk value generator.  Expected 'walk-min-max-speed', found '"+options+"'");
		double xMin = Double.parseDouble(s[1]);
		double xMax = Double.parseDouble(s[2]);
		double speed = Double.parseDouble(s[3]);

		return ValueGeneratorFactory.randWalk(r, xMin, xMax, speed);

	}

	/**
	 * The first entry of each array is the default canonicalVG uses when no option is given. Each
	 * array lists the options accepted for that dimension type.
	 */
	public static String[] getOptions(Dimension d) {
		assert d != null;
		if (d instanceof EnumDim) {
			return new String[] { "default" };
		} else if (d instanceof StringDim || d instanceof BagDim) {
			return new String[] {"ip_skewed", "ip", "music", "music_skewed", "filechoice-usernames.txt", "filechoice-songs.txt", "id(10)", "id(10)_skewed", "id(20)", "id(20)_skewed", "id(100)", "id(100)_skewed", "id(10000)", "get/post", "ok/error", "country", "A-E"};
		} else if (d instanceof TimeDim) {
			return new String[] {"realtime", "one-second-march", "diurnal"};
		} else if (d instanceof PathDim) {
			return new String[] {"default", "twoints", "filechoice-epa.txt", "dc-rack-m", "filechoice-country-city.txt"};
		} else if (d instanceof LongDim) {
			return new String[] {"range(0;1000)", "range(0;100)", "range(0;10)", "choice(0;1)", "walk-0-100-1"};
		} else if (d instanceof DoubleDim || d instanceof DecimalDim) {
			return new String[] {"range(0;1000)", "range(0;100)", "range(0;1)"};
		} else {
			throw new IllegalArgumentException("No known value generators for dimension type '" + d.getClass() + "'");
		}
	}

	/**
	 * Each name is the prefix plus the index left-padded with zeros to Utils.digits(n) characters,
	 * so all names in the set have the same width.
	 */
	public static String[] prefix(String prefix, int n) {
		int digits=Utils.digits(n);
		String[] x = new String[n];
		for(int i=0; i<n; i++) x[i] = prefix + padZero(digits, ""+i);
		return x;
	}

	/**
	 * Finite: yields each padded name once, after which hasNext turns false.
	 */
	public static ValueGenerator<String> prefixOnce(final String prefix, final int n) {
		final int digits= Utils.digits(n);
		return new ValueGenerator<String>("prefix(" + n +")") {
			int i = 0;
			@Override
			public boolean hasNext(){ return i<n; }
			protected String makeNext() { return prefix + padZero(digits, ""+i++); }
		};
	}

	/**
	 * Steps the indices like an odometer, with the first dimension changing fastest, and every
	 * entry starts with delim. Choices {a,b} and {x,y} with "/" give "/a/x", "/b/x", "/a/y",
	 * "/b/y". The count is the product of the choice counts, so an empty dimension gives an empty
	 * result.
	 */
	public static String[] productList(String delim, String[][] choicesPerDimension) {
		int numChoices=1;
		for(int i=0; i<choicesPerDimension.length; i++) numChoices *= choicesPerDimension[i].length;

		int[] indices = new int[choicesPerDimension.length];

		String[] composed = new String[numChoices];
		for (int i=0; i<numChoices; i++) {
			StringBuilder sb = new StringBuilder();
			for (int j=0; j<indices.length; j++) {
				sb.append(delim).append(choicesPerDimension[j][indices[j]]);
			}
			composed[i] = sb.toString();
			// Increment indices;
			int k=0;
			boolean overflow = false;
			do {
				// Carry step: an index that reaches its length wraps to 0 and bumps the next one.
				// The final wrap pushes k past the end, which stops the loop.
				indices[k]++;
				overflow = indices[k] == choicesPerDimension[k].length;
				if (overflow) indices[k] = 0;
				if (indices[k]==0) k++;
			} while (k<indices.length && overflow);
		}
		return composed;
	}

	/**
	 * Dimension i gets size[i] padded names built from prefix[i]; prefix and size are read in
	 * step.
	 */
	public static String[] productList(String delim, String[] prefix, int[] size) {
		String[][] choices = new String[prefix.length][];
		for(int i=0; i<choices.length; i++) choices[i] = prefix(prefix[i], size[i]);
		return productList(delim, choices);
	}

	public static ValueGenerator<String> product(String delim, String[] prefix, int[] size) {
		return repeat(productList(delim, prefix, size));
	}

	/**
	 * Cycles through the array forever in order. Null or empty input returns null rather than a
	 * generator.
	 */
	public static <X> ValueGenerator<X> repeat(final X[] choices){
		if (choices == null || choices.length == 0) return null;

		return new ValueGenerator<X>("repeat" + JsonHelper.jsonOneLine(choices)) {
			int i;
			@Override
			protected X makeNext() {
				X x = choices[i];
				i = (i + 1) % choices.length;
				return x;
			}
			@Override
			public String toString(){
				return "repeat " + JsonHelper.jsonOneLine(choices);
			}
		};
	}

	/**
	 * Yields each element once, then reports no more. Null or empty input returns null.
	 */
	public static <X> ValueGenerator<X> once(final X[] choices){
		if (choices == null || choices.length == 0) return null;

		return new ValueGenerator<X>("once" + JsonHelper.jsonOneLine(choices)) {
			int i;
			@Override
			public boolean hasNext(){
				return i < choices.length;
			}
			@Override
			protected X makeNext() {
				return choices[i++];
			}
			@Override
			public String toString(){
				return "once "+JsonHelper.jsonOneLine(choices);
			}
		};
	}

	/**
	 * Widens Integer to Long and keeps null as null.
	 */
	public static Function<Integer,Long> upIL = new Function<Integer,Long>() {
		@Override public Long apply(Integer i) {
			return i==null ? null : Long.valueOf(i);
		}
	};

	public static ValueGenerator<String> readStringsFromFile(String fileName, final boolean encode) throws IOException {
		File file = FileUtils.findFile(fileName);
		return readStringsFromFile(file, encode);
	}

	/**
	 * The generator closes the reader once it reaches end of file.
	 */
	public static ValueGenerator<String> readStringsFromFile(File file, final boolean encode) throws IOException {
		BufferedReader r = new BufferedReader(new FileReader(file));
		return makeFromReader(r, encode);
	}

	/**
	 * Each line is parsed into a JSONObject by JsonHelper.JSONIFY.
	 */
	public static ValueGenerator<JSONObject> readJsonfromFile(String fileName, final boolean encode) throws IOException {
		ValueGenerator<String> vg = readStringsFromFile(fileName, encode);
		return map(JsonHelper.JSONIFY, vg);
	}

	/**
	 * Opens fileName directly, without the FileUtils lookup used by readStringsFromFile. Every
	 * line is loaded into memory, and a uniform choice is made among them.
	 */
	public static ChoiceValueGenerator<String> choiceFromFile(Random rand, String fileName, final boolean encode) throws IOException {
		BufferedReader r = new BufferedReader(new FileReader(fileName));
		List<String> l = new ArrayList<String>();
		String s = null;
		while ((s=r.readLine())!=null) {l.add(s);}
		r.close();
		ChoiceValueGenerator<String> vg = new ChoiceValueGenerator<String>(rand, l.toArray(new String[0]));
		// Shuffling leaves uniform odds unchanged, but it matters if setSkewed is called later,
		// because that method weights by position.
		vg.shuffle();
		return vg;
	}

	/**
	 * Keeps one line of lookahead in next. The initializer reads the first line, and each makeNext
	 * returns the held line and then reads the following one, so hasNext is true only while a line
	 * is held. At end of input the reader is closed and the limit set to 0; a read error is logged
	 * and also ends the stream.
	 */
	public static ValueGenerator<String> makeFromReader(final BufferedReader r, final boolean encode) {

		return new ValueGenerator<String>("reader") {
			String next = null;
			{advance();}
			private void advance() {
				try {
					next = r.readLine();
					if(next!=null) {
						if(encode) {
							// URL-encodes with UTF-8; for example, a space becomes "+".
							next = URLEncoder.encode(next, "utf8");
						}
					} else{
						r.close();
						setLimit(0);
					}
				} catch (IOException e) {
					next=null;
					logger.error(e.getMessage(), e);
				}
			}
			@Override public boolean hasNext() {return next != null ;}
			@Override protected String makeNext() { String n = next; advance(); return  n;}
		};
	}

	public static ValueGenerator<String> randomPath(Random r, String delim) {
		// A drawn null ends the path, so each part after the first has a one-in-five chance of
		// stopping it.
		ValueGenerator<String> nextPart = new ChoiceValueGenerator<String>(r, new String[] { null, "foo", "bar", "clout", "nibble" });
		return randomPath(nextPart, delim);
	}

	/**
	 * Builds one segment per generator, joined by delim with a leading delim. The stream ends when
	 * this generator's own hasNext or any source's hasNext is false.
	 */
	public static ValueGenerator<String> randomPath(final ValueGenerator[] vgs, final String delim) {
		return new ValueGenerator<String>("path"+JsonHelper.jsonOneLine(vgs)) {
			@Override
			public boolean hasNext() {
				if(!super.hasNext()) return false;
				for(int i=0; i<vgs.length; i++) {if(!vgs[i].hasNext()) return false;}
				return true;
			}

			@SuppressWarnings("unchecked")
			@Override
			protected String makeNext() {
				StringBuilder sb = new StringBuilder();
				sb.append(delim);
				for(int i=0; i<vgs.length; i++) {
					sb.append(vgs[i].next());
					if(i<vgs.length-1) sb.append(delim);
				}
				return sb.toString();
			}
		};

	}

	public static ValueGenerator<String> randomPath(ValueGenerator<String> nextPart, final String delim) {
		final ValueGenerator<String> nP = nextPart;
		// Paths have at most four parts.
		final int maxDepth = 4;

		return new ValueGenerator<String>("path(" + nP + ", delim=" + delim+")") {
			@Override
			public String makeNext() {
				// Recursion builds the path part by part. An empty result is returned as the bare
				// delimiter.
				String s = makeNext(0, "");
				if (s.equals("")) return delim;
				return s;
			}

			public String makeNext(int depth, String x) {
				// Only the first part is redrawn when null. At deeper levels a null ends the path,
				// so draws of "foo", "bar", null give "/foo/bar".
				if (depth >= maxDepth) return x;
				String part = null;
				int checks = 0;
				do {
					part = nP.next();
				} while (depth == 0 && part == null && checks++<1000);
				if(checks==1000) {
					throw new ServerException("It took 1000 attempts to find a non-null first part for a path!");
				}
				if (part == null) return x;
				return makeNext(depth + 1, x + delim + part);
			}
			@Override
			public void randomise(){
				nP.randomise();
			}
		};
	}

	public static ValueGenerator<String> ip(Random r) {
		int ra = 5;
		// Each octet comes from its own window of five consecutive values within 0 to 255.
		// Addresses therefore cluster in a small block until randomise moves the windows.
		final ValueGenerator<Integer> rb1 = randSubRangeInt(r, 0, 256, ra);
		final ValueGenerator<Integer> rb2 = randSubRangeInt(r, 0, 256, ra);
		final ValueGenerator<Integer> rb3 = randSubRangeInt(r, 0, 256, ra);
		final ValueGenerator<Integer> rb4 = randSubRangeInt(r, 0, 256, ra);
		return new ValueGenerator<String>("ip") {
			@Override
			public String makeNext() {
				return rb1.next() + "." + rb2.next() + "." + rb3.next() + "." + rb4.next();
			}
			@Override
			public void randomise(){
				rb1.randomise();
				rb2.randomise();
				rb3.randomise();
				rb4.randomise();
			}
		};
	}

	public static ValueGenerator<String> ipSkewed(Random r, double alpha) {
		// Both bounds are inclusive, so every octet is uniform over 0 to 255.
		final ValueGenerator<Integer> rb = randInt(r, 0, 255);

		ValueGenerator<String> ip = new ValueGenerator<String>("ip_skewed") {
			@Override
			public String makeNext() {
				return rb.next() + "." + rb.next() + "." + rb.next() + "." + rb.next();
			}
		};
		// A pool of random addresses is collected under a limit of 1000 and then served through a
		// skewed choice, so a few addresses dominate. Random draws can repeat, so the pool may
		// hold duplicates.
		ip.setLimit(1000);
		String[] allIps = ip.gatherAll(new String[0]);
		ChoiceValueGenerator<String> c = new ChoiceValueGenerator<String>(r, allIps);
		c.setSkewed(alpha);
		return c;
	}

	/**
	 * Left-pads with zeros to length, so length 3 turns "7" into "007". A null string yields
	 * length zeros, and a longer string is left as it is.
	 */
	private static String padZero(int length, String str) {
		if (str == null) return StringUtils.repeat("0", length);
		return StringUtils.leftPad(str, length, "0");
	}


}
