package com.brivavel.analytics.storage;

import com.brivavel.analytics.ParseException;
import com.brivavel.analytics.model.Component;
import com.brivavel.analytics.model.DataDef;
import com.brivavel.analytics.model.Key;
import com.brivavel.analytics.model.KeyCompressed;
import com.brivavel.analytics.model.RowColModel;
import com.brivavel.analytics.model.StringType;
import com.brivavel.util.ByteUtils;
import com.brivavel.util.FunctionUtils;
import com.google.common.base.Function;

import java.nio.ByteBuffer;

import java.util.Arrays;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CassandraKeySerialiser implements KeySerialiser<ByteBuffer>
{
  protected static final Logger logger = LoggerFactory.getLogger(CassandraKeySerialiser.class);

  /** We can force number of dims to a grid size for faster parsing if we know exactly how many should be present */
  protected static final Integer forceRowDims = null;
  protected static final Integer forceColDims = null;

  protected final DataDef types;

  public CassandraKeySerialiser(final DataDef types) {
    this.types = types;
  }

  @Override
  public ByteBuffer serialiseRow(final RowColModel rowColModel, final Key rowKeyExpanded) {
    // The row key starts with the model's bytes as a prefix component; columns get no prefix.
    final KeyCompressed rowKeyCompressed = rowKeyExpanded.crushNulls();
    return keyToBytes(StringType.compBytesOf(rowColModel.model), rowKeyCompressed, forceRowDims);
  }

  /**
   * Indexed by component count; slot 0 stays null. For 1 component the buffer is 4 bytes: 0, 1, 0,
   * 0.
   */
  static private final ByteBuffer[] nullBytesComposite = new ByteBuffer[100];
  static {
    for (int i = 1; i < nullBytesComposite.length; i++) {
      // Null is a zeroed byte array of length 1+(3*compsize), with byte 1 set to 1.
      final byte[] bytes = new byte[1 + (3 * i)];
      bytes[1] = 1;
      nullBytesComposite[i] = ByteBuffer.wrap(bytes);
    }
  }

  @Override
  public ByteBuffer serialiseColumn(final RowColModel rowColModel, final Key colKeyExpanded) {
    final KeyCompressed keyCompressed = colKeyExpanded.crushNulls();
    // A column whose dimensions all crush away gets the shared null bytes instead of an empty
    // buffer; with forceColDims null this is always the 1-component entry.
    if (keyCompressed.size() > 0)
      return keyToBytes(null, keyCompressed, forceColDims);
    else
      return nullBytesComposite[forceColDims==null?1:forceColDims]; // special null bytes
  }

  @Override
  public Function<ByteBuffer, Key> getColumnKeyDeserialiser(final RowColModel rowColModel, final Key rowExpanded) {
    // Computed once per row and reused for every column the returned function decodes.
    final int numCols = rowColModel.numColDims();

    // Cache any data that is used multiple times in deserialisation.
    final Integer[] toIndex = rowColModel.colMap();
    final String[] rowBucketIdsPerDim = rowColModel.rowBucketIdsPerDim;
    final String[] colBucketIdsPerDim = rowColModel.colBucketIdsPerDim;
    final byte[][] rowCompsExpanded = StorageUtils.compsOfKey(rowExpanded);

    // custom serialiser, rather than use generated one, to include logging of errors
    return new FunctionUtils.NamedFunction<ByteBuffer, Key>("column-deserialise") {
      @Override
      public Key apply(final ByteBuffer columnBuffer) {
        final byte[][] colCompsExpanded = new byte[types.length][];
        final byte[][] colCompsCompressed = StorageUtils.decompose(numCols, columnBuffer);
        // toIndex places each decoded column component at its dimension's slot among all
        // types.length dimensions.
        StorageUtils.expand(types.length, colCompsCompressed, toIndex, colCompsExpanded);
        Key key = null;
        try { // if we get Exceptions her, often ok, but would be good to log info
          key = CassandraStorageBase.keyOfCompBytes(types.dims, rowBucketIdsPerDim, rowCompsExpanded, colBucketIdsPerDim, colCompsExpanded);
          return key;          
        } catch (ParseException exn) {
          final StringBuilder builder = new StringBuilder();
          builder.append("Failed to parse column " + ByteUtils.hex(columnBuffer));
          builder.append(" for types ").append(types.toString());
          builder.append(" row bucket ids " + Arrays.toString(rowBucketIdsPerDim));
          builder.append(" row bytes ").append(ByteUtils.hex(rowCompsExpanded));
          builder.append(" col bucket ids " + Arrays.toString(colBucketIdsPerDim));
          builder.append(" col bytes ").append(ByteUtils.hex(colCompsExpanded));
          logger.error(builder.toString());
          // Logged with both row and column bytes, then rethrown to the caller.
          throw exn;
        }
      }
    };
  }


  /**
   * Serialise all components of a key K = (K1, K2, K3, ...),
   * optionally after inserting a preceding component prefixComponent (the "line number" component)
   * in front if prefix is not null.
   *
   * We put a seperator between all these compoennts and the 3 byes of any corresponding dimension,
   * that is some kind of null.
   * @param prefixComponent Optional component prefixed to all keys.
   * @param keyCompressed    key to serialise
   * @param forceDims         if supplied, force number of dims in serialisation to this value
   * @return
   */
  public static ByteBuffer keyToBytes(final byte[] prefixComponent, final KeyCompressed keyCompressed, final Integer forceDims) {

    if (logger.isTraceEnabled()) {
      if (keyCompressed == null)
        logger.trace("k = null");
      else {
        StringBuilder sb = new StringBuilder();
        sb.append("k = ");
        if (prefixComponent != null)
          sb.append("(prefix=" + ByteUtils.hex(prefixComponent));
        for (int i = 0; i < keyCompressed.size(); i++) {
          final Component<?, ?> c = keyCompressed.comp(i);
          // Only with trace logging on does a null component throw here; otherwise only the assert
          // below checks, and only when assertions are enabled.
          if (c == null)
            throw new StorageException("Should be no null dimensions!");
          final String inf = c.isNegInf() ? "-inf" : c.isPosInf() ? "+inf" : "not infinite";
          sb.append("   c[" + i + "] = " + c + ", bytes=" + ByteUtils.hex(c.getCompBytes()) + ", type=" + c.getClass() + ", inf=" + inf + "\n");
        }
        logger.trace(sb.toString());
      }
    }

    final int prefixOffset = prefixComponent != null ? 1 : 0;

    // forceDims counts the prefix slot too. E.g. forceDims 4, a prefix and a 2-component key give
    // prefix, c0, c1, empty; components beyond forceDims are dropped.
    final int size = (forceDims==null) ? prefixOffset + keyCompressed.size() : forceDims;

    // offset any data by prefix, if required.
    final byte[][] data = new byte[size][];
    int totalSize = 0;
    if (prefixOffset>0) {
      data[0] = prefixComponent;
      totalSize += data[0].length;
    }

    for (int keyIndex = 0; keyIndex < size - prefixOffset; keyIndex++) {
      // Add an offset if we are prefixing data with a line number.
      final int dataIndex = prefixOffset + keyIndex;

      if (keyIndex >= keyCompressed.size()) {
        data[dataIndex] = Key.EMPTY_BYTES();
        // Padding is counted as 3 bytes, the length this total assumes for Key.EMPTY_BYTES().
        totalSize += Key.EMPTY_BYTES_LENGTH;
      }
      else {
        final Component<?, ?> c = keyCompressed.comp(keyIndex);
        assert c != null: "Should be no null dimensions!";
        if (c.isPosInf()) {
          data[dataIndex] = Key.INF_POS_BYTES();
        } else if (c.isNegInf()) {
          data[dataIndex] = Key.INF_NEG_BYTES();
        } else {
          data[dataIndex] = c.getCompBytes();
        }
        totalSize += data[dataIndex].length;
      }
    }

    final ByteBuffer b = ByteBuffer.allocate(totalSize);

    for (int i = 0; i < data.length; i++) {
      b.put(data[i]);
    }
    // Position back to 0 so the caller reads from the first byte; the buffer is exactly totalSize
    // long.
    b.rewind();
    return b;
  }
}
