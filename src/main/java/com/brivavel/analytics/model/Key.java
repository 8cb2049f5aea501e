package com.brivavel.analytics.model;

import com.brivavel.analytics.ResultsRow;
import com.brivavel.util.ByteUtils;
import com.brivavel.util.ComparatorUtils;
import com.brivavel.util.Copyable;
import com.brivavel.util.FunctionUtils;
import com.brivavel.util.Utils;
import com.google.common.base.Function;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Map;

import net.minidev.json.JSONArray;

import org.apache.commons.lang.ArrayUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class used to hold the starting point of a particular view of data
 */
public class Key extends KeyBase implements Copyable<Key>, Comparable<Key> {
	/**
	 * Delegates to compareTo, so longer keys sort first and a null component sorts before a
	 * non-null one.
	 */
	public static final Comparator<Key> cmp = new Comparator<Key>() {
		@Override
		public int compare(Key km1, Key km2) {
			return km1.compareTo(km2);
		}

		public String toString() {
			return "cmp";
		}
	};

	/**
	 * Compares only the dimensions listed in userOrder, in that order. Unlisted dimensions are
	 * ignored. A null key sorts after a non-null key, and a null component sorts after a non-null
	 * one.
	 */
	public static Comparator<Key> cmpUserOrder(final int[] userOrder) {
		return new Comparator<Key>() {
			public int compare(Key km1, Key km2) {
				// nulls can be null, but not mix
				if (km2 == null) {
					if (km1 == null) {
						return 0;
					} else {
						return -1;
					}
				} else {
					if (km1 == null) {
						return 1;
					}
				}
				for (int i = 0; i < userOrder.length; i++) {
					int dimIndex = userOrder[i];
					int cmp = compareNullSafe(km1.components[dimIndex],
							km2.components[dimIndex]);
					if (cmp != 0) {
						return cmp;
					}
				}
				return 0;
			}
		};
	}
	
	/**
	 * Compare two keys on some attributes given in a user order.
	 * @param userOrder	array list of field indexes - the key is compared by first field, then second, etc.
	 * @param exceptIndex	which field to skip
	 */
	public static Comparator<Key> cmpUserOrderExcept(final int[] userOrder, final int exceptIndex) {
		// Same as cmpUserOrder, but the dimension equal to exceptIndex is skipped wherever it
		// appears in userOrder.
		return new Comparator<Key>() {
			public int compare(Key km1, Key km2) {
				// nulls can be null, but not mix
				if (km2 == null) {
					if (km1 == null) {
						return 0;
					} else {
						return -1;
					}
				} else {
					if (km1 == null) {
						return 1;
					}
				}
				for (int i = 0; i < userOrder.length; i++) {
					int dimIndex = userOrder[i];
					if(exceptIndex!=dimIndex) {
						int cmp = compareNullSafe(km1.components[dimIndex],
								km2.components[dimIndex]);
						if (cmp != 0) {
							return cmp;
						}
					}
				}
				return 0;
			}
		};
	}

	/** compare two Comparables that can be null */
	public static int compareNullSafe(Comparable val, Comparable val2) {
		// Null sorts after non-null here. This is the opposite of KeyBase.compareTo, where null
		// components sort first.
		if (val2 == null) {
			if (val == null)
				return 0;
			else
				return -1;
		} else {
			if (val == null)
				return 1;
			else {
				return val.compareTo(val2);
			}
		}
	}

	/**
	 * Orders map entries by their keys only; the values are never looked at.
	 */
	public static <X> Comparator<Map.Entry<Key, X>> cmpFst() {
		return new ComparatorUtils.NamedComparator<Map.Entry<Key, X>>("cmpFst") {

			@Override
			public int compare(Map.Entry<Key, X> p1, Map.Entry<Key, X> p2) {
				return p1.getKey().compareTo(p2.getKey());
			}
		};
	}

	public static final Comparator<Key> cmpNoBuckets = new ComparatorUtils.NamedComparator<Key>(
			"cmpNoBuckets") {
		@Override
		public int compare(Key k1, Key k2) {
			if (k2 == null) {
				if (k1 == null)
					return 0;
				else
					return -1;
			} else {
				if (k1 == null)
					return 1;
			}
			// TODO roll up into method that takes order, etc
			for (int i = 0; i < k1.size(); i++) {
				int comp = (i < cmpOnlyNoBucket.length ? cmpOnlyNoBucket[i] : makeCmpOnlyNoBucket(i)).compare(k1, k2);
				if (comp != 0) {
					return comp;
				}
			}
			return 0;
		}
	};

