package com.brivavel.analytics.model.dim;

import com.brivavel.analytics.aql.statement.AbstractBooleanCondition;
import com.brivavel.analytics.aql.statement.EqualityCondition;
import com.brivavel.analytics.aql.statement.Group;
import com.brivavel.analytics.aql.statement.RangeCondition;
import com.brivavel.analytics.aql.statement.type.DataType;
import com.brivavel.analytics.aql.statement.type.RangeTypeDefinition;
import com.brivavel.analytics.config.CompatibilityOptions;
import com.brivavel.analytics.config.Parameters;
import com.brivavel.analytics.constraint.ISliceConstraint;
import com.brivavel.analytics.constraint.MultiSliceConstraint;
import com.brivavel.analytics.constraint.SliceConstraint;
import com.brivavel.analytics.constraint.SliceConstraintFactory;
import com.brivavel.analytics.model.Component;
import com.brivavel.analytics.model.ModelGroup;
import com.brivavel.analytics.model.RowCol;
import com.brivavel.analytics.model.dim.bucket.Bucketifier;
import com.brivavel.analytics.model.dim.bucket.DoubleBucketifier;
import com.brivavel.analytics.server.ServerException;
import com.brivavel.util.ComparatorUtils;
import com.brivavel.util.IteratorUtils;
import com.brivavel.util.ParseUtils;
import com.brivavel.util.Utils;
import com.brivavel.util.WhereGroupOption;
import com.google.common.collect.UnmodifiableIterator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import net.minidev.json.JSONArray;
import net.minidev.json.JSONObject;

