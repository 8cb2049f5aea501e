/*
 * Describes one row/column layout of dimensions, kept both as per-dimension arrays of bucket ids
 * for rows and columns and as a canonical string such as '/1/2.x//3/'. The string is parsed by
 * ofStrings and dbFromString, or rebuilt from the arrays by modelify. Equality, hashing and
 * ordering use only that string. createModels enumerates every layout a group-option vector
 * allows, forceGroup derives variants, and rowMap and colMap list the dimension indices each side
 * uses.
 */
package com.brivavel.analytics.model;

import com.brivavel.analytics.ParseException;
import com.brivavel.analytics.model.dim.Dimension;
import com.brivavel.analytics.server.ServerException;

import java.util.ArrayList;
import java.util.Set;
import java.util.Stack;
import java.util.StringTokenizer;
import java.util.TreeSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RowColModel implements Comparable<RowColModel> {
  @SuppressWarnings("unused")
  private static Logger logger = LoggerFactory.getLogger(RowColModel.class);

  @SuppressWarnings("unused")
  private boolean isTrace = logger.isTraceEnabled();

  private final DataDef types;

  /**
   * Canonical form: '/' then row tokens, then '/' then column tokens, each token 'dimId' or
   * 'dimId.bucketId' followed by '/', so the first '//' marks where columns start.
   */
  public String model;

  public class DimBucket {
    private final int dimIndex;
    private final int dimId;
    private final String bucketId;

    /**
     * Resolves the dimension id through the outer model's types, so dimIndex must be a valid index
     * into types.dims.
     */
    DimBucket(int dimIndex, String bucketId) {
      this.dimIndex = dimIndex;
      this.dimId = types.dims[dimIndex].id;
      this.bucketId = bucketId;
    }
    
    @Override
    public String toString() {
      return toStringDB(dimId,bucketId);
    }
  }
  
  private static String toStringDB(int dimId, String bucketId) {
    // A null or empty bucket writes the bare id, e.g. dim 3 gives '3' while bucket 'x' gives
    // '3.x'; parsing maps '3' back to an empty bucket.
    if(bucketId==null || bucketId.length()==0)
      return ""+dimId;
    return dimId+"."+bucketId;
  }

  /**
   * Dimension indices present on each side, in token order when parsed and ascending when built
   * from arrays.
   */
  private ArrayList<Integer> rowIndex = new ArrayList<Integer>();
  private ArrayList<Integer> colIndex = new ArrayList<Integer>();

  // Maps dimension index to bucketId; null where the dimension is absent
  public final String[] rowBucketIdsPerDim;
  public final String[] colBucketIdsPerDim;

  /** Construct a {@link RowColModel}.
   * 
   *  @param types
   * @param model
   */
  public RowColModel(DataDef types, String model) {
    this.types = types;
    this.model = model;
    if (isTrace) {
      logger.trace("model = '" + model + "'");
    }
    // Without types the arrays stay null and the index lists empty; only the string is kept.
    if(types!=null) {
      // '/1/2.x//3/' splits into row '/1/2.x' and column '/3/'; with no row dimensions the string
      // starts with '//' and row is empty.
      int index = model.indexOf("//");
      String row = model.substring(0, index);
      String col = model.substring(index + 2);

      rowBucketIdsPerDim = ofStrings(row, rowIndex);
      colBucketIdsPerDim = ofStrings(col, colIndex);
    } else {
      rowBucketIdsPerDim = null;
      colBucketIdsPerDim = null;
    }
  }

	private RowColModel(DataDef types, String[] rowBucketIdsPerDim, String[] colBucketIdsPerDim) {
		this.types = types;
		// Cloned so createModels can keep mutating its working arrays after each model is built.
		this.rowBucketIdsPerDim = rowBucketIdsPerDim.clone();
		this.colBucketIdsPerDim = colBucketIdsPerDim.clone();
		model=modelString(types,rowBucketIdsPerDim,colBucketIdsPerDim);
		buildIndex(rowIndex,rowBucketIdsPerDim);
		buildIndex(colIndex,colBucketIdsPerDim);
		if (isTrace) {
	      logger.trace("model = '" + model + "'");
	    }
	}

  public RowColModel forceGroup(int groupIndex) {
  	String[] cols = colBucketIdsPerDim.clone();
  	// An empty bucket id keeps the dimension in the columns without a bucket, rendered as the bare
  	// id.
  	cols[groupIndex]="";
		return new RowColModel(types, rowBucketIdsPerDim, cols);
	}

	void checkModel() {
		// Rebuilding orders tokens by dimension index, so a parsed string that lists dimensions in
		// another order renders differently and is rejected.
		RowColModel other = new RowColModel(types, rowBucketIdsPerDim, colBucketIdsPerDim);
		if (!other.model.equals(model))
			throw new ServerException("Inconsistent model " + this);
	}



	/**
   * Construct a {@link RowColModel} from the given pair of {@link Key}s.
   * @param types
   * @param row
   * @param col
   */
  public RowColModel(DataDef types, Key row, Key col) {
    this.types = types;
    rowBucketIdsPerDim = populateBucketIds(row);
    colBucketIdsPerDim = populateBucketIds(col);
    model=modelString(types,rowBucketIdsPerDim,colBucketIdsPerDim);
    buildIndex(rowIndex,rowBucketIdsPerDim);
    buildIndex(colIndex,colBucketIdsPerDim);
  }

  private void buildIndex(ArrayList<Integer> indices, String[] bucketIds) {
    for (int dimIndex = 0; dimIndex < bucketIds.length; dimIndex++) {
      if (bucketIds[dimIndex] != null)
        indices.add(dimIndex);
    }
  }

  public Integer[] colMap() {
    return colIndex.toArray(new Integer[colIndex.size()]);
  }

  public Integer[] rowMap() {
    return rowIndex.toArray(new Integer[rowIndex.size()]);
  }

  public RowColModel copy() {
    return new RowColModel(types, model);
  }

  public int numColDims() {
    return colIndex.size();
  }

  public int numRowDims() {
    return rowIndex.size();
  }

  private static String modelString(DataDef types, String[] rowBucketIdsPerDim, String[] colBucketIdsPerDim) {
    return modelify(types,rowBucketIdsPerDim)+modelify(types, colBucketIdsPerDim);
	}

  private static String modelify(DataDef types, String[] bucketIdsPerDim) {
    // Emits '/' then one 'token/' per non-null entry in dimension-index order; an all-null array
    // yields just '/'.
    assert bucketIdsPerDim.length == types.length;
    StringBuilder sb = new StringBuilder();
    sb.append("/");
    for (int i = 0; i < bucketIdsPerDim.length; i++) {
      Dimension<?,?> dim = types.dims[i];
      if (bucketIdsPerDim[i] != null) 
      	sb.append(toStringDB(dim.id, bucketIdsPerDim[i])).append("/");
    }
    return sb.toString();
  }

  public static Set<RowColModel> createModels(DataDef types, WhereGroupOptionVector groupOptions) {
    // The TreeSet orders models by their string and drops layouts that render identically.
    Set<RowColModel> models = new TreeSet<RowColModel>();

    String[] rowBuckets = new String[types.length];
    String[] colBuckets = new String[types.length];
    /*
     * In a loop, we maintain a stack of states, and each state is a
     * corresponding dimension index and bucketIdPair index. This corresponds to
     * depth-first search of the tree formed by the possible bucketId pairs.
     */
    int dimIndex = 0;
    Stack<Integer> history = new Stack<Integer>();
    history.push(0);
    while (dimIndex >= 0) {
      int j = history.pop();
      // Past the last dimension every dimension has a choice, so the arrays form one model; the
      // pushed 0 is consumed and control falls through to backtrack.
      if (dimIndex >= types.length) {
        RowColModel m = new RowColModel(types, rowBuckets, colBuckets);
        models.add(m);
      } else {
	      // Key is the row bucket and value the column bucket. A dimension with no choices ends
	      // the search with no models, while zero dimensions yield one empty model.
	      Dimension.BucketPair[] bucketPairChoices = types.getBucketPairsForDim(dimIndex, groupOptions.get(dimIndex)); 
        if (j < bucketPairChoices.length) {
          rowBuckets[dimIndex] = bucketPairChoices[j].getKey();
          colBuckets[dimIndex] = bucketPairChoices[j].getValue();
          /*
           * Progress. First, save <dimIndex, j+1> on the history.
           */
          j++;
          history.push(j);
          /*
           * Then, on the next loop, consider <dimIndex+1, 0>
           */
          dimIndex++;
          history.push(0);
          continue;
        }
      }
      /*
       * Backtrack
       */
      dimIndex--;
    }
    return models;
  }

  /*
   * Extract the general bucketIds of each dimension to the bucketIds array
   * according to the components of 'key'.
   */
  private String[] populateBucketIds(Key uncompressedKey) {
    assert types.length == uncompressedKey.size();
    String[] bucketIdsPerDim = new String[types.length];
    for (int di = 0; di < types.length; di++) {
      Component<?,?> c = uncompressedKey.comp(di);
      // A null component leaves the dimension absent; a component without a bucket maps to '' so
      // it still counts as present.
      if (c != null) {
        String bid = c.getBucketId();
        bucketIdsPerDim[di] = bid==null ? "" : bid;
      }
    }
    return bucketIdsPerDim;
  }

  private String[] ofStrings(String ids, ArrayList<Integer> dimIndex) {
    assert dimIndex.isEmpty();
    String[] bucketIdsPerDim = new String[types.length];
    StringTokenizer st = new StringTokenizer(ids, "/");
		while (st.hasMoreTokens()) {
			String s = st.nextToken();
			DimBucket db = dbFromString(s);
			int di = db.dimIndex;
			dimIndex.add(di);
			assert bucketIdsPerDim[di] == null;
			bucketIdsPerDim[di] = db.bucketId;
		}
    return bucketIdsPerDim;
  }

  private DimBucket dbFromString(String s) {
    // Text before the first dot is the numeric id and the rest the bucket, so '2.a.b' gives id 2
    // and bucket 'a.b'.
    int dot = s.indexOf('.');
    String ind;
    String bucket;
    if (dot < 0) {
      ind = s;
      bucket = "";
    } else {
      ind = s.substring(0, dot);
      bucket = s.substring(dot + 1);
    }
    try {
      int id = Integer.parseInt(ind);
      int index = types.indexOf(id);
      return new DimBucket(index, bucket);
    } catch (NumberFormatException e) {
      throw new ParseException("Dimension index '" + ind + "' cannot be parsed as a number");
    }
  }

  @Override
  public String toString() {
    return model;
  }
  
  @Override
  public int hashCode() {
  	return model.hashCode();
  }
  
  @Override
  public boolean equals(Object obj) {
  	if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		RowColModel other = (RowColModel) obj;
		return other.model.equals(model);
  }

	/**
	 * Equality, hashing and ordering all use the model string, keeping TreeSet and HashSet
	 * membership consistent; null sorts first.
	 */
	public int compareTo(RowColModel other) {
		if (other==null) return 1;
		assert this.model != null;
		assert other.model != null;
		return this.model.compareTo(other.model);
	}
}