	/**
	 * Returns a comparator for comparing just the first N components of the
	 * keys, ignoring any bucket ids
	 * 
	 * @param prefixLength
	 */
	public static Comparator<Key> getCmpPrefix(int prefixLength) {
		// Lengths 0 to 99 return a shared cached instance; longer prefixes build a new comparator
		// on each call.
		if (prefixLength >= cmpPrefix.length)
			return makeCmpPrefix(prefixLength);
		else
			return cmpPrefix[prefixLength];
	};

	/**
	 * Returns a comparator for comparing just the first N components of the
	 * keys, ignoring any bucket ids
	 * 
	 * @param prefixLength
	 */
	@SuppressWarnings("unchecked")
	private static Comparator<Key> makeCmpPrefix(
			final int prefixLength) {
		final Comparator<Key>[] cmps = new Comparator[prefixLength];
		for (int i = 0; i < prefixLength; i++)
			cmps[i] = i < cmpOnlyNoBucket.length ? cmpOnlyNoBucket[i] : makeCmpOnlyNoBucket(i);
		return new ComparatorUtils.NamedComparator<Key>("cmpPrefix(" + prefixLength + ")") {
			@Override
			public int compare(Key k1, Key k2) {
				if (k2 == null) {
					if (k1 == null)
						return 0;
					else
						return -1;
				} else {
					if (k1 == null)
						return 1;
				}

				// A prefix length of 0 makes any two non-null keys compare equal.
				for (int i = 0; i < prefixLength; i++) {
					int comp = cmps[i].compare(k1, k2);
					if (comp != 0) {
						return comp;
					}
				}
				return 0;
			}
		};
	};

	/**
	 * These lists must be declared before the static block below, which fills
	 * componentComparatorsNoBucket through cmpOnlyNoBucket(i). Static initializers run in textual
	 * order.
	 */
	private static ArrayList<Comparator<Key>> componentComparators = new ArrayList<>();
	private static ArrayList<Comparator<Key>> componentComparatorsNoBucket = new ArrayList<>();
	/**
	 * cmpPrefix[i] compares the first i dimensions. Both tables cover dimensions 0 to 99.
	 */
	private static final Comparator<Key>[] cmpOnlyNoBucket = new Comparator[100], cmpPrefix = new Comparator[100];
	static {
		for (int i = 0; i < cmpOnlyNoBucket.length; i++) {
			cmpOnlyNoBucket[i] = cmpOnlyNoBucket(i);
			cmpPrefix[i] = makeCmpPrefix(i);
		}
	}

	/**
	 * A shared empty (0 dims) key.
	 */
	public static final Key EMPTY = new Key(0);

    public static final int EMPTY_BYTES_LENGTH=3;

	private static final Logger logger = LoggerFactory.getLogger(Key.class);
	
	/**
	 * Returns a new array on each call, so a caller may modify it without affecting others.
	 */
	public final static byte[] EMPTY_BYTES() { 
		return new byte[EMPTY_BYTES_LENGTH];
	}
	public final static byte[] INF_NEG_BYTES() { 
		return new byte[]{0,1,ByteUtils.ComponentType.INF_NEG.byteValue, 0};
	}
	public final static byte[] INF_POS_BYTES() { return new byte[]{0,1,ByteUtils.ComponentType.INF_POS.byteValue, 0};
	}
	public final static byte[] NULL_BYTES() { return new byte[]{0,1,ByteUtils.ComponentType.NULL.byteValue, 0};}

	/** A comparator that ignores the given dimension */
	public static Comparator<Key> cmpExcept(final int dim) {
		// Keys must not be null. Longer keys sort first and a null component sorts before a
		// non-null one, matching KeyBase.compareTo.
		return new ComparatorUtils.NamedComparator<Key>("cmpExcept(" + dim + ")") {
			@Override
			public int compare(Key k1, Key k2) {
				int cmp = k2.components.length - k1.components.length;
				if (cmp != 0) {
					return cmp;
				}
				for (int i = 0; i < k1.components.length; i++) {
					if (i != dim) {
						@SuppressWarnings("rawtypes")
						Comparable v1 = k1.components[i];
						@SuppressWarnings("rawtypes")
						Comparable v2 = k2.components[i];
						if (v2 == null) {
							if (v1 != null) {
								return 1;
							}
						} else {
							if (v1 == null) {
								return -1;
							}
							cmp = v1.compareTo(v2);
							if (cmp != 0) {
								return cmp;
							}
						}
					}
				}
				return 0;
			}
		};
	}

