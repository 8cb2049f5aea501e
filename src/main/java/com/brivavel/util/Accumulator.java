/*
 * Strategies for merging an old and a new counter value into one. Each constant is a stateless
 * anonymous implementation whose toString returns its own name. Most of them treat a null argument
 * as absent and return the other one, so merging with null leaves a value unchanged, and two nulls
 * give null. CompoundAccumulator applies a separate strategy at each position of an Object array
 * and checks that both arrays match its length.
 */
package com.brivavel.util;

import com.brivavel.analytics.server.ServerException;

import java.util.Arrays;

/**
 * Defines how to merge two values in counters.
 */
public interface Accumulator<X> {

	/**
	 * keeps the new value, unless it is null
	 */
	Accumulator overwrite = new Accumulator() {
		@Override
		public Object accumulate(Object oldValue, Object newValue) {
			// A null new value does not erase an existing one; overwrite(5, null) returns 5, while
			// overwrite(5, 7) returns 7.
			if (newValue == null)
				return oldValue;
			return newValue;
		}

		@Override
		public String toString() {
			return "overwrite";
		}
	};

	/**
	 * sums 2 long values in counters
	 */
	Accumulator<Long> sumLong = new Accumulator<Long>() {
		@Override
		public Long accumulate(Long value1, Long value2) {
			// Null stands for a missing counter, so sumLong(null, 4) is 4 rather than an unboxing
			// error; the addition itself wraps on long overflow.
			if (value1 == null)
				return value2;
			if (value2 == null)
				return value1;
			return value1 + value2;
		}

		@Override
		public String toString() {
			return "sumLong";
		}
	};

	/**
	 * sums 2 int values in counters
	 */
	Accumulator<Integer> sumInt = new Accumulator<Integer>() {
		@Override
		public Integer accumulate(Integer value1, Integer value2) {
			if (value1 == null)
				return value2;
			if (value2 == null)
				return value1;
			return value1 + value2;
		}

		@Override
		public String toString() {
			return "sumInt";
		}
	};

	/**
	 * min on long
	 */
	Accumulator<Long> minLong = new Accumulator<Long>() {
		@Override
		public Long accumulate(Long value1, Long value2) {
			if (value1 == null)
				return value2;
			if (value2 == null)
				return value1;
			// Nulls are skipped before comparing, so minLong(null, 3) is 3 and not a treatment of
			// null as zero.
			return Math.min(value1, value2);
		}
		@Override
		public String toString() {
			return "minLong";
		}
	};

	/**
	 * max on long
	 */
	Accumulator<Long> maxLong = new Accumulator<Long>() {
		@Override
		public Long accumulate(Long num1, Long num2) {
			if (num1 == null)
				return num2;
			if (num2 == null)
				return num1;
			return Math.max(num1, num2);
		}
		@Override
		public String toString() {
			return "maxLong";
		}
	};

	/**
	 * sum on double
	 */
	Accumulator<Double> sumDouble = new Accumulator<Double>() {
		@Override
		public Double accumulate(Double num1, Double num2) {
			if (num1 == null)
				return num2;
			if (num2 == null)
				return num1;
			return num1 + num2;
		}
		@Override
		public String toString() {
			return "sumDouble";
		}
	};

	/**
	 * min on double
	 */
	Accumulator<Double> minDouble = new Accumulator<Double>() {
		@Override
		public Double accumulate(Double num1, Double num2) {
			if (num1 == null)
				return num2;
			if (num2 == null)
				return num1;
			return Math.min(num1, num2);
		}
		@Override
		public String toString() {
			return "minDouble";
		}
	};

	/**
	 * max on double
	 */
	Accumulator<Double> maxDouble = new Accumulator<Double>() {
		@Override
		public Double accumulate(Double num1, Double num2) {
			if (num1 == null)
				return num2;
			if (num2 == null)
				return num1;
			return Math.max(num1, num2);
		}

		@Override
		public String toString() {
			return "maxDouble";
		}
	};

	/**
	 * sets accumulates to 1
	 */
	Accumulator<Long> unitLong = new Accumulator<Long>() {
		// Both arguments are ignored, including nulls, so any merge yields 1; this records
		// presence rather than a count.
		@Override
		public Long accumulate(Long num1, Long num2) {
			return 1L;
		}

		@Override
		public String toString() {
			return "unitLong";
		}
	};

	/**
	 * Accumulates arrays of counters element-wise, with one accumulator per
	 * position.
	 */
	class CompoundAccumulator implements Accumulator<Object[]> {
		private Accumulator[] acc;

		/**
		 * The varargs array is stored as given and sets both the required array length and the
		 * strategy for each position.
		 */
		public CompoundAccumulator(Accumulator... acc) {
			this.acc = acc;
		}

		@Override
		public Object[] accumulate(Object[] oldCounters, Object[] newCounters) {
			// Null arrays are passed through before any length check, so a null on one side never
			// raises an error.
			if (oldCounters == null)
				return newCounters;
			if (newCounters == null)
				return oldCounters;
			// Both arrays are checked against the number of strategies; mismatched input throws
			// ServerException listing the offending array, and neither input array is modified.
			checkLength(oldCounters);
			checkLength(newCounters);
			// Built with acc(sumLong, maxLong), merging [2, 5] with [3, 4] computes 2+3 and max(5,
			// 4), giving a new array [5, 5].
			Object[] value = new Object[acc.length];
			for (int i = 0; i < value.length; i++) {
				value[i] = acc[i].accumulate(oldCounters[i], newCounters[i]);
			}
			return value;
		}

		private void checkLength(Object[] counters) {
			if (acc.length != counters.length)
				throw new ServerException("Counter has wrong length, should be "
						+ acc.length + ": " + Arrays.toString(counters));
		}

	}

	/**
	 * The old value comes first; for overwrite the order matters, as the second argument wins
	 * whenever it is not null.
	 */
	X accumulate(X oldValue, X newValue);

}