import java.util.Arrays;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractRangeDim<V extends Comparable<V>, C extends Component<C,V>> extends Dimension<V,C> {

	public static final int MAX_SLICES = Integer.MAX_VALUE;
	
	private static Logger logger = LoggerFactory.getLogger(AbstractRangeDim.class);

	public final Bucketifier<V,C> [] buckets;
	protected final Map<String,Bucketifier<V,C>> bucketMap = new HashMap<String,Bucketifier<V,C>>();

	public AbstractRangeDim(String name, DataType type, int dimId, Bucketifier<V,C> [] buckets) {
		super(name,type,dimId);	
		this.buckets = buckets;
		// Bucket ids key the map, so a repeated id keeps only the last bucket with that id.
		for (Bucketifier<V,C> b : buckets) bucketMap.put(b.bucketId, b);
		// setIndex records each bucket's array position, which BucketGroup and range rely on.
		for (int i = 0; i < this.buckets.length; i++)  this.buckets[i].setIndex(i);
	}

	//////////////////////////////////////////////////////////////////////////////////

	protected abstract C parse(Object src, boolean isUpperBound);

	protected abstract V[] makeValueArray(int n);

	//////////////////////////////////////////////////////////////////////////////////

	public List<String> bucketIds() {
		List<String> ids = new ArrayList<String>();
		for (Bucketifier<V,C> b : buckets) ids.add(b.bucketId);
		return ids;
	}	

	///////////////////////// Bucket hierarchy /////////////////////////////////////////////


	@Override
	public RowCol[] getChoices(C val, String rowBucketId, String colBucketId) {
		// Row and column are each floored at their own bucket; a null bucket id gives a null
		// component.
		RowCol result = new RowCol(val, floor(rowBucketId,val), floor(colBucketId,val));		
		return new RowCol[]{result};
	}
	
	/**
	 * A group at one of this dimension's buckets, delegating to that bucket.
	 */
	public class BucketGroup extends Bucketifier<V, C> {

		private final Bucketifier<V,C> bucket; 

		public BucketGroup(int bucketIndex) {
			super(AbstractRangeDim.this.buckets[bucketIndex].bucketId, AbstractRangeDim.this.buckets[bucketIndex].factory); 
			// This uses the wrapped bucket's array index, so range can find the row bucket through
			// getIndex.
			setIndex(bucketIndex);
			bucket = AbstractRangeDim.this.buckets[bucketIndex];
		}

		@Override
		public C apply(C input) {
			return bucket.apply(input);
		}

		@Override
		public V ceilValue(V val1) {
			return bucket.ceilValue(val1);
		}

		@Override
		public V floorValue(V val1) {
			return bucket.floorValue(val1);
		}

		@Override
		public V succValue(V val) {			
			return bucket.succValue(val);
		}

		@Override
		public int numBuckets(V x, V y) {
			return bucket.numBuckets(x,y);
		}

		@Override
		public JSONObject json() {
			return bucket.json();
		}
		@Override
		public String toString() {
			return "Bucket(" + super.toString() + ", index=" + this.getIndex() +")";
		}

	}

	///////////////////////// Range query processing ///////////////////////////////////////////////

	/**
	 * @param min start of range, or null for unbounded
	 * @param max end of range, or null for unbounded
	 * @return A list of orthogonal components, representing a disjoint union of bi-dimensional rectangles
	 */

	private Iterable<SliceConstraint> dyadicSlices(final V min, final V max) {
		List<SliceConstraint> slices = new ArrayList<SliceConstraint>();
		final V [] startValues = makeValueArray(buckets.length);
		final V [] endValues = makeValueArray(buckets.length);

		for (int i = 0; i < buckets.length; i++) {
			final Bucketifier<V,C> bucket = buckets[i];
			endValues[i] = bucket.floorValue(max);
			startValues[i] = bucket.ceilValue(min);			
			if (logger.isTraceEnabled()) logger.trace("s[{}] = {}, e[{}] = {}", new Object[]{i,startValues[i],i,endValues[i]});

			// A level contributes when its aligned start lies before its aligned end. A null on
			// either side counts as a non-empty span. When start meets or passes end, no whole
			// bucket at this level fits and nothing is added.
			if (startValues[i] == null || endValues[i] == null || startValues[i].compareTo(endValues[i]) < 0) {
				// something's non-zero
				if (slices.isEmpty()) {
					// No slices yet: the range at this level may span several rows.
					logger.debug("first slice, might be row range.");
					// The first contributing level takes every row between its aligned start and
					// end. At level 0 there is no row bucket, so this is a single null row.
					final Iterable<C> startRows = getRowRange(startValues[i],endValues[i], i);					

					final String itemBucketId = buckets[i].bucketId;
					final Component minT = makeLB(itemBucketId, startValues[i]);
					final Component maxT = makeUB(itemBucketId, endValues[i]);
					for (Component r : startRows) {
						SliceConstraint slice = new SliceConstraint(r, minT, maxT, minT, maxT);
						slices.add(slice);
						logger.debug("  add slice {}",slice);
					}
					if (startValues[i] == null && endValues[i] == null) {
						logger.debug("infinite range, so finished!");
						// Both ends are unbounded, so the first slice already covers everything.
						// Finer levels would only add slices inside it.
						break;
					}
				} else {
					// Finer levels only fill the gaps left by the previous level: [startValues[i],
					// startValues[i-1]] on the left and [endValues[i-1], endValues[i]] on the
					// right. For example, with levels aligned to multiples of 100 and 10 and range
					// [37, 285], level 0 covers [100, 200], and level 1 adds [40, 100] before it
					// and [200, 280] after it.
					final V	endOfTheStart = startValues[i-1];
					final V startOfTheEnd = endValues[i-1];
					// When the previous level's start and end coincide there is no gap to split,
					// so this level's whole span becomes one slice.
					final boolean equal = Utils.equalOrBothNull(endOfTheStart, startOfTheEnd);
					if (equal) addSlice(slices, i, startValues[i], endValues[i], false);
					else {
						// The left gap goes to the front of the list and the right gap to the
						// back, which keeps the slices in ascending order.
						if (endOfTheStart != null)  if (endOfTheStart.compareTo(startValues[i]) > 0)
							addSlice(slices, i, startValues[i], endOfTheStart, true);
						if (startOfTheEnd != null) if (startOfTheEnd.compareTo(endValues[i]) < 0)
							addSlice(slices, i, startOfTheEnd, endValues[i], false);
					}
				} 
			}
		} // foreach level
		return slices;
	}

	/**
	 * Adds an orthogonal slice for the given levels.
	 * 
	 * Constructs the row key for the result based on the start value
	 * 
	 * @param slices Slices to add to
	 * @param bucketIndex Level for which to generate orthogonal component
	 * @param start The start of the row key.  A value for the bucketIndex-1'st prefix
	 * @param end The end value of the slice
	 * @param atStart whether to insert the slice at the front of the list instead of appending it
	 */
	private void addSlice(List<SliceConstraint> slices, final int bucketIndex, final V start, final V end, boolean atStart) {		
		final Component row = row(bucketIndex,start);
		final String itemBucketId = buckets[bucketIndex].bucketId;
		final Component min = makeLB(itemBucketId, start);
		final Component max = makeUB(itemBucketId, end);
		SliceConstraint slice = new SliceConstraint(row, min, max, min, max);
		if (atStart) slices.add(0,slice); else slices.add(slice);
		logger.debug("  add secondary slice {}", slice);
	}



	/**
	 * @param bucketIndex index of the column bucket
	 * @param start value to place in a row
	 * @return the row component one bucket above bucketIndex, or null for the top bucket or a null value
	 */
	private C row(final int bucketIndex, final V start) {
		if (bucketIndex == 0) return null;
		if (start == null) return null;
		// The row for level i is the floor of start at bucket i-1.
		return buckets[bucketIndex-1].makeComponent(buckets[bucketIndex-1].floorValue(start));
	}

	private C floor(String bucketId, C r) {
		if (bucketId==null) return null;
		if (r==null) return null;
		final Bucketifier<V,C> f = bucketMap.get(bucketId);
		return f.floor(r);
	}
	
	/**
	 * @param bucketIndex index of the bucket
	 * @param r the component, may be null
	 * @return the floor of r at the given bucket, or null if r is null
	 * @throws IllegalArgumentException if bucketIndex is out of range
	 */
	public C floor(int bucketIndex, C r) {
		if (bucketIndex < 0) throw new IllegalArgumentException("Negative bucket index: " + bucketIndex);
		else if ( bucketIndex >= buckets.length) throw new IllegalArgumentException("Bucket index out of bounds: " +
			bucketIndex + " buckets = " + Arrays.toString(buckets));	
		return floor(buckets[bucketIndex].bucketId,r); 	
	}

	/**
	 * This method computes the minimal orthogonal hierarchy decomposition of the range query
	 * [start, end]
	 */
	public ISliceConstraint<V,C> range(C min, C max, final ModelGroup<C> bucket) {
		logger.debug("[{}, {}] group {}",new Object[]{min,max,bucket});
		// This is only checked when min is non-null.
		if (min != null && min.compareNoBucket(max) > 0)
			throw new IllegalArgumentException("start must come before end in range [" + min + ", " + max + "]");

		if (bucket == ModelGroup.UNGROUPED) {
			// Ungrouped: the two bounds are the only boundaries, giving a single interval.
			final ArrayList<C> boundaries = new ArrayList<C>();
			boundaries.add(min);
			boundaries.add(max);
			return dyadicMulti(min,max,boundaries);
		} else if (bucket instanceof AbstractRangeDim.BucketGroup) {
			BucketGroup bg = (BucketGroup)bucket;
			
			// The range is aligned to whole buckets of the group. The group's rows are enumerated
			// one by one, so both ends must be finite.
			min = bg.floor(min);
			final C end = bg.ceil(max);
			logger.debug("floor-ceiling range = [{}, {}]",min,end);
			if (min == null || end == null) {
				throw new IllegalArgumentException("Illegal range query [" + min + ", " + end + "] group '" + bucket + 
						"' -- grouped range queries must have finite ranges."); 
			} else {
				Iterable<C> xIt =getRowRange(min.value(),end.value(),bg.getIndex());
				logger.debug("Row list for range [{}, {}] = ",new Object[]{min,end,xIt});
				Iterable iList = xIt;				
				return new MultiSliceConstraint<V,C>(min, end, iList, min, end);
			}
		} else if (bucket instanceof ModelGroup.HistGroup) {
			ModelGroup.HistGroup<C> hist = (ModelGroup.HistGroup<C>)bucket;
			C min2 = hist.lowerLimit();
			C max2 = hist.upperLimit();
			// The query is clamped to the histogram's limits.
			min = ((Comparable) min).compareTo(min2) < 0 ? min2 : min;
			max = ((Comparable) max).compareTo(max2) > 0 ? max2 : max;
			return dyadicMulti(min,max,hist.boundaries);
		} else if (bucket instanceof Bucketifier) {
			// if it's single bucket boundaries, we don't need to do anything clever
			logger.debug("Generate bucekt boundaries from non-standard {}", bucket);
			Bucketifier<V,C> buck = (Bucketifier<V,C>)bucket;
			ArrayList<C> boundaries = new ArrayList<C>();
			// Boundaries run from the bucket floor of min through successive buckets until one
			// reaches or passes max. The last boundary may therefore lie beyond max; dyadicMulti
			// clamps it.
			C curr = buck.floor(min);
			boundaries.add(curr);			
			while (curr.compareNoBucket(max) < 0) {
				curr = buck.succ(curr);
				boundaries.add(curr);
				if (boundaries.size() > MAX_SLICES) {
					String sls = boundaries.subList(0, 10).toString();
					sls = sls.substring(0, sls.length()-2);
					throw new IllegalArgumentException("Range [" + min + ", " + max + ") at group " + bucket + " has more than " + MAX_SLICES + " slices: " + sls + "...");
				}
			}			
			return dyadicMulti(min,max,boundaries);

		} else {
			throw new UnsupportedOperationException("Grouping of type '" + bucket + "' not supported");
		}	
	}

	public ISliceConstraint<V, C> dyadicMulti(C min, C max, Iterable<C> boundaries) {
		assert min != null && max != null;
		assert boundaries != null;
		logger.debug("boundaries = {}",boundaries);
		// Slices are computed lazily, one interval at a time, as the result is iterated. Each call
		// to iterator() walks the boundaries again.
		Iterable<SliceConstraint> slices = new DyadicMulti(boundaries,min.value(),max.value());
		return new MultiSliceConstraint<V, C>(slices);
	}

	private static Iterable<SliceConstraint> trivial = IteratorUtils.iterable(new SliceConstraint[]{});

	/**
	 * Given a list of boundaries, returns a list of <code>ISliceConstraint</code>s in <b>sorted order</b>
	 */
	private class DyadicMulti implements Iterable<SliceConstraint> {
		private final Iterable<C> boundaryIterable;
		private final V min;
		private final V max;

		public DyadicMulti(Iterable<C> boundaryIterable, V min, V max) {
			this.boundaryIterable = boundaryIterable;
			this.min = min;
			this.max = max;
		}

		@Override
		public Iterator<SliceConstraint> iterator() {
			final UnmodifiableIterator<Iterable<SliceConstraint>> iter =
				new DyadicMultiIterator(boundaryIterable.iterator());
			return new SliceConcatenationIterator(iter);
		}

		/** This class provides an iterator over sorted slice lists, which is also slightly non-trivial.
		 * It assumes the list of slice lists are sorted and locally sorted.
		 */
		private class SliceConcatenationIterator extends UnmodifiableIterator<SliceConstraint> {
			private final Iterator<Iterable<SliceConstraint>> itList;
			private Iterator<SliceConstraint> nextIterator;
			private SliceConstraint lastSlice;
			private SliceConstraint nextSlice;
			public SliceConcatenationIterator(Iterator<Iterable<SliceConstraint>> itList){
				this.itList = itList;
				// This primes nextSlice so that hasNext is correct before the first call to next.
				advanceIterator();
			}

			private void advanceIterator() {
				nextSlice = null;
				nextIterator = null;
				while (nextIterator == null && itList.hasNext()) {
					nextIterator = itList.next().iterator();
					if (nextIterator == null) continue;
					// Lists with no slices, such as the shared empty one for intervals outside the
					// range, are skipped.
					if (!nextIterator.hasNext()) {nextIterator = null; continue;}
					nextSlice = nextIterator.next();
					// Only the first slice of each new list is compared with the last one
					// returned. When they share a row and extendMax accepts the new slice's
					// maxCol, the new slice is dropped. lastSlice has already been handed to the
					// caller, so any change extendMax makes applies to that returned object.
					if (lastSlice != null
							&& ComparatorUtils.compareNullSafe(nextSlice.row,lastSlice.row) == 0
							&& lastSlice.extendMax(nextSlice.maxCol)) {
						logger.debug("'last' updated: {}", lastSlice);
						nextSlice = null;
						if (nextIterator.hasNext()) nextSlice = nextIterator.next();
						else nextIterator = null;
					}
				}

			}

			@Override
			public boolean hasNext() {
				return nextSlice != null;
			}

			@Override
			public SliceConstraint next() {
				lastSlice = nextSlice;
				if (nextIterator != null && nextIterator.hasNext()) nextSlice = nextIterator.next();
				else advanceIterator();				
				return lastSlice;
			}


			@Override
			public String toString() {
				return "slice-concat(" + itList.toString() + ")";
			}

		}

		/**
		 * NB Has to return <i>lists</i> of slices, not slices, so can optimise for 1-d slices, eg an entire day/hour.
		 */
		private class DyadicMultiIterator extends UnmodifiableIterator<Iterable<SliceConstraint>> {
			private C left;
			private final Iterator<C> boundaries; 

			public DyadicMultiIterator(Iterator<C> boundaries) {
				this.boundaries = boundaries;
				// At least two boundaries are needed, since each consecutive pair forms one
				// interval; n boundaries give n-1 intervals.
				if (!boundaries.hasNext()) throw new IllegalArgumentException("No boundaries");
				left = boundaries.next();				
				if (!boundaries.hasNext()) throw new IllegalArgumentException("Only one boundary: " + left + ", need at least two.");
			}

			@Override
			public boolean hasNext() {
				return boundaries.hasNext();
			}

			@Override
			public Iterable<SliceConstraint> next() {
				C right = boundaries.next();
				V yBoundary = right.value();
				V xBoundary = left.value();
				// left advances before the checks, so skipped intervals still move the window.
				left = right;

				// An interval ending at or before min, or starting at or after max, lies outside
				// the query. Touching counts as outside.
				if (min.compareTo(yBoundary) >= 0) return trivial;
				else if (max.compareTo(xBoundary) <= 0) return trivial;
				else {
					// The interval is clamped to [min, max]. For example, boundaries 0, 10, 20
					// with range [5, 15] give [5, 10] and [10, 15].
					xBoundary = xBoundary.compareTo(min) < 0 ? min : xBoundary;
					yBoundary = yBoundary.compareTo(max) > 0 ? max : yBoundary;
					final Iterable<SliceConstraint> newSlices = dyadicSlices(xBoundary,yBoundary);

					if (logger.isDebugEnabled()) {
						logger.debug("Dyadic slices for interval ["+xBoundary+", " + yBoundary + "]:");
						for (SliceConstraint s : newSlices) logger.debug("   " + s);
					}
					return newSlices;
				}
			}
		}
	}


	@Override
	public Dimension.BucketPair[][] generateBucketChoices() {
		// The array is indexed by WhereGroupOption ordinal, which assumes four options. WHERE
		// choices are column-only at bucket 0, then each adjacent pair as (row, column). With
		// buckets a, b, c that gives col(a), (a, b), (b, c).
		final Dimension.BucketPair[][] b = new BucketPair[4][];
		b[WhereGroupOption.NEITHER.ordinal()] = BucketPair.nnArr;
		b[WhereGroupOption.WHERE.ordinal()] = 
			new BucketPair[this.buckets.length];
		b[WhereGroupOption.WHERE.ordinal()][0] = BucketPair.col(this.buckets[0].bucketId);
		for (int i = 0; i < this.buckets.length-1; i++)
			b[WhereGroupOption.WHERE.ordinal()][i+1] = 
				new BucketPair(this.buckets[i].bucketId,this.buckets[i+1].bucketId);
		// BOTH and GROUP share the same array object as WHERE.
		b[WhereGroupOption.BOTH.ordinal()] = b[WhereGroupOption.WHERE.ordinal()];
		// NB At present group is ignored, always want most aggregated level
		b[WhereGroupOption.GROUP.ordinal()] = b[WhereGroupOption.WHERE.ordinal()];
		return b;		
	}
	
	private Iterable<C> getRowRange(final V start, final V end, int colBucketIndex) {
		// The row bucket is the previous bucket in the array, so level 0 has none.
		return getRowRange(start,end,colBucketIndex==0?null:buckets[colBucketIndex-1]);
	}

	/**
	 * Produces an iterable over the rows covering the range [start, end).
	 * @param start Start value
	 * @param end End value
	 * @param rowBucket Bucket used for <em>rows</em>.  This is <b>one below</b> the bucket used
	 * for the <em>columns</em> of this dimension.  If <code>rowBucket==null</code>,
	 * a single <em>null</em> value is returned, indicating that the 'row' corresponding to this slice is infinite. 
	 */
	private Iterable<C> getRowRange(final V start, final V end, Bucketifier<V,C> rowBucket) {
		List<C> rows = new ArrayList<C>();	
		logger.debug("[{}] x in [{}, {})", new Object[]{rowBucket, start,end});
		// With no row bucket the level is the top one. Its row is a single null, standing for an
		// unbounded row.
		if (rowBucket==null) {
			rows.add(null);
			return IteratorUtils.singletonIterable(null);
		} else {			
			return new Iterable<C>() {

				@Override
				public Iterator<C> iterator() {					
					return new RowRangeIterator(start,end,rowBucket);
				}			
			};
		}

	}

	private class RowRangeIterator extends UnmodifiableIterator<C> {
		private final V value1;
		private final V value2;
		private final Bucketifier<V,C> rowBucket;
		private V row;

		public RowRangeIterator(V start, V end, Bucketifier<V,C> rowBucket) {
			this.value1 = start;
			this.value2 = end;
			this.rowBucket = rowBucket;
			// Rows start at the row bucket's floor of start and run while below end. So end is
			// exclusive, and the first row may begin before start.
			row = rowBucket.floorValue(value1);
		}	

		private void advance() {
			V succ = rowBucket.succValue(row);
			// This guards against an endless loop, since hasNext would stay true forever if
			// succValue does not move past row. For Double values this is reported as a bucket
			// size too small for the range. The cast assumes a Double successor comes from a
			// DoubleBucketifier.
			if (succ.compareTo(row) <= 0) {
				if (succ instanceof Double) {
					DoubleBucketifier db = (DoubleBucketifier)rowBucket;
					throw new ServerException("Row bucket size " + db.bucketSize + " too small for range [" + 
							value1 + ", " + value2 + "]");
				}
				else
					throw new ServerException("Successor operator made no progress!  Successor of " + row + " is apparently " + succ);
			}
			row = succ;
		}

		@Override
		public boolean hasNext() {
			return row.compareTo(value2) < 0;
		}

		@Override
		public C next() {
			C result = rowBucket.makeComponent(row);
			advance();
			return result;
		}
	}



	//////////////////////////////////////////// Parser classes /////////////////////////////


	@Override
	public ModelGroup parseGroup(Group group) {
		if (group == null) return ModelGroup.UNGROUPED;
		RangeTypeDefinition boundsGroup = (RangeTypeDefinition)group.buckets;

		// When no bucket is named, the group is the finest bucket, the last in the array.
		if (boundsGroup == null || boundsGroup.getNumBuckets() == 0) return new BucketGroup(this.buckets.length-1);
		if (boundsGroup.getNumBuckets() == 1) {
			// A single name that matches no bucket falls through to histogram parsing.
			int bi = findBucket(boundsGroup.getLastBucket());
			if (bi >= 0) return new BucketGroup(bi);

		}
		ModelGroup hist = parseHist(boundsGroup.getBuckets());
		if (hist != null) return hist;
		else throw new IllegalArgumentException("Failed to parse group '" + group + "'.  Bucket choices are " + bucketIds());
	}

	/**
	 * @param obj a bucket name, possibly quoted, matched against bucket ids and AQL names ignoring case
	 * @return the index of the matching bucket, or -1 if none matches
	 */

	protected int findBucket(Object obj) {
		if (obj == null) return -1;
		final String str = ParseUtils.stripQuote(obj.toString());
		for (int i = 0; i < buckets.length; i++) {
			// A bucket matches by id or by AQL name, ignoring case; the first match wins.
			if (buckets[i].bucketId.equalsIgnoreCase(str)) return i;
			if (buckets[i].toAQLString().equalsIgnoreCase(str)) return i;
		}
		return -1;
	}

	/**
	 * 
	 * @param str A string of the form (or null for no match) "hist(2,4,6,8,30)" 
	 * where the values represent boundary locations.  Values are comma separated, no whitespace
	 * @return the parsed histogram group, or null if the string is not a histogram
	 */
	protected ModelGroup<C> parseHist(String str) {
		if (str == null) return null;
		// The HIST prefix is matched case-insensitively using the configured locale.
		if (!str.toUpperCase(Parameters.locale).startsWith("HIST")) return null;
		String[] b = ParseUtils.nameParamArray(str, true).getValue();
		return ModelGroup.HistGroup.parse(this,b);
	}

	protected ModelGroup<C> parseHist(List buckets) {
		if (buckets == null) return null; 
		return ModelGroup.HistGroup.parse(this, buckets);
	}

	/** @see Dimension#getSliceConstraint(AbstractBooleanCondition, ModelGroup) */
	@Override
	public ISliceConstraint<V, C> getSliceConstraint(AbstractBooleanCondition where,
			ModelGroup<C> group) {
		assert group != null;
	

		if (where == null) {
			if (group == ModelGroup.UNGROUPED) {
				return SliceConstraintFactory.rowEquality((Component[])null);	
			} else if (group instanceof ModelGroup.HistGroup) {
				// TODO limit upper and lower range if possible
				ModelGroup.HistGroup<C> hist = (ModelGroup.HistGroup<C>)group;
				// With no condition, a histogram group queries from its own first boundary to its
				// last.
				return range(hist.boundaries.get(0), hist.boundaries.get(hist.boundaries.size()-1),hist);
			} else if (group instanceof Bucketifier && ((Bucketifier<V,C>)group).getIndex()==0) {
				// no constraint and the group is the largest bucket: take the whole, unbounded range
				String colBucketId = ((Bucketifier<V,C>)group).bucketId;
				return SliceConstraintFactory.infiniteNullRow(colBucketId);				
			} else {
				throw new IllegalArgumentException("For range dimensions, where == null and group=" + group +
						" is forbidden (must be ungrouped or largest bucket)"); 
			}			
		}
		

		if (where instanceof RangeCondition) {
			return rangeSlice(this,(RangeCondition)where,group);
		} else {
			EqualityCondition eCondition = (EqualityCondition)where;
			final String str = singleString(eCondition);
			if (str == null) throw rejectEquality(eCondition); 
			else if (str.length() == 0 && !CompatibilityOptions.useRestEmpty) return getSliceConstraint(null,group);
			else return rangeSlice(this, parseOldSkoolRange(str),group);
		}
	}

	protected static UnsupportedOperationException rejectEquality(EqualityCondition where) {
		// This throws rather than returns; the return type only lets callers write throw.
		throw new UnsupportedOperationException("Only range conditions are " +
				"permitted for range dimensions -- use STRING dimension for equality conditions: " + 
				where.toAQLString());
	}


	/**
	 * 
	 * @param eCondition
	 * @return the single value of the condition if it is a String, else null
	 */
	protected final String singleString(EqualityCondition eCondition) {
		if (eCondition == null || eCondition.values == null || eCondition.values.size()!= 1) return null;
		Object obj = eCondition.values.get(0);
		if (!(obj instanceof String)) return null;
		return (String) obj;
	}

	/**
	 * Parses a string of the form [start, end]<br>
	 * @param rangeStr The string, for example "[2006-12-16, 2006-12-18]"
	 * @return new RangeCondition(name, start, end), or null if rangeStr is null
	 * @throws IllegalArgumentException on failure to parse
	 */
	@Deprecated
	public final RangeCondition parseOldSkoolRange(String rangeStr) {
		if (rangeStr == null) return null;
		
		String str = rangeStr.trim();
		if (str.startsWith("[") && str.endsWith("]")) {
			str = str.substring(1, str.length()-1);
			// Each comma and each space is a separate delimiter, so "[a, b]" yields two tokens.
			// Exactly two tokens are accepted, so a value containing a comma or space fails to
			// parse.
			StringTokenizer st = new StringTokenizer(str,", ");
			Object [] b = new Object[2];
			if (st.hasMoreTokens()) {
				// The first token is parsed as a lower bound and the second as an upper bound.
				b[0] = parse(st.nextToken(), false);
				if (st.hasMoreTokens()) {		
					b[1] = parse(st.nextToken(), true);						
					if (!st.hasMoreTokens()) return new RangeCondition(name, b[0], b[1]);
				}
			}
		}
		throw new IllegalArgumentException("Could not parse range from \"" + rangeStr + "\"");
	}

	///////////////////////////////////// Range Query Construction //////////////////

	/**
	 * @param strB id of the bucket to use
	 * @param min the lower bound, or null for negative infinity
	 * @return the lower-bound component at the given bucket
	 */
	protected Component makeLB(String strB, V min) {
		// A null bound becomes an infinite component at that bucket. Finite lower bounds are
		// floored and upper bounds ceiled at the bucket, so the columns cover whole buckets.
		if (min==null) return Component.infComp(false, strB);
		else {
			final Bucketifier<V,C> f = bucketMap.get(strB);
			return f.makeComponent(f.floorValue(min));
		}
	}

	protected Component makeUB(String strB, V max) {
		if (max == null) return Component.infComp(true, strB);
		else {
			final Bucketifier<V,C> f = bucketMap.get(strB);
			return f.makeComponent(f.ceilValue(max));
		}		
	}

	/**
	 * @param rangeDim the range dimension
	 * @param whereRange the range condition, which must have both bounds
	 * @param useGroup the grouping to apply
	 * @return the slice constraint for the range
	 */
	public static <V extends Comparable<V>, F extends Component<F,V>> 
	ISliceConstraint<V, F> rangeSlice(AbstractRangeDim<V,F> rangeDim, 
			 RangeCondition whereRange, ModelGroup<F> useGroup) {
		RangeCondition range = checkConditionType(RangeCondition.class,whereRange);
		// Both ends must be present. Unbounded ranges come only from a null condition in
		// getSliceConstraint.
		if (range.getLower() == null || range.getUpper() == null) 
			throw new IllegalArgumentException(
					"Where clause '" + whereRange + "' is illegal: must have a fully specified finite range"
					);
		F min = rangeDim.parse(range.getLower(), false);		
		F max = rangeDim.parse(range.getUpper(), true);
		return rangeDim.range(min, max, useGroup);
	}

	@Override
	public JSONObject json() {
		JSONObject json = super.json();
		JSONArray arr = new JSONArray();
		for (int i = 0; i < this.buckets.length; i++) arr.add(buckets[i].json());
		json.put("buckets", arr);
		return json;
	}
}