	/** A comparator that ignores the given dimension */
	public static Comparator<Key> cmpExceptNoBucket(final int dim) {
		return new ComparatorUtils.NamedComparator<Key>("cmpExcept(" + dim + ")") {
			@Override
			public int compare(Key k1, Key k2) {
				int cmp = k2.components.length - k1.components.length;
				if (cmp != 0) {
					return cmp;
				}
				for (int i = 0; i < k1.components.length; i++) {
					if (i != dim) {
						Component v1 = k1.components[i];
						Component v2 = k2.components[i];
						if (v2 == null) {
							if (v1 != null) {
								return 1;
							}
						} else {
							if (v1 == null) {
								return -1;
							}
							// Uses Component.compareNoBucket, so bucket ids do not affect the
							// order.
							cmp = v1.compareNoBucket(v2);
							if (cmp != 0) {
								return cmp;
							}
						}
					}
				}
				return 0;
			}
		};
	}

	/** A comparator that only considers the given dimension */
	public static Comparator<Key> cmpOnly(final int dim) {
		// Grows the cache up to dim, so the same comparator instance is returned for a given dim.
		while (dim >= componentComparators.size())
			componentComparators.add(makeCmpOnly(componentComparators.size()));
		return componentComparators.get(dim);
	}

	/** A comparator that only considers the given dimension */
	public static Comparator<Key> cmpOnlyNoBucket(final int dim) {
		while (dim >= componentComparatorsNoBucket.size())
			componentComparatorsNoBucket.add(makeCmpOnlyNoBucket(componentComparatorsNoBucket
					.size()));
		return componentComparatorsNoBucket.get(dim);
	}

	public static Function<ResultsRow, ResultsRow> fReorder(
			final int numGrouped,
			final GroupOrder order) {
		// Read once, when the function is built. A later change of log level does not affect
		// functions already built.
		final boolean isTrace = logger.isTraceEnabled();
		final int[][] ordering = order.ordering;
		return new FunctionUtils.NamedFunction<ResultsRow,ResultsRow>("fReorder(" + numGrouped + "; "
				+ ArrayUtils.toString(ordering) + ")") {
			@Override
			public ResultsRow apply(ResultsRow r) {
				Key k = r.getKey();
				Key k2 = k.reorder(numGrouped, ordering);
				if(isTrace) {
				logger.trace("group k=" + k + " to " + k2);
				}
				return new ResultsRow(k2,r.getValue());
			}
		};
	}
	
    public static <X> Function<Map.Entry<Key, X>, Map.Entry<Key, X>> fReplacePairWithGrouped(
    		final ModelGroup[] group) {
        return new FunctionUtils.NamedFunction<Map.Entry<Key, X>, Map.Entry<Key, X>>(
            "replaceWithGrouped" + Arrays.toString(group)) {
          public Map.Entry<Key, X> apply(Map.Entry<Key, X> f) {
            Key k = f.getKey();
            // Mutates the key in place, so its hashCode changes. The key must not sit in a
            // hash-based collection at that moment.
            k.replaceWithGrouped(group);
            return f;
          }
        };
      }
	
    public static Function<ResultsRow, ResultsRow> fReplaceWithGrouped(final ModelGroup[] group) {
      return new FunctionUtils.NamedFunction<ResultsRow, ResultsRow>("fReplaceWithGrouped" + Arrays.toString(group)) {
        public ResultsRow apply(ResultsRow f) {
          Key k = f.getKey();
          k.replaceWithGrouped(group);
          return f;
        }
      };
    }
    

	/** A comparator that only considers the given dimension */
	private static Comparator<Key> makeCmpOnly(
			final int dimIndex) {
		return new ComparatorUtils.NamedComparator<Key>("cmpOnly(" + dimIndex + ")") {
			@Override
			public int compare(Key k1, Key k2) {
				@SuppressWarnings("rawtypes")
				Comparable v1 = k1.components[dimIndex];
				@SuppressWarnings("rawtypes")
				Comparable v2 = k2.components[dimIndex];
				// Null components sort after non-null ones.
				if (v1 == null) {
					return v2 == null ? 0 : 1;
				} else {
					if (v2 == null) {
						return -1;
					} else {
						return v1.compareTo(v2);
					}
				}
			}
		};
	}

