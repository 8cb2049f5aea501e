/*
 * Models CREATE PREPROCESSOR statements: a base holding the preprocessor name and type string,
 * with nested variants for a Java class, a script file, an integrate definition made of
 * per-dimension IntegrateDimDef entries, and a flatten/expand definition. The base toAQLString
 * writes "create preprocessor <name> <type>", and each variant calls it and then appends its own
 * clause. oldParamString gives a deprecated parameter string; FlattenDef throws instead. All
 * variants inherit the base accept.
 */
package com.brivavel.analytics.aql.statement;

import com.brivavel.analytics.aql.AQL;
import com.brivavel.analytics.preprocess.FlattenPreProcessor;
import com.brivavel.analytics.preprocess.PreProcessorFactory;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public abstract class AbstractCreatePreProcessorStatement extends AbstractAQLStatement {
  public final String name;
  public final String type;

  public static class UserDef extends AbstractCreatePreProcessorStatement {
    public final String className;

    public UserDef(String name, String className) {
      // The type string is the name of the factory's JAVA enum constant rather than a literal.
      super(name, PreProcessorFactory.PreProcessorType.JAVA.name());
      this.className = className;
    }

    @Override
    public String oldParamString() {
      return className;
    }

    @Override
    public String toString() {
      return UserDef.class.getSimpleName() + " [className=" + className + "]";
    }

    @Override
    public String toAQLString() {
      String s = super.toAQLString();
      // The class name is wrapped in single quotes directly, whereas JSDef formats its file
      // through AQL.asAQLString.
      return s + " '" + className + "'";
    }
  }

  public static class JSDef extends AbstractCreatePreProcessorStatement {
    /**
     * Null until setFile is called.
     */
    public String file;

    public JSDef(String name) {
      super(name, "JS");
    }

    public void setFile(String file) {
      this.file = file;
    }

    @Override
    public String oldParamString() {
      return file;
    }

    @Override
    public String toString() {
      return JSDef.class.getSimpleName() + " [name=" + name + ", type=" + type + ", file=" + file + "]";
    }

    @Override
    public String toAQLString() {
      String s = super.toAQLString();
      return s + " from " + AQL.asAQLString(file);
    }
  }

  public static class IntegrateDimDef {
    /**
     * Filled by the setters or the two-argument constructor; either way outDim stays unset until
     * setOutDim.
     */
    public String query;
    public List<String> inDims = new ArrayList<String>();
    public String outDim;

    public IntegrateDimDef() {
    }

    public IntegrateDimDef(String query, List<String> inDims) {
      this.query = query;
      this.inDims = inDims;
    }

    public void setOutDim(String outDim) {
      this.outDim = outDim;
    }

    public void setQuery(String query) {
      this.query = query;
    }

    public void addInDim(String inDim) {
      this.inDims.add(inDim);
    }

    /**
     * Appends to the caller's builder and returns that builder's whole content, including anything
     * appended before; e.g. outDim o, query q and dims a, b give <o> = (<q>/<a, b list>).
     */
    public String toAQLString(StringBuilder sb) {
      sb.append(AQL.asIdentifierString(outDim));
      sb.append(" = (").append(AQL.asAQLString(query)).append("/");
      sb.append(AQL.asIdentifierList(inDims));
      sb.append(")");
      return sb.toString();
    }

    @Override
    public String toString() {
      StringBuilder builder = new StringBuilder();
      toAQLString(builder);
      return builder.toString();
    }

    String oldParamString() {
      // Uses the raw values without AQL formatting; e.g. outDim x, query q and inDims [a, b] give
      // x="q"/a,b.
      return outDim + "=\"" + query + "\"/" + StringUtils.join(inDims, ",");
    }
  }

  public static class IntegrateDef extends AbstractCreatePreProcessorStatement {
    public List<IntegrateDimDef> dimDefs = new ArrayList<IntegrateDimDef>();
    public String destName;

    public IntegrateDef(String name) {
      super(name, "INTEGRATE");
    }

    public void setDestName(String destName) {
      this.destName = destName;
    }

    public void addDimDef(IntegrateDimDef dimDef) {
      dimDefs.add(dimDef);
    }

    @Override
    public String oldParamString() {
      // Each entry is followed by ", " and the final two characters are then cut; e.g. dest d with
      // entries e1 and e2 gives "d e1, e2", while no entries leave "d " with its trailing space.
      StringBuilder sb = new StringBuilder();
      sb.append(destName + " ");
      for (IntegrateDimDef id : dimDefs)
        sb.append(id.oldParamString()).append(", ");
      if (dimDefs.size() > 0)
        sb.setLength(sb.length() - 2);
      return sb.toString();
    }

    @Override
    public String toString() {
      return IntegrateDef.class.getSimpleName() + " [name=" + name + ", type=" + type + ", dest=" + destName + ", dims="
          + dimDefs + "]";
    }

    @Override
    public String toAQLString() {
      StringBuilder sb = new StringBuilder();
      sb.append(super.toAQLString());
      sb.append(" on ").append(AQL.asIdentifierString(destName)).append(" ");
      // Entries are separated by a comma and newline.
      sb.append(AQL.joinAQL(dimDefs, ",\n"));
      return sb.toString();
    }
  }

  public static class FlattenDef extends AbstractCreatePreProcessorStatement {

    public String destName;
    /**
     * Both lists start empty; an empty list leaves its clause out of toAQLString.
     */
    public Collection<FlattenPreProcessor.FieldPrefix> flatten = new ArrayList<FlattenPreProcessor.FieldPrefix>();
    public Collection<FlattenPreProcessor.FieldPrefix> expand = new ArrayList<FlattenPreProcessor.FieldPrefix>();

    public FlattenDef(String name) {
      super(name, "FLATTEN");
    }

    public void setDestName(String destName) {
      this.destName = destName;
    }

    public void addFlatten(FlattenPreProcessor.FieldPrefix fieldPrefix) {
      flatten.add(fieldPrefix);
    }

    /**
     * Copies each element in iteration order into the list.
     */
    public void addFlatten(Collection<FlattenPreProcessor.FieldPrefix> fpList) {
      for (FlattenPreProcessor.FieldPrefix fieldPrefix : fpList)
        flatten.add(fieldPrefix);
    }

    public void addExpand(FlattenPreProcessor.FieldPrefix fieldPrefix) {
      expand.add(fieldPrefix);
    }

    public void addExpand(Collection<FlattenPreProcessor.FieldPrefix> fpList) {
      for (FlattenPreProcessor.FieldPrefix fieldPrefix : fpList)
        expand.add(fieldPrefix);
    }

    @Override
    public String oldParamString() {
      throw new UnsupportedOperationException("Old style not supported for " + getClass().getSimpleName());
    }

    @Override
    public String toString() {
      return FlattenDef.class.getSimpleName() + " [name=" + name + ", type=" + type + ", flatten=" + flatten
          + ", expand=" + expand + "]";
    }

    @Override
    public String toAQLString() {
      StringBuilder sb = new StringBuilder();
      sb.append(super.toAQLString());
      sb.append(" on ").append(AQL.asIdentifierString(destName)).append(" ");
      // Each clause is written only when it has entries, so a definition with neither ends after
      // the destination.
      if (!flatten.isEmpty()) {
        sb.append(" flatten ");
        sb.append(AQL.joinAQL(flatten, ",\n"));
      }
      if (!expand.isEmpty()) {
        sb.append(" expand ");
        sb.append(AQL.joinAQL(expand, ",\n"));
      }
      return sb.toString();
    }
  }

  public AbstractCreatePreProcessorStatement(String name, String type) {
    this.name = name;
    this.type = type;
  }

  @Override
  public String toString() {
    return AbstractCreatePreProcessorStatement.class.getSimpleName() + " [name=" + name + ", type=" + type + "]";
  }

  /**
   * Shared by all subclasses; the visitor receives the statement through the base-type overload
   * and must tell the variants apart itself.
   */
  @Override
  public void accept(StatementVisitor v) throws IOException {
    v.visit(this);
  }

  @Override
  public String toAQLString() {
    // Lower-case keywords followed by the identifier-form name and the raw type string, e.g.
    // create preprocessor <n> FLATTEN.
    StringBuilder sb = new StringBuilder();
    sb.append("create preprocessor ");
    sb.append(AQL.asIdentifierString(name));
    sb.append(" ").append(type);
    return sb.toString();
  }

  /**
   * Deprecated parameter string that each variant builds from its raw field values.
   */
  @Deprecated
  public abstract String oldParamString();
}
