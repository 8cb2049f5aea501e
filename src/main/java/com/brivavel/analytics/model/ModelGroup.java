/*
 * Groups map a component to its representative and are Guava Functions, so they plug into
 * transforms such as Key.fReplaceWithGrouped. UNGROUPED maps everything to null, SIMPLE returns
 * its input, and HistGroup maps a value to a boundary found by a bucket-ignoring comparison.
 * Inside KeyBase.replaceWithGrouped, a null result empties that key slot.
 */
package com.brivavel.analytics.model;

import com.brivavel.analytics.ParseException;
import com.brivavel.analytics.model.dim.Dimension;
import com.brivavel.analytics.server.ServerException;
import com.brivavel.util.Utils;
import com.google.common.base.Function;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public interface ModelGroup<C> extends Function<C, C> {
	/**
	 * Returning null drops the dimension: replaceWithGrouped stores the null into the key slot.
	 */
	public static ModelGroup<?> UNGROUPED = new ModelGroup<Object>() {
		@Override
		public Object apply(Object v) {
			return null;
		}
		public String toString() { return "Ungrouped"; };
	};
	
	/** Identity */
	public static ModelGroup<?> SIMPLE = new ModelGroup<Object>() {
		@Override
		public Object apply(Object v) {
			return v;
		}
		public String toString() { return "Simple"; };
	};

	/**
	 * The group that maps any input passed to {@link #apply(Component)} to the
	 * largest boundary at or below it.
	 */
	public class HistGroup<C extends Component<C, ?>> implements ModelGroup<C> {

		private static Logger logger = LoggerFactory.getLogger(HistGroup.class);

		/**
		 * The caller's list is kept without copying, and it is public, so outside changes alter
		 * grouping.
		 */
		public final ArrayList<C> boundaries;
		private Comparator<C> compareNoBuckets;

		public HistGroup(ArrayList<C> boundaries) {
			this.boundaries = boundaries;
			this.compareNoBuckets = Component.compareNoBuckets();
			// Fewer than two boundaries would leave no interval, so construction fails with
			// IllegalArgumentException.
			if (boundaries == null || boundaries.size() < 2)
				throw new IllegalArgumentException(
						"A histogram group must have at least two boundaries");
		}

		/** @return {@link #boundaries}[0]. */
		public C lowerLimit() {
			return boundaries.get(0);
		}

		/** @return the last element of {@link #boundaries}. */
		public C upperLimit() {
			return boundaries.get(boundaries.size() - 1);
		}
		@Override
		public String toString() {
			return "Hist"+boundaries;
		}
		/**
		 * @param value The value to group
		 * @return The largest lower bound at or below value
		 * @throws com.brivavel.analytics.server.ServerException
		 *             if value falls outside the boundaries
		 */
		@Override
		public C apply(C value) {
			if (value == null)
				return null;
			// Any index from glb outside the list's range is rejected with ServerException instead
			// of being clamped to an end boundary.
			int index = Utils.glb(compareNoBuckets, boundaries, value);
			if (index < 0 || index >= boundaries.size())
				throw new ServerException("Value '" + value
						+ "' is out of bounds " + boundaries);
			if (logger.isDebugEnabled())
				logger.debug("value {} groupes to boundary[{}] = {}", new Object[] { value,
						index, boundaries.get(index) });
			// Returns the boundary object itself, carrying the boundary's bucket id rather than
			// the input's.
			return boundaries.get(index);
		}

		/**
		 * Strict form: any parse error from dim propagates, and fewer than two strings make the
		 * constructor throw.
		 */
		public static <C extends Component<C, V>, V> HistGroup<C> parse(
				Dimension<V, C> dim, String[] boundaryStrings) {
			ArrayList<C> boundaries = new ArrayList<C>();
			for (String str : boundaryStrings)
				boundaries.add(dim.parse(str));
			return new HistGroup<C>(boundaries);
		}

		/**
		 * Lenient form: returns null for one or zero buckets or on ParseException, so callers can
		 * fall back to another grouping. Other exceptions still propagate.
		 */
		public static <C extends Component<C, V>, V> HistGroup<C> parse(Dimension<V, C> dim,
				List buckets) {
			try {
				ArrayList<C> boundaries = new ArrayList<>();
				for (Object bucket : buckets)
					boundaries.add(dim.parse(bucket));
				if (boundaries.size() <= 1)
					return null;
				return new HistGroup<C>(boundaries);
			} catch (ParseException exn) {
				logger.debug("Cannot parse as histogram: {}", buckets);
				return null;
			}
		}

	}
}