	/** A comparator that only considers the given dimension */
	private static Comparator<Key> makeCmpOnlyNoBucket(
			final int dim) {
		return new Comparator<Key>() {
			@Override
			public int compare(Key k1, Key k2) {
				// value() compares the underlying values, so bucket ids are ignored.
				@SuppressWarnings("rawtypes")
				Comparable v1 = k1.value(dim);
				@SuppressWarnings("rawtypes")
				Comparable v2 = k2.value(dim);
				if (logger.isTraceEnabled())
					logger.trace("Comparing {}'th dimension {} with {}",
							new Object[] { dim, v1, v2 });
				if (v1 == null) {
					return v2 == null ? 0 : 1;
				} else {
					if (v2 == null) {
						return -1;
					} else {
						if (logger.isTraceEnabled())
							logger.trace("Comparing {}'th dimension {} with {}",
									new Object[] {
											dim,
											v1.getClass().getSimpleName(),
											v2.getClass().getSimpleName() });
						return v1.compareTo(v2);
					}
				}
			}

			public String toString() {
				return "cmpOnlyNoBucket(" + dim + ")";
			};
		};
	}

	/**
	 * @return the Key built from the given JSONArray, or null if it is null
	 */
	@SuppressWarnings("unchecked")
	public static Key ofJSONArray(JSONArray keyA) {
		if (keyA == null)
			return null;
		Key key = new Key(keyA.size());
		int index = 0;
		// Integer and Long become LongType and Double becomes DoubleType. Any other type is turned
		// into a StringType from Utils.toString.
		for (Object kObj : (Iterable<Object>) keyA) {
			Component val;
			if (kObj instanceof Integer) {
				val = new LongType(((Integer) kObj).longValue());
			} else if (kObj instanceof Long) {
				val = new LongType((Long) kObj);
			} else if (kObj instanceof Double) {
				val = new DoubleType((Double) kObj);
			} else {
				val = new StringType(Utils.toString(kObj));
			}
			key.setComp(index++, val);
		}
		return key;
	}

	/**
	 * Create a mutable key of specified size with all nulls
	 * 
	 * @param numValues
	 */
	public Key(int numValues) {
		super(numValues);
	}

	/**
	 * The array is stored as given, not copied.
	 */
	protected Key(Component[] comp) {
		super(comp);
	}

	public Key(Collection<Component<?, ?>> comps) {
		super(comps);
	}

	public Key(Component comp) {
		this(new Component[] { comp });
	}

	/**
	 * Component i is copied to every target index listed in order[i]. Null rows are dropped and
	 * unnamed targets stay null. For example, with components [a,b], order {{1},{0,2}} and numDims
	 * 3, the result is [b,a,b]. order.length must not exceed size().
	 */
	private Key reorder(int numDims, int[][] order) {
		Key output = new Key(numDims);
		for (int i = 0; i < order.length; i++) {
			if (order[i] != null) {
				for (int j : order[i]) {
					output.components[j] = components[i];
				}
			}
		}
		return output;
	}

	/**
	 * Positions are lost: [a,null,b] becomes a two-component key [a,b].
	 */
	public KeyCompressed crushNulls() {
		// count non-nulls
		int size = 0;
		for (int i = 0; i < components.length; i++) {
			size += components[i] != null ? 1 : 0;
		}
		KeyCompressed keyCompressed = new KeyCompressed(size);
		int index = 0;
		for (int i = 0; i < components.length; i++) {
			if (components[i] != null)
				keyCompressed.components[index++] = components[i];
		}
		return keyCompressed;
	}

	@Override
	public Key copy() {
		// Only the array is cloned, so components are shared with this key. A later setBucketId on
		// one of them also shows in the original.
		return new Key(components.clone());
	}

	/**
	 * Returns a negative number, zero or a positive number depending on which
	 * of the two keys is smaller (according to the dictionary ordering).
	 * Nullable components are handled.
	 * 
	 * @param other
	 *            The Key to compare to.
	 * @return Negative number for less than, zero for equal to, or positive
	 *         number for greater than.
	 */
	public int compareTo(Key other) {
		return super.compareTo((KeyBase) other);
	}
}
