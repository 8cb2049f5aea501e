/*
 * A string dimension restricted to a fixed list of choices taken from the EnumDef in its DataType.
 * The constructor indexes each choice by position. parse, parseCompBytes and validate use that
 * index to reject values outside the list. json adds the list to the superclass output, and
 * indexOrder sorts components by declared position rather than by string value.
 */
package com.brivavel.analytics.model.dim;

import com.brivavel.analytics.JsonHelper;
import com.brivavel.analytics.ParseException;
import com.brivavel.analytics.aql.statement.type.DataType;
import com.brivavel.analytics.aql.statement.type.EnumDef;
import com.brivavel.analytics.model.Component;
import com.brivavel.analytics.model.StringType;
import com.brivavel.util.ByteUtils;
import com.brivavel.util.ComparatorUtils;
import com.brivavel.util.Utils;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minidev.json.JSONArray;
import net.minidev.json.JSONObject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EnumDim extends StringDim {
  public static Logger logger = LoggerFactory.getLogger(EnumDim.class);
  public static final String TYPE = "ENUM";
  
  /**
   * Maps each choice to its position in choices; when a choice appears twice, the later position
   * overwrites the earlier one.
   */
  private Map<String, Integer> lookupIndex = new HashMap<String, Integer>();
  
  public final List<String> choices;
  
  public EnumDim(String dimName,DataType type,int dimId) {
    super(dimName,type,dimId);
    final EnumDef typeDef = (EnumDef)type.typeDef;
    // Choices are copied into a new list; a missing EnumDef gives an empty list, which makes every
    // non-null value invalid.
    this.choices = typeDef==null?new ArrayList<String>():new ArrayList<String>(typeDef.getValues());
    int index = 0;
    for (String choice : choices) {
      lookupIndex.put(choice, index++);
    }
  }
  @Override
  public Dimension<String,StringType> copy() {
    // The copy is rebuilt from the same DataType, so it gets its own choice list and index.
    return new EnumDim(name,dataType,id);
  }
  @Override
  public String getDefaultValue() {
    // No choice can serve as a default, so asking for one always fails.
    throw new IllegalArgumentException(simpleType()+" type does not have a default value.");
  }
  @Override
  public StringType parse(String stringValue) {
    // Input that Utils.strip turns into null yields a null component without validation; anything
    // else must be one of the choices.
    final String str = Utils.strip(stringValue);
    if(str==null){
      return null;
    }
    validate(str);
    return new StringType(null,str);
  }
  @Override
  public StringType parseCompBytes(String bucketId,byte[] wrappedBytes) throws ParseException {
    if(wrappedBytes==null) return null;
    if(wrappedBytes[2]==ByteUtils.ComponentType.NULL.byteValue) return null;
    final StringType strType = new StringType(bucketId, wrappedBytes);
    // Stored values are checked too, so bytes holding a value outside the current choices fail to
    // decode.
    validate(strType.value());
    return strType;
  }
  protected void validate(String str) {
    if (str == null) { return; }
    if (!lookupIndex.containsKey(str)) { throw new IllegalArgumentException("Value '" + str + "' not permitted -- valid choices are " + choices); }
  }
  @Override
  public JSONObject json() {
    final JSONObject json = super.json();
    final JSONArray choiceArray = JsonHelper.asJSONArray(choices);
    json.put("choices", choiceArray);
    return json;
  }
  /**
   * Orders components by choice position, with nulls after every non-null component. Components
   * are looked up by toString; one outside the choices has a null index, and compareNullSafe
   * decides its place.
   */
  public final Comparator<Component> indexOrder = new Comparator<Component>(){
    @Override public int compare(Component comp1, Component comp2){
      if(comp1==null) {
        if(comp2==null) { return 0; }
        return 1;
      }
      if(comp2==null) {
        return -1;
      }
      Integer index1 = EnumDim.this.lookupIndex.get(comp1.toString());
      Integer index2 = EnumDim.this.lookupIndex.get(comp2.toString());
      return ComparatorUtils.compareNullSafe(index1, index2);
    }
  };
  
}
