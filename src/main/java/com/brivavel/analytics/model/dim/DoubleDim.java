/*
 * Represents a numeric dimension over doubles whose values are grouped by a list of bucketifiers,
 * coarsest first, with an optional trivial bucketifier last. The constructor validates that list.
 * The static floor, ceil and succ helpers do bucket-size arithmetic. parse and round map raw input
 * onto the finest bucket. parseBucketsDouble turns bucket definitions from DimensionFactory into
 * the bucketifier array, and parseCompBytes decodes stored components back into DoubleType values.
 */
package com.brivavel.analytics.model.dim;

import com.brivavel.analytics.ParseException;
import com.brivavel.analytics.aql.statement.type.DataType;
import com.brivavel.analytics.aql.statement.type.DoubleBucketDef;
import com.brivavel.analytics.model.DoubleType;
import com.brivavel.analytics.model.dim.bucket.Bucketifier;
import com.brivavel.analytics.model.dim.bucket.DoubleBucketifier;
import com.brivavel.analytics.model.dim.bucket.TrivialBucketifier;
import com.brivavel.analytics.server.ServerException;
import com.brivavel.util.ByteUtils;
import com.brivavel.util.Serialiser;

import java.util.Arrays;
import java.util.List;

public class DoubleDim extends AbstractRangeDim<Double,DoubleType>{
  public static final DimensionFactory.DimensionType TYPE = DimensionFactory.DimensionType.DOUBLE;
  /**
   * One instance is shared by every DoubleDim built without explicit buckets and by every wildcard
   * bucket definition.
   */
  public static final Bucketifier<Double, DoubleType> TRIVIAL_DOUBLE_BUCKET = new TrivialBucketifier<Double, DoubleType>(DoubleType.COMP_FACTORY);
  public DoubleDim(String name, int dimId) {
    this(name,new DataType(DimensionFactory.DimensionType.DOUBLE), dimId, TRIVIAL_DOUBLE_BUCKET);
  }
  /**
   * Rounds up to a multiple of bucketSize. A value already on a boundary is returned as it is.
   * Otherwise the floor is moved one and a half buckets up and floored again, so rounding error in
   * the addition cannot fall short of the next boundary. With size 0.5 and 1.2, the floor is 1.0
   * and floor(0.5, 1.75) gives 1.5.
   */
  public final static Double ceil(double bucketSize,Double num) {
    if (num == null) { return null; }
    final double floor = floor(bucketSize,num);
    if (floor >= num) { return floor; }
    return floor(bucketSize,floor + 1.5 * bucketSize);
  }
  /**
   * Rounds toward negative infinity to a multiple of bucketSize, e.g. size 10 maps 23 to 20 and -3
   * to -10; a zero size would divide by zero, so it is rejected.
   */
  public static Double floor(double bucketSize,Double value) {
    if (value == null) { return null; }
    if (bucketSize == 0) { throw new ServerException("Cannot round with bucket size 0."); }
    // The tiny offset lifts quotients that land just under a whole number through floating-point
    // error. 0.3/0.1 evaluates to 2.9999999999999996, which would floor to 2, but with the offset
    // it floors to 3.
    double precise = 1e-14;
    return bucketSize * Math.floor((value + precise) / bucketSize);
  }
  /**
   * Returns the start of the bucket after the one holding value, e.g. size 10 and 23 give floor
   * 20, then floor(10, 35) = 30. Unlike ceil, a value on a boundary still moves up.
   */
  public static Double succ(double bucketSize,Double value) {
    if (value == null) { return null; }
    Double floor = floor(bucketSize,value);
    return floor(bucketSize,floor + 1.5 * bucketSize);
  }
  /**
   * The checks run after the superclass stores the buckets, so an invalid list fails construction.
   */
  public DoubleDim(String name, DataType type,int dimId, Bucketifier<Double, DoubleType> ... buckets) {
    super(name,type,dimId, buckets);
    checkBuckets();
  }
  /**
   * Enforces the bucket rules: at least one bucketifier, none null, every fixed size positive, a
   * trivial bucketifier only in last place, and adjacent fixed sizes strictly decreasing. So 10,
   * 5, 1 passes, while 10, 10 or 1, 5 fails.
   */
  private void checkBuckets() {
    if (buckets == null || buckets.length < 1) {
      throw new IllegalArgumentException("Illegal set of bucket sizes '" + Arrays.toString(buckets) + "', must be at least one.");
    }
    for(int i=0 ;i<buckets.length;++i) {
      if(buckets[i]==null) throw new IllegalArgumentException("Null bucket not permitted in position "+i);
      if(buckets[i] instanceof DoubleBucketifier) {
        final DoubleBucketifier bucket = (DoubleBucketifier)buckets[i];
        if(bucket.bucketSize <= 0.0) {
          throw new IllegalArgumentException("Non-positive bucket size " + bucket.bucketSize + " forbidden");
        }
      }
      if(i<buckets.length-1 && buckets[i] instanceof TrivialBucketifier) {
        throw new IllegalArgumentException("Only valid location for trivial bucket is at the end of the list; found at "+(i+1)+"/"+buckets.length);
      }
    }
    // Check bucket sizes form a strictly decreasing sequence
    for(int i=1;i<buckets.length;++i) {
      if (buckets[i] instanceof DoubleBucketifier && buckets[i-1] instanceof DoubleBucketifier) {
        final DoubleBucketifier lb1 = (DoubleBucketifier) buckets[i - 1];
        final DoubleBucketifier lb2 = (DoubleBucketifier) buckets[i];
        if (lb1.bucketSize <= lb2.bucketSize) {
          throw new IllegalArgumentException("Bucket sizes must form a descending sequence of divisors, but bucket[" + (i - 1) + "] = " + lb1.bucketSize + " and bucket[" + i + "] = " + lb2.bucketSize);
        }
      }
    }
  }
  @Override
  public Serialiser<DoubleType> compSerialiser() {
    return DoubleType.ser;
  }
  @Override
  public Dimension<Double,DoubleType> copy() {
    // The copy goes through the full constructor, so its buckets are validated again.
    return new DoubleDim(name,dataType,id,buckets);
  }
  @Override
  public Double getDefaultValue() {
    return 0.0;
  }
  public DoubleType parse(String str) {
    return DoubleType.parse(str);
  }
  @Override
  public DoubleType parse(Object obj) {
    if(obj==null) return null;
    if(obj instanceof Double) {
      return new DoubleType((Double)obj);
    }
    if(obj instanceof String) {
      return parse((String)obj);
    }
    if(obj instanceof DoubleType) {
      return (DoubleType)obj;
    }
    return parse(obj.toString());
  }
  /**
   * Uses the last bucketifier, which is the finest given the descending order checked at
   * construction; roundUp selects ceil, otherwise floor.
   */
  protected DoubleType round(DoubleType component,boolean roundUp) {
    Bucketifier<Double, DoubleType> bucket = buckets[buckets.length - 1];
    if(roundUp) {
      return bucket.ceil(component);
    }
    return bucket.floor(component);
  }
  @Override
  public DoubleType parseCompBytes(String bucketId,byte[] wrappedBytes) {
    if(wrappedBytes==null) return null;
    // Byte 2 of the wrapped form holds the component type tag; a NULL tag means a null component.
    if(wrappedBytes[2]==ByteUtils.ComponentType.NULL.byteValue) return null;
    // Arrays shorter than 12 bytes are rejected; the double is read from offset length-9, e.g.
    // offset 3 for a 12-byte array.
    if(wrappedBytes.length<12) throw new ParseException("Cannot decode "+ByteUtils.hex(wrappedBytes)+" as a double");
    return new DoubleType(bucketId,
        ByteUtils.doubleOfOrderedBytes(wrappedBytes, wrappedBytes.length-9));
  }

