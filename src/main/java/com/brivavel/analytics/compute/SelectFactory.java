/*
 * Builds select objects from select definitions written either as a JSON object or as an AQL
 * select expression, and can make them idempotent. parseCompSelect tries JSON first and falls back
 * to the AQL parser. makeFromBaseSelect and parseJSON turn single-aggregate selects into
 * pass-through wrappers around one aggregate from AggregateFactory. AVG, VAR, STDDEV, COVAR and
 * CORR are rewritten as AQL arithmetic over SUM, SUM SQUARED, SUM PRODUCT and COUNT, and each base
 * select of that arithmetic is built recursively as a child of a SelectExpressionCompositeSelect.
 * When idempotence is asked for, non-idempotent base aggregates are wrapped in overwrite
 * aggregates, and the shared select is left as it is.
 */
package com.brivavel.analytics.compute;

import com.brivavel.analytics.JsonHelper;
import com.brivavel.analytics.ParseException;
import com.brivavel.analytics.aql.AQL;
import com.brivavel.analytics.aql.AQLPrintable;
import com.brivavel.analytics.aql.statement.BaseSelect;
import com.brivavel.analytics.aql.statement.SelectExpression;
import com.brivavel.analytics.config.CompatibilityOptions;
import com.brivavel.analytics.model.AbstractTemplate;
import com.brivavel.analytics.model.DataDef;
import com.brivavel.analytics.model.Key;
import com.brivavel.analytics.model.dim.DecimalDim;
import com.brivavel.analytics.model.dim.Dimension;
import com.brivavel.analytics.model.dim.LongDim;
import com.brivavel.analytics.model.dim.TimeDim;
import com.brivavel.analytics.server.ServerException;
import com.brivavel.util.ComparableArray;
import com.brivavel.util.Pair;
import com.brivavel.util.Serialiser;
import com.brivavel.util.Utils;

import java.lang.reflect.Constructor;
import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.minidev.json.JSONArray;
import net.minidev.json.JSONObject;
import net.minidev.json.JSONValue;

