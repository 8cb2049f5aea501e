/*
 * Builds Dimension objects from three kinds of input: JSON definitions, AQL column definitions,
 * and a name plus DataType. JSON and AQL input is first turned into a DataType that holds a
 * DimensionType and an optional TypeDefinition. Every construction path then ends in make(String,
 * DataType, int), which picks the concrete dimension class and turns bucket definitions into
 * Bucketifier arrays. The AQL array path numbers dimensions by position, while JSON definitions
 * carry their own ids. DimensionType also records each type's raw Java value class and the isRange
 * flag, which is true for the numeric and time types.
 */
package com.brivavel.analytics.model.dim;

import com.brivavel.analytics.JsonHelper;
import com.brivavel.analytics.ParseException;
import com.brivavel.analytics.aql.statement.ColumnDefinition;
import com.brivavel.analytics.aql.statement.type.DataType;
import com.brivavel.analytics.aql.statement.type.DecimalBucketDef;
import com.brivavel.analytics.aql.statement.type.DoubleBucketDef;
import com.brivavel.analytics.aql.statement.type.EnumDef;
import com.brivavel.analytics.aql.statement.type.LongBucketDef;
import com.brivavel.analytics.aql.statement.type.PathDef;
import com.brivavel.analytics.aql.statement.type.TimeBucketDef;
import com.brivavel.analytics.aql.statement.type.TypeDefinition;
import com.brivavel.analytics.model.DecimalType;
import com.brivavel.analytics.model.DoubleType;
import com.brivavel.analytics.model.LongType;
import com.brivavel.analytics.model.dim.bucket.Bucketifier;
import com.brivavel.util.ParseUtils;
import com.brivavel.util.Utils;

