/*
 * Holds one WhereGroupOption per dimension index, combining for each dimension whether a cube
 * lists it among its wheres and among its groups. It is built blank, from a raw array, or from a
 * cube definition. RowColModel.createModels reads it by index through get to pick bucket pairs per
 * dimension. Equality, hashing and ordering compare the options element by element.
 */
package com.brivavel.analytics.model;

import com.brivavel.analytics.aql.statement.CubeDefinition;
import com.brivavel.analytics.server.DataResource;
import com.brivavel.analytics.server.ServerException;
import com.brivavel.util.JSONic;
import com.brivavel.util.WhereGroupOption;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import net.minidev.json.JSONArray;
import net.minidev.json.JSONObject;

public class WhereGroupOptionVector implements JSONic, Comparable<WhereGroupOptionVector>, Cloneable {
	private final WhereGroupOption[] options;
	
	public WhereGroupOptionVector(int size) {
		options = new WhereGroupOption[size];
		for(int i=0; i<size; i++)
			options[i]=WhereGroupOption.NEITHER;
	}
	
	public WhereGroupOptionVector(DataDef types, CubeDefinition cube) {
  	// Each name is resolved through types and stored as its dimNames spelling, so the membership
  	// tests against dimNames[i] below match the resolved dimension.
  	Set<String> wheres=new HashSet<String>();
  	for(String dimName : cube.wheres){
    	int dimIndex=types.indexOf(dimName, false);
      if(dimIndex<0) throw new IllegalArgumentException("Cannot create pattern for cube \""+cube+"\" because dimension \""+dimName+"\" does not exist.  Choices are "+Arrays.toString(types.dimNames));
      wheres.add(types.dimNames[dimIndex]);
  	}
  	Set<String> groups=new HashSet<String>();
  	for(String dimName : cube.groups){
  		// Group names may carry parameters, which are stripped before lookup; an unknown name
  		// throws IllegalArgumentException listing the valid names.
  		dimName=DataResource.stripParams(dimName);
    	int dimIndex=types.indexOf(dimName, false);
      if(dimIndex<0) throw new IllegalArgumentException("Cannot create pattern for cube \""+cube+"\" because dimension \""+dimName+"\" does not exist.  Choices are "+Arrays.toString(types.dimNames));
      groups.add(types.dimNames[dimIndex]);
  	}
  	
  	options=new WhereGroupOption[types.length];
  	for(int i=0; i<types.length; i++) {
  		boolean isWhere = wheres.contains(types.dimNames[i]);
  		boolean isGroup = groups.contains(types.dimNames[i]);
  		options[i]=WhereGroupOption.get(isWhere, isGroup);
  	}
	}
	
	public boolean dependsOn (DataDef types, int dimId) {
		try {
	    int dimIndex=types.indexOf(dimId);
	    return options[dimIndex]!=WhereGroupOption.NEITHER;
		} catch (IllegalArgumentException e) {
			return false;
		}
  }

	public WhereGroupOptionVector(WhereGroupOption[] values) {
		// Uses the given array directly, so later set calls also change the caller's array.
		this.options=values;
	}
	
	public void set(int i, WhereGroupOption bp) {
		options[i]=bp;
	}
	
	public WhereGroupOption get(int dimIndex) {
		// Only the upper bound is checked here; a negative index fails with the array's own
		// exception.
		if(dimIndex>=options.length)
			throw new ServerException("Requested dimension "+dimIndex+" is out of bounds");
		return options[dimIndex];
	}
	
	public int size() {
		return options.length;
	}
	
  @SuppressWarnings("all")
  public WhereGroupOptionVector clone() {
  	WhereGroupOption[] x=new WhereGroupOption[options.length];
    for(int i=0; i<x.length; i++)
    	x[i]=options[i];
    return new WhereGroupOptionVector(x);
  }

	@Override
  public int hashCode() {
	  final int prime = 31;
	  int result = 1;
	  result = prime * result + Arrays.hashCode(options);
	  return result;
  }

	@Override
  public boolean equals(Object obj) {
	  if (this == obj)
		  return true;
	  if (obj == null)
		  return false;
	  if (getClass() != obj.getClass())
		  return false;
	  WhereGroupOptionVector other = (WhereGroupOptionVector) obj;
	  return Arrays.equals(options, other.options);
  }

	@Override
  public JSONObject json() {
    JSONObject jo = new JSONObject();
    JSONArray where = new JSONArray();
    JSONArray group = new JSONArray();
    for(int i=0; i<options.length; i++) {
    	where.add(options[i].where);
    	group.add(options[i].group);
    }
    jo.put("where", where);
    jo.put("group", group);
    return jo;
  }

	@Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    for(int i=0; i<options.length; i++) {
    	if(i>0) sb.append(",");
    	sb.append(options[i].toString());
    }
    return sb.toString();
  }

	@Override
  public int compareTo(WhereGroupOptionVector other) {
		if(other==null) return 1;
		// Shorter vectors sort first; for equal lengths the first dimension whose options differ
		// decides.
		if(other.options.length!=options.length)
      return options.length-other.options.length;
		for(int i=0; i<options.length; i++) {
			int c=options[i].compareTo(other.options[i]);
			if(c!=0) return c;
		}
		return 0;
  }
}