import org.antlr.runtime.RecognitionException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SelectFactory {
  private static Logger logger = LoggerFactory.getLogger(SelectFactory.class);
  /**
   * Built once when the class loads, so every user of SelectFactory.COUNT shares whichever wrapper
   * passThrough chose for the shared count aggregate.
   */
  public static final AbstractCompositeSelect<Long> COUNT = passThrough(AggregateFactory.COUNT);

  /**
   * Kinds of select, each with an AQL spelling that is its name with underscores replaced by
   * spaces.
   */
  public enum SelectType implements AQLPrintable {
    APPROX_COUNT_DISTINCT,
    APPROX_TOP,
    AVG,
    COLS,
    COUNT,
    COUNT_DISTINCT,
    COVAR,
    CORR,
    MAX,
    MIN,
    OVERWRITE,
    STDDEV,
    SUM,
    SUM_SQ,
    VAR,
    USERDEFINED, LATEST, EARLIEST, SUM_PRODUCT, FSUM, EXPR, DRILL, DRILLTABLE, EVENTCOUNT, IDS, PERCENTILE, LAST;

    /**
     * Null gives null rather than an error. Otherwise the text is trimmed and upper-cased, then
     * matched against both spellings, so " sum sq " and "SUM_SQ" both give SUM_SQ. "id" gives
     * LAST, and any other unmatched text throws ParseException.
     */
    public static SelectType parseSelectType(String selectTypeName) {
      if(selectTypeName == null){
        return null;
      }
      String normStr = selectTypeName.trim().toUpperCase();
      for (SelectType st : SelectType.values())
      {
        if (st.name().equals(normStr) || st.toAQLString().equals(normStr))
          return st;
      }
      // Special case: 'ID' is an alias for LAST
      if ("ID".equals(normStr)) return LAST;
      throw new ParseException("Unknown select type '" + normStr + "'");
    }

    /**
     * Set per constant from name(); for example APPROX_COUNT_DISTINCT becomes "APPROX COUNT
     * DISTINCT".
     */
    private final String aql = name().replace("_", " ");

    @Override
    public String toAQLString() {
      return aql;
    }

    /**
     * Maps purely by name through parseSelectType, so an aggregate type whose name matches no
     * select type throws ParseException.
     */
    public static SelectType ofAgg(AggregateFactory.AggregateType agg) {
      return SelectType.parseSelectType(agg.name());
    }
  }

  /** Returns a set of strings identifying this select. Redundant, but not
   *  necessarily exhaustive. */
  public static Set<String> getNames(AQLPrintable sel) {
    // Collects the toString form, the AQL form and the AQL form without backticks, so a lookup by
    // any of these spellings finds the select.
    HashSet<String> names = new HashSet<String>();
    names.add(sel.toString());
    String aql = sel.toAQLString();
    names.add(aql);
    names.add(AQL.stripBackticks(aql));
    // The stripLast variant and its backtick-free form are added only when stripping actually
    // changed the text, which avoids duplicate work but would be harmless in a set anyway.
    String aqlStripped = AggregateFactory.stripLast(aql);
    if(!aql.equals(aqlStripped)){
      names.add(aqlStripped);
      names.add(AQL.stripBackticks(aqlStripped));
    }
    // Only aliased expression selects add more: the alias itself plus, recursively, every name of
    // the aliased select. An unaliased expression contributes just the three spellings above.
    if(sel instanceof SelectExpressionCompositeSelect){
      SelectExpressionCompositeSelect expr = (SelectExpressionCompositeSelect)sel;
      if(expr.expr.alias != null){
        names.add(expr.expr.alias);
        names.addAll(getNames(expr.expr.select));
      }
    }
    return names;
  }

  /**
   * A composite select which delegates to an existing composite select,
   * but is computed over a different set of base aggregates.
   */
  private static class CompositeSelectAdapter<X extends Comparable<X>> extends AbstractSimpleCompositeSelect<X> {
    /**
     * Delegate that supplies the value type, index mapping, evaluation, validation, AQL text and
     * zero value; only the base aggregates handed to super differ from it.
     */
    final AbstractCompositeSelect<X> comp;

    public CompositeSelectAdapter(AbstractCompositeSelect<X> comp, Aggregate[] base) {
      // The adapter reports the same select type as the select it wraps.
      super(comp.type, base);
      this.comp = comp;
    }

    @Override
    public Class<?> rawValueType() {
      return comp.rawValueType();
    }

    @Override
    public int[] getGlobalIndex(String[] baseNames) {
      return comp.getGlobalIndex(baseNames);
    }

    @Override
    public X evalComposite(Map<String, Integer> globalIndex, Comparable[] baseValues) {
      return comp.evalComposite(globalIndex, baseValues);
    }

    @Override
    public void validate(AbstractTemplate qt) {
      comp.validate(qt);
    }

    @Override
    public String toAQLString() {
      return comp.toAQLString();
    }

    @Override
    public X zeroValue() {
      return comp.zeroValue();
    }

  }

  /**
   * If all base aggregates of the given select are idempotent return it, else wrap it so that
   * its base aggregates are made idempotent.
   * @param comp
   * @param primaryKey
   * @return idempotentSelect
   */
  @SuppressWarnings("unchecked")
  private static <X extends Comparable<X>> AbstractCompositeSelect<X> ensureIdempotent(AbstractCompositeSelect<X> comp, int primaryKey) {
    // A null select passes through as null. If every base aggregate is already idempotent, the
    // same instance is returned. Otherwise each base aggregate is replaced by its idempotent form,
    // with already idempotent ones kept by the overload below, and the result is wrapped in an
    // adapter.
    if (comp == null) return null;
    Aggregate[] base = comp.base();
    if (isIdempotent(base)) return comp;
    Aggregate[] newBase = new Aggregate[base.length];
    for (int i = 0; i < base.length; i++)
      newBase[i] = ensureIdempotent(base[i], primaryKey);
    return new CompositeSelectAdapter<X>(comp, newBase);
  }

  /** If the given aggregate is idempotent return it, else wrap it in an overwrite aggregate. */
  private static <X extends Comparable<X>> Aggregate<X, ?> ensureIdempotent(Aggregate<X, ?> aggregate, int primaryKey) {
    if (aggregate == null) return null;
    if (aggregate.isIdempotent()) return aggregate;
    // The single-column test comes first, so a single-column aggregate gets the single-column
    // overwrite wrapper even if it would also pass the second instanceof test.
    if (aggregate instanceof AggregateFactory.AbstractSingleColAggregate) {
      AggregateFactory.AbstractSingleColAggregate as = (AggregateFactory.AbstractSingleColAggregate) aggregate;
      return new AggregateFactory.SingleColSelectOverwrite<>(as, primaryKey);
    }
    if (aggregate instanceof AggregateFactory.AbstractAggregateImpl) {
      AggregateFactory.AbstractAggregateImpl aggImpl = (AggregateFactory.AbstractAggregateImpl) aggregate;
      return new AggregateFactory.AbstractSelectOverwrite<>(aggImpl, primaryKey);
    }
    // Aggregates of any other class cannot be wrapped, and asking for idempotence on them fails
    // here.
    throw new IllegalArgumentException("Cannot make " + aggregate + " idempotent");
  }

  /**
   * An empty base array counts as idempotent, so a select with no base aggregates is returned
   * unwrapped.
   */
  private static boolean isIdempotent(Aggregate[] base) {
    for (int i = 0; i < base.length; i++)
      if (!base[i].isIdempotent()) return false;
    return true;
  }

  /** A composite select computed on a single column. */
  private abstract static class AbstractSingleColCompositeSelect<X> extends AbstractSimpleCompositeSelect<X> implements SingleColumnSelect {
    /**
     * Position of the column within the event key, read by columnDouble and columnLong.
     */
    private final int columnIndex;
    private final Dimension dim;

    public AbstractSingleColCompositeSelect(SelectType type, int index, Dimension dim, Aggregate<?, ?>... base) {
      super(type, base);
      // Rejecting a negative index or a null dimension means only aggregates bound to a real
      // column can be wrapped by subclasses of this class.
      if (index < 0) throw new IllegalArgumentException("Negative column index");
      if (dim == null) throw new IllegalArgumentException("Null dimension");
      columnIndex = index;
      this.dim = dim;
    }

    public AbstractSingleColCompositeSelect(AggregateFactory.AbstractSingleColAggregate base) {
      // The select type comes from the aggregate's type through SelectType.ofAgg, so it fails
      // there if the names do not line up.
      this(SelectType.ofAgg(base.type), base.columnIndex, base.dim, base);
    }

    public Double columnDouble(Key event) {
      // A plain cast, so a column not stored as Double throws ClassCastException.
      return (Double) event.value(columnIndex);
    }

    public Long columnLong(Key event) {
      return (Long) event.value(columnIndex);
    }

    @Override
    public int columnIndex() {
      return columnIndex;
    }

    @Override
    public String toString() {
      return toAQLString();
    }

    @Override
    public String toAQLString() {
      // Uses the enum's default toString, which is name(), so SUM_SQ on a column x prints as
      // "SUM_SQ(x)" rather than "SUM SQ(x)".
      return type + "(" + AQL.asIdentifierString(dim.name) + ")";
    }
  }

  /**
   * Implemented by selects tied to one column, so callers can ask which column they read.
   */
  public interface SingleColumnSelect {
    int columnIndex();
  }

  /**
   * Builds one base aggregate from a JSON object whose "type" names the aggregate and whose
   * optional "col" names the column. Further keys depend on the type: "time", "class", "args",
   * "size", "max_size", "perc", "dim1" and "dim2".
   */
  @Deprecated
  static Aggregate aggregateFromJSON(JSONObject json, DataDef types) {
    String typeStr = Utils.toString(json.get("type"));
    AggregateFactory.AggregateType type = AggregateFactory.AggregateType.parse(typeStr);
    AggregateFactory.logger.debug("parse aggregate {}, json = {}", type, JsonHelper.jsonOneLine(json));
    String col = (String) json.get("col");
    // Most Aggregates are calculated on a specific dimension.
    int index = -1;
    Dimension dim = null;
    // Without a "col" key, index stays -1 and dim stays null. COUNT returns the shared count
    // aggregate without using them, and COLS and USERDEFINED take the whole schema and JSON
    // instead.
    if (col != null) {
      index = types.indexOf(col);
      dim = types.dims[index];
    }
    switch (type) {
    case COLS:
      return new AggregateFactory.Cols(types, json);
    case COUNT:
      return AggregateFactory.COUNT;
    case LATEST:
    case EARLIEST: {
      // LATEST and EARLIEST wrap a Last aggregate on the column and order it by a time column,
      // passing null as the first constructor argument.
      Aggregate colSel = new AggregateFactory.Last<>(index, dim);
      String timeDimName = (String) json.get("time");
      int timeIndex = -1;
      if (timeDimName != null) {
        timeIndex = types.indexOf(timeDimName);
      }
      // With a negative time index, the first TimeDim in schema order is used and its name
      // replaces timeDimName; a schema with no TimeDim throws.
      if (timeIndex < 0) {
        for (int i = 0; i < types.dims.length; i++) {
          Dimension d = types.dims[i];
          if (d instanceof TimeDim) {
            timeIndex = i;
            timeDimName = d.name;
            break;
          }
        }
        if(timeIndex < 0){
          throw new IllegalArgumentException("No time dimension found to support '" + type.name() + "'");
        }
      } else {
        Dimension timeDim = types.dims[timeIndex];
        // An explicitly named time column must be a LongDim.
        if (!(timeDim instanceof LongDim))
          throw new IllegalArgumentException("Dimension '" + timeDim + "' does not have 'long' type");
      }
      if (type == AggregateFactory.AggregateType.EARLIEST)
        return new AggregateFactory.Earliest<>(null, colSel, timeIndex, timeDimName);
      else
        return new AggregateFactory.Latest<>(null, colSel, timeIndex, timeDimName);
    }
    case USERDEFINED: {
      // The class is loaded with this class's loader and without being initialised. It must
      // subclass Aggregate and have a public constructor taking (DataDef, String[]). Any
      // reflective failure becomes a ParseException that keeps only the message.
      String className = (String) json.get("class");
      if (className == null)
        throw new IllegalArgumentException("Must provide class name with parameter 'class'");
      JSONArray arr = (JSONArray) json.get("args");
      // A missing "args" key means the constructor receives an empty array; each element is
      // converted with Utils.toString.
      if (arr == null) arr = new JSONArray();
      String[] args = new String[arr.size()];
      for (int i = 0; i < args.length; i++) {
        Object o = arr.get(i);
        args[i] = Utils.toString(o);
      }
      Aggregate agg = null;
      try {
        Class<? extends Aggregate> clazz = Class.forName(className, false, SelectFactory.class.getClassLoader())
            .asSubclass(Aggregate.class);
        Constructor<? extends Aggregate> constructor = clazz.getConstructor(DataDef.class, String[].class);
        agg = constructor.newInstance(types, args);
      } catch (Exception exn) {
        throw new ParseException("Failed to create select statement: " + exn.getMessage());
      }
      if (agg == null) throw new ParseException("Null aggregate");
      return agg;
    }
    case APPROX_COUNT_DISTINCT: {
      // The size defaults to 9, and the compatibility flag picks between the two implementations
      // of the estimator.
      int k = JsonHelper.getInt(json, "size", 9);
      if (CompatibilityOptions.useNewApproxCountDistinct) {
        return new AggregateFactory.ApproxCountDistinct(index, dim, k);
      } else return new AggregateFactory.ApproxCountDistinctOld(index, dim, k);
    }
    case APPROX_TOP: {
      // Both sizes fall back to the ApproxTop defaults, and values are serialised with the
      // dimension's comparable serialiser.
      int topSize = JsonHelper.getInt(json, "size", AggregateFactory.ApproxTop.DEFAULT_AT_SIZE);
      int maxSize = JsonHelper.getInt(json, "max_size", AggregateFactory.ApproxTop.DEFAULT_AT_MAX_SIZE);
      Serialiser<?> ser = dim.compSerialiser();
      return new AggregateFactory.ApproxTop(index, dim, maxSize, topSize, ser);
    }
    case SUM_SQ:
    case SUM:
    case MIN:
    case MAX: {
      if (dim == null) throw new ParseException("Expected dimension parameter for '" + type + "', but none found.");
      // The concrete class is found by name: AggregateFactory's binary name, "$", then type.clazz,
      // then the numeric suffix of the dimension, naming a nested class of AggregateFactory.
      String typeSuffix = AggregateFactory.getNumericTypeSuffix(dim);
      String className = AggregateFactory.class.getName() + "$" + type.clazz + typeSuffix;
      try {
        Class<?> clazz = Class.forName(className);
        Constructor<?> constructor;
        // getConstructor needs exact parameter types, so Decimal variants are looked up with
        // DecimalDim and all others with Dimension.
        if (typeSuffix.equals("Decimal"))
          constructor = clazz.getConstructor(int.class, DecimalDim.class);
        else
          constructor = clazz.getConstructor(int.class, Dimension.class);
        return (Aggregate) constructor.newInstance(index, dim);
      } catch (Exception exn) {
        throw new ParseException("Failed to create new select statement: " + exn.getMessage());
      }
    }
    case LAST:
      return new AggregateFactory.Last<>(index, dim);
    case COUNT_DISTINCT:
      return new AggregateFactory.CountDistinct(index, dim);
    case PERCENTILE: {
      // The value is read through its string form, so both a JSON number and a numeric string are
      // accepted.
      double perc = Double.parseDouble(json.get("perc").toString());
      if(perc < 0) throw new IllegalArgumentException("Illegal percentile " + perc + " must be positive");
      if(perc > 100) throw new IllegalArgumentException("Illegal percentile " + perc + " must be less than 100");
      // Values above 1 are taken as percentages and values from 0 to 1 as fractions. For example
      // 95 becomes 0.95, 0.5 stays 0.5, and 1 means the top of the range rather than one percent.
      if(perc > 1 && perc <= 100) perc = Math.min(1, perc / 100); // Percent -> double
      return new AggregateFactory.Percentile(index, dim, perc);
    }
    case SUM_PRODUCT: {
      String dim1Name = (String) json.get("dim1");
      int index1 = types.indexOf(dim1Name);
      Dimension dim1 = types.dims[index1];
      String ts1 = AggregateFactory.getNumericTypeSuffix(dim1);
      String dim2Name = (String) json.get("dim2");
      int index2 = types.indexOf(dim2Name);
      Dimension dim2 = types.dims[index2];
      String ts2 = AggregateFactory.getNumericTypeSuffix(dim2);
      // The long form is used only when both columns share a suffix that is neither Double nor
      // Decimal; for example a Long column paired with a Double column gives SumProductDouble.
      if (ts1.equals(ts2) && !ts1.equals("Double") && !ts1.equals("Decimal")) {
        return new AggregateFactory.SumProductLong(index1, dim1, index2, dim2);
      } else {
        return new AggregateFactory.SumProductDouble(index1, dim1, index2, dim2);
      }
    }
    default:
      throw new IllegalArgumentException("Cannot make aggregate of type " + type);
    }

  }

  /**
   * With x the identifier form of col, builds "SUM(x)/COUNT as 'AVG(x)'" so the result keeps the
   * name AVG(x). A parse failure of this generated text surfaces as ServerException rather than
   * ParseException.
   */
  private static SelectExpression sExprAvg(String col) {
    String xId = AQL.asIdentifierString(col);
    String aqlStr = "SUM(" + xId + ")/COUNT" + " as 'AVG(" + xId + ")'";
    try {
      return SelectExpression.parseSelectExpression(aqlStr);
    } catch (RecognitionException exn) {
      throw new ServerException(exn);
    }
  }

  private static SelectExpression sExprVar(String col) {
    String xId = AQL.asIdentifierString(col);
    // Sample variance, (Σx² − (Σx)²/n)/(n − 1). For values 1, 2, 3: Σx² = 14, Σx = 6, n = 3,
    // giving (14 − 12)/2 = 1.
    String aqlStr = "(SUM SQUARED(" + xId + ") - SUM(" + xId + ") * SUM(" + xId + ")/COUNT)/(COUNT - 1)" + " as 'VAR(" + xId + ")'";
    try {
      return SelectExpression.parseSelectExpression(aqlStr);
    } catch (RecognitionException exn) {
      throw new ServerException(exn);
    }
  }

  private static SelectExpression sExprStddev(String col) {
    String xId = AQL.asIdentifierString(col);
    // Square root of the sample variance above; for values 1, 2, 3 it is 1.
    String aqlStr = "SQRT((SUM SQUARED(" + xId + ") - SUM(" + xId + ") * SUM(" + xId + ")/COUNT)/(COUNT - 1))" + " as 'STDDEV(" + xId + ")'";
    try {
      return SelectExpression.parseSelectExpression(aqlStr);
    } catch (RecognitionException exn) {
      throw new ServerException(exn);
    }
  }

  private static SelectExpression sExprCovar(String dim1, String dim2) {
    String xId = AQL.asIdentifierString(dim1);
    String yId = AQL.asIdentifierString(dim2);
    // Population covariance, (Σxy − ΣxΣy/n)/n. For x = 1, 2, 3 and y = 2, 4, 6: Σxy = 28 and
    // 6·12/3 = 24, giving 4/3.
    String aqlStr = "(sum product(" + xId + "," + yId + ") - sum(" + xId + ")*sum(" + yId + ")/count)/count as 'COVAR(" + xId + ", " + yId + ")'";
    try {
      return SelectExpression.parseSelectExpression(aqlStr);
    } catch (RecognitionException exn) {
      throw new ServerException(exn);
    }
  }

  private static SelectExpression sExprCorr(String dim1, String dim2) {
    String xId = AQL.asIdentifierString(dim1);
    String yId = AQL.asIdentifierString(dim2);
    // Written in terms of covar and stddev, which are themselves expanded again when the children
    // are built. The factor count/(count − 1) turns the population covariance into a sample one so
    // it matches the sample deviations. With the data above: (4/3)/(1·2)·3/2 = 1.
    String aqlStr = "covar(" + xId + "," + yId + ")/stddev(" + xId + ")/stddev(" + yId + ")*count/(count - 1) as 'CORR(" + xId + ", " + yId + ")'";
    try {
      return SelectExpression.parseSelectExpression(aqlStr);
    } catch (RecognitionException e) {
      throw new ServerException(e);
    }
  }

  /**
   * Turns one base select from a parsed expression into a select. Plain aggregates become
   * pass-through wrappers, MIN and MAX may read from a compound aggregate, and the derived
   * statistics become expression selects over their own children.
   */
  private static AbstractCompositeSelect makeFromBaseSelect(BaseSelect baseSelect, DataDef types) {
    SelectType type = baseSelect.type();
    logger.debug("Make AbstractCompositeSelect from {}", baseSelect);
    boolean usingCompound = false;
    switch (type){
    case MIN:
    case MAX:
      // Only MIN and MAX consult the compound-aggregate option; every other case below keeps
      // usingCompound false.
      usingCompound = CompatibilityOptions.useCompoundAggregates;
      // fall through
    case LATEST:
    case EARLIEST:
    case COLS:
    case COUNT:
    case COUNT_DISTINCT:
    case SUM_PRODUCT:
    case LAST:
    case APPROX_COUNT_DISTINCT:
    case APPROX_TOP:
    case USERDEFINED:
    case SUM_SQ:
    case SUM:
    case PERCENTILE: {
      // The select type is mapped to the aggregate type by name, and AggregateFactory builds the
      // aggregate from the base select's parameters.
      AggregateFactory.AggregateType aggType = AggregateFactory.AggregateType.parse(type.name());
      Aggregate aggregate = AggregateFactory.makeFromBaseSelect(aggType, baseSelect, types);
      if(!usingCompound) return passThrough(aggregate);
      // When the compound option is on, the aggregate is cast to a compound single-column
      // aggregate, and SelectFromComposite picks this select's slot out of it.
      AggregateFactory.SingleColCompoundAggregate compAgg = (AggregateFactory.SingleColCompoundAggregate) aggregate;
      return new SelectFromComposite(type, compAgg);
    }
    case COVAR:
    case CORR: {
      String dim1Name = baseSelect.getString("dim1");
      String dim2Name = baseSelect.getString("dim2");
      SelectExpression exp = null;
      if (type == SelectType.COVAR) exp = sExprCovar(dim1Name, dim2Name);
      else exp = sExprCorr(dim1Name, dim2Name);
      // Each base select inside the generated expression, such as SUM or COUNT, is built
      // recursively and paired with its child select.
      Pair<BaseSelect[], AbstractCompositeSelect[]> bac = baseAndChildren(exp, types);
      return new SelectExpressionCompositeSelect(type, types, exp, bac.getKey(), bac.getValue());
    }

    case STDDEV:
    case VAR:
    case AVG: {
      // Single-column statistics read their column from the "col" parameter, while COVAR and CORR
      // read "dim1" and "dim2".
      String dim1Name = baseSelect.getString("col");
      SelectExpression exp = null;
      if (type == SelectType.VAR) exp = sExprVar(dim1Name);
      else if (type == SelectType.STDDEV) exp = sExprStddev(dim1Name);
      else exp = sExprAvg(dim1Name);
      Pair<BaseSelect[], AbstractCompositeSelect[]> bac = baseAndChildren(exp, types);
      return new SelectExpressionCompositeSelect(type, types, exp, bac.getKey(), bac.getValue());
    }
    default: throw new IllegalArgumentException("Don't know how to make a select of type " + type);
    }
  }
  /**
   * JSON counterpart of makeFromBaseSelect. Its aggregates come from aggregateFromJSON, so MIN and
   * MAX are never compound here. It also handles OVERWRITE, by re-parsing the "underlying" object,
   * and EXPR, by parsing the AQL text under "exprAQL".
   */
  @Deprecated
  private static AbstractCompositeSelect parseJSON(JSONObject selectJSON, DataDef types) {
    String typeStr = Utils.toString(selectJSON.get("type"));
    SelectType type = SelectType.parseSelectType(typeStr);
    switch (type) {
    case LATEST:
    case EARLIEST:
    case COLS:
    case COUNT:
    case COUNT_DISTINCT:
    case SUM_PRODUCT:
    case LAST:
    case APPROX_COUNT_DISTINCT:
    case APPROX_TOP:
    case USERDEFINED:
    case SUM_SQ:
    case SUM:
    case MIN:
    case MAX:
    case PERCENTILE:{
      return passThrough(aggregateFromJSON(selectJSON, types));
    }
    case COVAR:
    case CORR: {
      String dim1Name = (String) selectJSON.get("dim1");
      String dim2Name = (String) selectJSON.get("dim2");
      SelectExpression exp = null;
      if (type == SelectType.COVAR) exp = sExprCovar(dim1Name, dim2Name);
      else exp = sExprCorr(dim1Name, dim2Name);
      Pair<BaseSelect[], AbstractCompositeSelect[]> bac = baseAndChildren(exp, types);
      return new SelectExpressionCompositeSelect(type, types, exp, bac.getKey(), bac.getValue());
    }

    case STDDEV:
    case VAR:
    case AVG: {
      String dim1Name = (String) selectJSON.get("col");
      SelectExpression exp = null;
      if (type == SelectType.VAR) exp = sExprVar(dim1Name);
      else if (type == SelectType.STDDEV) exp = sExprStddev(dim1Name);
      else exp = sExprAvg(dim1Name);
      Pair<BaseSelect[], AbstractCompositeSelect[]> bac = baseAndChildren(exp, types);
      return new SelectExpressionCompositeSelect(type, types, exp, bac.getKey(), bac.getValue());
    }
    case OVERWRITE: {
      JSONObject select = (JSONObject) selectJSON.get("underlying");
      logger.debug("Detected overwrite -- re-parse underlying");
      AbstractCompositeSelect sel = parseJSON(select, types);
      // The underlying select is made idempotent with primary key -1; if it already is idempotent
      // it is returned as it stands.
      return ensureIdempotent(sel, -1);
    }
    case EXPR:
      String exprAQL = (String) selectJSON.get("exprAQL");
      SelectExpression expr;
      try {
        expr = SelectExpression.parseSelectExpression(exprAQL);
      } catch (RecognitionException exn) {
        throw new ParseException("Un-parseable select expression '" + exprAQL + "'");
      }
      // Idempotence is not applied here; parseCompSelect applies it afterwards if it was
      // requested.
      return makeFromSelectExpression(expr, types, false);
    default:
      throw new IllegalArgumentException("Don't know how to make a select of type " + type);
    }
  }

  /**
   * Main entry point. Text that parses to a JSON object goes through parseJSON. Anything else,
   * including JSON arrays or scalars, is parsed as an AQL select expression. If isIdempotent is
   * true, the result is then wrapped by ensureIdempotent.
   */
  public static AbstractCompositeSelect parseCompSelect(String selectDef, DataDef types, boolean isIdempotent) {
    String selDef = Utils.strip(selectDef);

    logger.debug("parse select '{}'", selectDef);
    if (selDef == null)
      throw new IllegalArgumentException("Null select description");

    AbstractCompositeSelect select = null;

    Object obj = JSONValue.parse(selDef);
    if (obj != null && obj instanceof JSONObject) {
      select = parseJSON((JSONObject) obj, types);
    }
    if (select == null) {
      SelectExpression expr = null;
      try {
        // The AQL parser is given the text as passed in, not the stripped copy used for the null
        // and JSON checks.
        expr = SelectExpression.parseSelectExpression(selectDef);
      } catch (RecognitionException exn) {
        throw new ParseException("Could not parse select expression \"" + selectDef + "\": " + exn.getMessage(), exn);
      }
      select = makeFromSelectExpression(expr, types, false);
    }
    if (!isIdempotent)
      return select;
    return ensureIdempotent(select, -1);
  }

  /**
   * Builds a select from a parsed AQL expression and applies ensureIdempotent when
   * ensureIdempotence is true.
   */
  public static AbstractCompositeSelect makeFromSelectExpression(SelectExpression expr, DataDef types, boolean ensureIdempotence) {
    if (expr == null)
      throw new IllegalArgumentException("Null select description");

    AbstractCompositeSelect select = null;
    Collection<BaseSelect> baseSelects = expr.select.base();
    // A direct build is used only for one unaliased base select whose AQL equals the whole
    // expression. "SUM(x)" qualifies, but "SUM(x)/2" and "SUM(x) as s" become expression selects,
    // the second so that its alias is kept.
    if (baseSelects.size() == 1 && expr.alias == null) {
      // Could be a simple composite select
      BaseSelect baseSelect = baseSelects.iterator().next();
      if (baseSelect.toAQLString().equals(expr.toAQLString()))
        select = makeFromBaseSelect(baseSelect, types);
    }
    if (select == null) {
      BaseSelect[] bArray = baseSelects.toArray(new BaseSelect[baseSelects.size()]);
      AbstractCompositeSelect[] children = new AbstractCompositeSelect[bArray.length];
      // Children are built in the same order as bArray, so child i evaluates base select i.
      for (int i = 0; i < bArray.length; i++)
        children[i] = makeFromBaseSelect(bArray[i], types);
      select = new SelectExpressionCompositeSelect(expr, types, bArray, children);
    }
    if (!ensureIdempotence)
      return select;
    return ensureIdempotent(select, -1);
  }

  /**
   * Returns the base selects of expr and a child select for each, paired by position: element i of
   * the first array matches element i of the second.
   */
  private static Pair<BaseSelect[], AbstractCompositeSelect[]> baseAndChildren(SelectExpression expr, DataDef types) {
    Collection<BaseSelect> b = expr.select.base();
    BaseSelect[] bArray = b.toArray(new BaseSelect[b.size()]);
    AbstractCompositeSelect[] children = new AbstractCompositeSelect[bArray.length];
    for (int i = 0; i < bArray.length; i++)
      children[i] = makeFromBaseSelect(bArray[i], types);
    return new Pair(bArray, children);
  }


  /**
   * Convenience for a pass-through select over a Last aggregate on the given column.
   */
  public static <X, C> AbstractCompositeSelect<X> last(int dimIndex, Dimension dim) {
    return passThrough(new AggregateFactory.Last<>(dimIndex, dim));
  }

  /** Wrap aggregate in an adapter */
  private static <X,C> AbstractCompositeSelect<X> passThrough(Aggregate<X,C> aggregate) {
    // Single-column aggregates get PassThroughSingleCol, so they also expose their column index;
    // all others get the generic pass-through wrapper.
    assert aggregate != null;
    if (aggregate instanceof AggregateFactory.AbstractSingleColAggregate) {
      AggregateFactory.AbstractSingleColAggregate<X, C> singleColAggregate = (AggregateFactory.AbstractSingleColAggregate<X, C>) aggregate;
      return new PassThroughSingleCol(singleColAggregate);
    }
    return new PassThroughCompositeSelect<>(aggregate);
  }

  /** Wraps a base aggregate to make it a select */
  public static class PassThroughSingleCol<X , C> extends AbstractSingleColCompositeSelect<X> {
    /**
     * Kept alongside the base array for the AQL text, the zero value and the raw value type.
     */
    final Aggregate<X, C> aggregate;

    public PassThroughSingleCol(AggregateFactory.AbstractSingleColAggregate<X, C> aggregate) {
      super(aggregate);
      this.aggregate = aggregate;
    }

    @Override
    public X evalComposite(Map<String, Integer> globalIndex, Comparable[] globalAggregateValues) {
      // The wrapped aggregate is the only base, so the value is the one at base position 0.
      return (X) get(globalIndex, globalAggregateValues, 0);
    }

    @Override
    public String toString() {
      return aggregate.toString();
    }

    @Override
    public String toAQLString() {
      return aggregate.toAQLString();
    }

    @Override
    public X zeroValue() {
      // A null zero counter gives a null zero value; otherwise the zero counter is evaluated,
      // giving what the aggregate reports for no rows.
      C obj = aggregate.zero();
      if (obj == null) return null;
      else return aggregate.evalCounter(obj);
    }

    @Override
    public Class<?> rawValueType() {
      return aggregate.rawValueType();
    }
  }

  /**
   * A select picked out of an aggregate compound of several selects
   */
  public static class SelectFromComposite<X> extends AbstractSingleColCompositeSelect<X> {
    // Could be a compound of several selects
    private final AggregateFactory.CompoundAggregate aggregate;
    // Index of this select in the compound
    private final int aggregateIndex;
    /**
     * AQL text of the compound aggregate, used as the key under which its value is found in the
     * global index.
     */
    private final String aggName;

    public SelectFromComposite(SelectType myType, AggregateFactory.SingleColCompoundAggregate base)  {
      super(myType, base.dimIndex, base.dim, base);
      aggregate = base;
      // The slot is found by this select's type name within the compound; with assertions enabled,
      // a missing slot fails here.
      aggregateIndex = base.indexOfType(myType.name());
      aggName = base.toAQLString();
      assert aggregateIndex >= 0;
    }

    @Override
    public Class<?> rawValueType() {
      return aggregate.rawValueType(aggregateIndex);
    }

    @Override
    public X evalComposite(Map<String, Integer> globalIndex, Comparable[] globalAggregateValues) {
      // The compound's global value is a ComparableArray holding one result per member select, and
      // this select returns its own slot.
      int index = globalIndex.get(aggName);
      ComparableArray values = (ComparableArray) globalAggregateValues[index];
      return (X) values.comp[aggregateIndex];
    }
  }

}