import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minidev.json.JSONArray;
import net.minidev.json.JSONObject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DimensionFactory {
  private static Logger logger = LoggerFactory.getLogger(DimensionFactory.class);
  public static enum DimensionType {
    STRING(String.class,false),
    ENUM  (String.class,false),
    BAG   (String.class,false),
    PATH  (String.class,false),
    LONG  (Long.class,true),
    TIME  (Long.class,true),
    DOUBLE(Double.class,true),
    DECIMAL(Double.class,true);
    
    public final Class<?> rawType;
    public final boolean isRange;
    private DimensionType(Class<?> rawType,boolean isRange) {
      this.rawType = rawType;
      this.isRange = isRange;
    }
    /**
     * Matching ignores surrounding whitespace and uses Utils.toUpperCase, so " long " gives LONG;
     * an unknown name makes valueOf throw IllegalArgumentException.
     */
    public static DimensionType parse(String str) {
      return DimensionType.valueOf(Utils.toUpperCase(str.trim()));
    }
  }
  
  /**
   * Copies the array by calling copy() on each dimension; a null array gives null, and every entry
   * must be non-null.
   */
  public static Dimension<?,?>[] copy(Dimension<?,?>[] dim) {
    if(dim==null) { return null; }
    final Dimension<?,?>[] otherDim = new Dimension[dim.length];
    for(int dimIndex=0;dimIndex<dim.length;++dimIndex) {
      otherDim[dimIndex] = dim[dimIndex].copy();
    }
    return otherDim;
  }   
  /**
   * Parses each element with parseJSON and keeps array order; ids come from each definition's own
   * "id" field, so nothing here checks them for gaps or duplicates. A null array gives null, and
   * any element that is not a JSON object aborts the whole parse.
   */
  public static Dimension<?,?>[] arrayFromJSON(JSONArray dimDefArray) {
    if(dimDefArray == null){
      return null;
    }
    if(logger.isDebugEnabled()) {
      logger.debug("parseArray " + JsonHelper.json(dimDefArray, 2));
    }
    final Dimension<?,?>[] dim = new Dimension[dimDefArray.size()];
    int maxId = -1;
    int index = 0;
    for (Object dimDefObj : dimDefArray) {
      if (!(dimDefObj instanceof JSONObject)) { throw new IllegalArgumentException("dimension definition must be a JSON object."); }
      dim[index] = parseJSON((JSONObject) dimDefObj);
      maxId = Math.max(maxId, dim[index].id);
      index++;
    }
    return dim;
  }
  /**
   * Assigns ids by position: maxId starts at -1 and make adds one, so three definitions get ids 0,
   * 1 and 2.
   */
  public static Dimension<?,?>[] arrayFromAQL(String[] aqlDimDefs) {
    final Dimension<?,?>[] dims = new Dimension[aqlDimDefs.length];
    int maxId = -1;
    for(int index=0;index<dims.length;++index) {
      final String aql = aqlDimDefs[index];
      dims[index] = parseAQL(aql,maxId);
      maxId = Math.max(maxId, dims[index].id);
    }
    return dims;
    
  }
  /**
   * The new dimension's id is one above maxId, e.g. maxId 4 gives id 5.
   */
  public static Dimension<?,?> make(ColumnDefinition def,int maxId) {
    return make(def.columnName,def.dataType,maxId+1);
  }
  public static Dimension<?,?> parseAQL(String aql,int maxId) {
    return make(
        ColumnDefinition.parseAQL(aql)
        ,maxId);
  }
  public static Dimension<?,?> make(String dimName, DimensionType dimType, int dimId) {
    return make(dimName, new DataType(dimType), dimId);
  }
  /**
   * Dispatches on the DimensionType. For long and double, an absent or empty bucket list selects
   * the short constructor; otherwise each bucket definition is converted to a Bucketifier first.
   * An unhandled type throws ParseException.
   */
  @SuppressWarnings({ "unchecked", "rawtypes" })
  public static Dimension make(String dimName, DataType type, int dimId) {
    assert(type!=null);
    if(logger.isDebugEnabled()) {
      logger.debug("make dimension with name='{}', type='{}', id={}, params={}"
          ,new Object[]{dimName,type.type,dimId,(type.typeDef==null?"null":type.typeDef.toString())});
    }
    final Dimension dim;
    switch(type.type) {
      case ENUM: {
        dim = new EnumDim(dimName,type,dimId);
        break;
      }
      case LONG: {
        LongBucketDef longDef = (LongBucketDef)type.typeDef;
        if(longDef==null || longDef.getBuckets().isEmpty()) {
          return new LongDim(dimName,dimId);
        }
        dim =  new LongDim(dimName,type,dimId,LongDim.parseBucketsLong(longDef.getBuckets()));
        break;
      }
      case DOUBLE: {
        final DoubleBucketDef doubleDef = (DoubleBucketDef)type.typeDef;
        if(doubleDef==null || doubleDef.getBuckets().isEmpty()) {
          return new DoubleDim(dimName,dimId);
        }
        final Bucketifier<Double, DoubleType>[] dbucketSizes = DoubleDim.parseBucketsDouble(doubleDef.getBuckets());
        dim = new DoubleDim(dimName,type,dimId,dbucketSizes);
        break;
      }
      case DECIMAL: {
        final DecimalBucketDef decimalDef = ((DecimalBucketDef)type.typeDef);
        if(decimalDef==null || decimalDef.getBuckets().isEmpty()) {
          // Decimal places are read from the definition even when the bucket list is empty.
          return new DecimalDim(dimName,dimId,decimalDef.decimalPlaces);
        }
        final Bucketifier<Double,DecimalType> [] decBucketSizes = DecimalDim.parseBucketsDecimal(decimalDef.getBuckets());
        dim = new DecimalDim(dimName, type, dimId,decimalDef.decimalPlaces , decBucketSizes);
        break;
      }
      case PATH: {
        final PathDef pathDef = (PathDef)type.typeDef;
        if(pathDef==null) {
          return new PathDim(dimName,dimId);
        }
        // PathDim takes a single char, so the separator must be exactly one character; "" or "::"
        // is rejected.
        if(pathDef.getSeparator().length()!=1) {
          throw new IllegalArgumentException("delimiter for path dimensions should be a single character");
        }
        dim = new PathDim(dimName, dimId,pathDef.getSeparator().charAt(0));
        break;
      }
      case TIME: {
        TimeBucketDef timeDef = (TimeBucketDef)type.typeDef;
        // A missing definition falls back to TimeBucketDef.DEFAULT and a missing zone to
        // TimeDim.DEFAULT_TIMEZONE; the resolved zone is then written back onto the definition.
        if(timeDef == null) {
          timeDef = TimeBucketDef.DEFAULT;
        }
        final TimeZone timeZone =
                timeDef.getTimeZone() == null ? TimeDim.DEFAULT_TIMEZONE : timeDef.getTimeZone();
        timeDef.setTimeZone(timeZone);
        // An empty bucket list is replaced by the default bucket set for the resolved zone.
        if(timeDef.getBuckets().isEmpty()) {
          timeDef = TimeBucketDef.makeDefault(timeZone);
        }
        // Writing the resolved definition back means the dimension's DataType, and any caller
        // holding that object, sees the defaults actually used.
        type.typeDef = timeDef; // in case anything was empty or null.
        final Bucketifier<Long,LongType> [] tb = new Bucketifier[timeDef.getBuckets().size()];
        // Each bucket string is parsed in the resolved zone; a null result means the string was
        // not understood, and it aborts the build.
        for(int i=0;i<timeDef.getBuckets().size();++i) {
          tb[i] = TimeDim.parseBucketTime(timeDef.getBuckets().get(i), timeZone);
         if(tb[i] == null) {
           throw new IllegalArgumentException("Cannot parse time bucket '"+timeDef.getBuckets().get(i)+"'");
         }
        }
        dim = new TimeDim(dimName,type,dimId, tb);
        break;
      }
      case STRING: dim = new StringDim(dimName,type,dimId); break;
      case BAG: dim = new BagDim(dimName,type,dimId); break;
       
      default:
        throw new ParseException("Illegal type '"+type.type+"'");
    }
    return dim;
  }
  /**
   * Reads a JSON dimension definition. "id" is required and must parse as an integer, "name" and
   * "type" are read as strings, and the other fields depend on the type. The type-specific fields
   * are collected into a TypeDefinition and handed to make, which does the bucket parsing and
   * checks.
   */
  public static Dimension<?,?> parseJSON(JSONObject json) {
    if(logger.isTraceEnabled()) {
      logger.trace("parse dimension " + json.toJSONString());
    }
    final Object idObj = json.get("id");
    if(idObj==null) {
      throw new ParseException("Dimension has no id specified.");
    }
    final int id;
    try{
      // A non-numeric id is rethrown as ParseException carrying the parser's message.
      id = ParseUtils.parseInt(idObj);
    } catch(NumberFormatException e) {
      throw new ParseException("Dimension has no valid numeric id specified: " + e.getMessage());
    }
    final String dimensionName = (String) json.get("name");
    final String typeName = (String) json.get("type");
    final DimensionType type = DimensionType.parse(typeName);
    
    TypeDefinition typeDef = null;
    
    switch(type) {
      case LONG: {
        typeDef = new LongBucketDef();
        // Each bucket is an object whose "id" string is a whole number, e.g. {"id":"100"}.
        final JSONArray longBuckets = (JSONArray) json.get("buckets");
        if(longBuckets!=null) {
          for(Object longBucket:longBuckets) {
            final String lid = (String) ((JSONObject)longBucket).get("id");
            ((LongBucketDef)typeDef).add(Long.parseLong(lid));
          }
        }
        break;
      }
      case DOUBLE: {
        typeDef = new DoubleBucketDef();
    
        final JSONArray doubleBuckets = (JSONArray) json.get("buckets");
        if(doubleBuckets!=null) {
          for(Object doubleBucket:doubleBuckets) {
            final String bid = (String) ((JSONObject)doubleBucket).get("id");
            // A missing id or "*" adds a wildcard bucket, which make later turns into the trivial
            // bucketifier; any other id is parsed as the bucket size.
            if(bid==null || "*".equals(bid) ) {
              ((DoubleBucketDef)typeDef).add(new DoubleBucketDef.DoubleBucket());
            } else {
              ((DoubleBucketDef)typeDef).add(new DoubleBucketDef.DoubleBucket(Double.parseDouble(bid)));
            }
          }
        }
        break;
      }
      case DECIMAL: {
        typeDef = DecimalBucketDef.fromJSON(json); 
        break;
      }
      case ENUM: {
        typeDef = new EnumDef();
        // Without a "choices" key the enum has no choices, so EnumDim rejects every non-null
        // value.
        if(json.containsKey("choices")) {
          JSONArray choices = (JSONArray)json.get("choices");
          for(Object choice:choices) {
            ((EnumDef)typeDef).add(Utils.toString(choice));
          }
        } 
        break;
      }
      case PATH: {
        typeDef = new PathDef((String)json.get("delim"));
        break;
      }
      case TIME: {
        typeDef = new TimeBucketDef();
        final JSONArray timeBuckets = (JSONArray) json.get("buckets");
        final TimeBucketDef timeTypeDef = (TimeBucketDef)typeDef;
        // The dimension-wide "timezone" goes through TimeZone.getTimeZone, which returns GMT for
        // an id it does not recognise.
        final String tz = (String) json.get("timezone");
        if(tz != null) {
          timeTypeDef.setTimeZone(TimeZone.getTimeZone(tz));
        } else {
          timeTypeDef.setTimeZone(TimeDim.DEFAULT_TIMEZONE);
        }
        if(timeBuckets!=null) {
          for(Object timeBucketObj:timeBuckets) {
            final JSONObject timeBucket;
            // Buckets may be objects or bare strings; a bare string s is wrapped as {"id": s} so
            // that both forms share the code below.
            if (timeBucketObj instanceof JSONObject) {
              timeBucket = (JSONObject) timeBucketObj;
            } else if (timeBucketObj instanceof String) {
              final String idStr = (String) timeBucketObj;
              timeBucket = new JSONObject();
              timeBucket.put("id", idStr);
            } else {
              throw new ParseException("Could not parse '" + timeBucketObj + "' as a JSON object");
            }
            // The bucket name comes from "id", or from "name" when "id" is absent; with neither,
            // the definition is rejected.
            String timeId = (String)timeBucket.get("id");
            if(timeId==null) {
              timeId = (String)timeBucket.get("name");
              if(timeId==null) {
                throw new ParseException("No id field found for time bucket: " + timeBucket.toJSONString());
              }
            }
            final String bucketTz = (String)timeBucket.get("timezone");
            final Matcher matcher;
            // Ids made of letters and digits, an underscore and a number are custom buckets split
            // at the underscore, e.g. "x_15" gives unit "x" and size 15. This test runs before the
            // standard-name lookup.
            if((matcher = Pattern.compile("([a-zA-Z0-9]+)_([0-9]+)").matcher(timeId)).matches()) {
              ((TimeBucketDef)typeDef).add(new TimeBucketDef.CustomTimeBucket(
                  matcher.group(1),Integer.parseInt(matcher.group(2))));
            } else {
              TimeBucketDef.StandardTimeBucket stb = null;
              // An id that is not a StandardTimeBucket name makes valueOf throw, which leaves stb
              // null and selects the custom branch.
              try{
                stb = TimeBucketDef.StandardTimeBucket.valueOf(timeId);
              } catch (IllegalArgumentException ignored) {
              }
              if(stb!=null) {
                final TimeBucketDef.StdTimeBucket sBucket = new TimeBucketDef.StdTimeBucket(TimeBucketDef.StandardTimeBucket.valueOf(timeId));
                // A per-bucket "timezone" applies only to standard buckets; custom buckets ignore
                // it.
                if(bucketTz!=null) {
                  sBucket.setTimeZone(TimeZone.getTimeZone(bucketTz));
                }
                timeTypeDef.add(sBucket);
              } else {
                // Any other name needs an integer "size" field alongside the id.
                timeTypeDef.add(new TimeBucketDef.CustomTimeBucket(timeId,(Integer)timeBucket.get("size")));
              }
            }
          }
        }
        break;
      }
      // String and bag dimensions take no type-specific fields, so typeDef stays null.
      case STRING: break;
      case BAG: break;
      default: 
        throw new UnsupportedOperationException();
    }
    return make(dimensionName,new DataType(type,typeDef),id);
  }
}