  /**
   * Converts each definition in order, so positions line up with the definition list; a null list
   * gives null, and a null entry comes out null for the constructor's checks to reject.
   */
  public static final Bucketifier<Double, DoubleType>[] parseBucketsDouble(List<DoubleBucketDef.DoubleBucket> buckets) {
    if (buckets == null) { return null; }
    @SuppressWarnings("unchecked")
    final Bucketifier<Double, DoubleType>[] bucketArray = new Bucketifier[buckets.size()];
    for (int i = 0; i < bucketArray.length; i++) {
      bucketArray[i] = parseBucketDouble(buckets.get(i));
    }
    return bucketArray;
  }
  public static final Bucketifier<Double, DoubleType> parseBucketDouble(DoubleBucketDef.DoubleBucket bucket) {
    if (bucket == null) { return null; }
    // Wildcard definitions share the single trivial bucketifier instead of creating a new one.
    if(bucket.isWildcard()) { return TRIVIAL_DOUBLE_BUCKET; } 
    else { return new DoubleBucketifier(bucket.getValue()); }
  }

  @Override
  protected Double[] makeValueArray(int length) {
    return new Double[length];
  }
  @Override
  protected DoubleType parse(Object str,boolean roundUp) {
    final DoubleType component = DoubleType.parse(str);
    return round(component,roundUp);
  }
}
