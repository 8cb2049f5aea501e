/*
 * AQL: walks the AST built by Aql.g and builds the statement objects. Every entry rule returns a
 * single value. Names arrive without backquotes and strings without their quotes.
 */
tree grammar AqlJava;

options {
  tokenVocab = Aql;
  ASTLabelType = CommonTree;
}

@header {
package com.brivavel.analytics.aql.parser;

import com.brivavel.analytics.aql.AQL;
import com.brivavel.analytics.aql.statement.*;
import com.brivavel.analytics.aql.statement.Diffable.DiffCumType;
import com.brivavel.analytics.aql.statement.type.*;
import com.brivavel.analytics.compute.PostAggregateConcat;
import com.brivavel.analytics.compute.PostAggregateFormat;
import com.brivavel.analytics.compute.PostAggregateFunction;
import com.brivavel.analytics.compute.SelectFactory.SelectType;
import com.brivavel.analytics.model.dim.DimensionFactory.DimensionType;
import com.brivavel.analytics.preprocess.FlattenPreProcessor.FieldPrefix;
import com.brivavel.util.join.JoinType;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
}

@members {
  /** The text of a quoted string token without its quotes, with \' read as a quote and \\ as a backslash. */
  private static String unquote(CommonTree t) {
    String s = t.getText();
    return s.substring(1, s.length() - 1).replaceAll("\\\\([\\\\'])", "$1");
  }

  private static PostAggregateFunction withParam(PostAggregateFunction f, Number param) {
    if (param instanceof Double)
      f.setParam(param.doubleValue());
    else if (param != null)
      f.setParam(param.intValue());
    return f;
  }

  /** A custom time bucket without a size: a bare name such as a time zone. */
  private static boolean isBareName(TimeBucketDef.AbstractTimeBucket b) {
    return b instanceof TimeBucketDef.CustomTimeBucket && ((TimeBucketDef.CustomTimeBucket) b).getCustomSize() == 0;
  }

  /**
   * Buckets of a TIME definition. A leading bare name is the time zone when buckets follow it, and
   * with zoneAlone also when it stands alone.
   */
  private static TimeBucketDef timeBucketDef(List<TimeBucketDef.AbstractTimeBucket> buckets, boolean zoneAlone) {
    TimeBucketDef def = new TimeBucketDef();
    int first = 0;
    if (isBareName(buckets.get(0)) && (buckets.size() > 1 || zoneAlone)) {
      def.setTimeZone(TimeZone.getTimeZone(((TimeBucketDef.CustomTimeBucket) buckets.get(0)).customName));
      first = 1;
    }
    for (TimeBucketDef.AbstractTimeBucket b : buckets.subList(first, buckets.size()))
      def.add(b);
    return def;
  }
}

@rulecatch {
  catch (RecognitionException re) {
    throw re;
  }
}

// ---------------------------------------------------------------- programs

rootMulti returns [List<AbstractAQLStatement> value]
@init { $value = new ArrayList<AbstractAQLStatement>(); }
  : ^(N_MULTI (s=statement { $value.add($s.value); })+)
  ;

root returns [AbstractAQLStatement value]
  : s=statement { $value = $s.value; }
  ;

statement returns [AbstractAQLStatement value]
  : sel=select { $value = $sel.value; }
  | bc=backfillCommand { $value = $bc.value; }
  | p=pipe { $value = $p.value; }
  | c=create { $value = $c.value; }
  | d=drop { $value = $d.value; }
  | t=truncate { $value = $t.value; }
  | a=alter { $value = $a.value; }
  | i=insert { $value = $i.value; }
  | bf=backfill { $value = $bf.value; }
  | cl=clean { $value = $cl.value; }
  | EXIT { $value = new ExitStatement(); }
  ;

// ---------------------------------------------------------------- queries

select returns [AbstractSelectStatement value]
  : ^(N_SELECT dc=diffCum? sl=selectExprList src=selectSource h=havingClause? o=orderClause? l=limitClause?)
    {
      $value = $src.value;
      $value.setDiffCumType($dc.value);
      $value.setSelects($sl.value);
      $value.setHaving($h.value);
      $value.setOrder($o.value);
      $value.setLimit($l.value);
    }
  ;

selectSource returns [AbstractSelectStatement value]
@init { JoinStatement join = null; }
  : ^(N_TABLE n=ident w=whereClause? g=groupClause?)
    {
      TableSelectStatement table = new TableSelectStatement();
      table.setTableName($n.value);
      table.setWhere($w.value);
      table.setGroups($g.value);
      $value = table;
    }
  | ^(N_JOIN { join = new JoinStatement(); $value = join; }
      ( sq=subQuery { join.addSubQuery($sq.value); }
      | jt=joinType { join.setType($jt.value); }
      )+
      (^(USING (gr=groupExpr { join.joinColumns.add($gr.value); })+))?)
  ;

subQuery returns [SubQuery value]
  : ^(N_SUBQUERY s=select a=ident?)
    {
      $value = new SubQuery($s.value);
      $value.setAlias($a.value);
    }
  ;

joinType returns [JoinType value]
  : JOIN { $value = JoinType.INNER; }
  | INNER { $value = JoinType.INNER; }
  | OUTER { $value = JoinType.OUTER; }
  | LEFT { $value = JoinType.LEFT; }
  | RIGHT { $value = JoinType.RIGHT; }
  ;

diffCum returns [DiffCumType value]
  : DIFF { $value = DiffCumType.DIFF; }
  | CUMULATIVE { $value = DiffCumType.CUM; }
  ;

pipe returns [PipeStatement value]
  : ^(PIPE s=select { $value = new PipeStatement($s.value); }
      (p=postProcess { $value.addPostProcess($p.value); })+)
  ;

postProcess returns [PostProcessStatement value]
  : ^(N_POST dc=diffCum? sl=selectExprList w=whereClause? g=groupClause? h=havingClause? o=orderClause? l=limitClause?)
    {
      $value = new PostProcessStatement();
      $value.setDiffCumType($dc.value);
      $value.setSelects($sl.value);
      $value.setWhere($w.value);
      $value.setGroups($g.value);
      $value.setHaving($h.value);
      $value.setOrder($o.value);
      $value.setLimit($l.value);
    }
  ;

selectExprList returns [List<SelectExpression> value]
@init { $value = new ArrayList<SelectExpression>(); }
  : ^(N_SELECTS (e=selectExpr { $value.add($e.value); })+)
  ;

selectExpr returns [SelectExpression value]
  : ^(N_SELECT_EXPR e=arith a=alias?)
    {
      $value = new SelectExpression($e.value);
      $value.setAlias($a.value);
    }
  ;

alias returns [String value]
  : s=QUOTED_STRING { $value = unquote($s); }
  | i=ident { $value = $i.value; }
  ;

// An N_ARITH with one operand is that operand; with more, one compound evaluated left to right.
arith returns [ArithmeticExpression value]
@init { ArithmeticCompound compound = null; List<ArithmeticExpression> args = new ArrayList<ArithmeticExpression>(); }
  : ^(N_ARITH first=arith { $value = $first.value; }
      ( op=arithOp next=arith
        {
          if (compound == null) {
            compound = new ArithmeticCompound($value);
            $value = compound;
          }
          compound.addTerm($op.value, $next.value);
        }
      )*)
  | ^(N_VALUE v=lit) { $value = new AtomicValue($v.value); }
  | ^(N_TERM b=baseSelectExpr) { $value = new AtomicTerm($b.value); }
  | ^(ABS e=arith n=number?) { $value = withParam(new PostAggregateFunction.Abs($e.value), $n.value); }
  | ^(CEIL e=arith n=number?) { $value = withParam(new PostAggregateFunction.Ceil($e.value), $n.value); }
  | ^(ROUND e=arith n=number?) { $value = withParam(new PostAggregateFunction.Round($e.value), $n.value); }
  | ^(FLOOR e=arith n=number?) { $value = withParam(new PostAggregateFunction.Floor($e.value), $n.value); }
  | ^(LOG e=arith n=number?) { $value = withParam(new PostAggregateFunction.Log($e.value), $n.value); }
  | ^(POWER e=arith n=number?) { $value = withParam(new PostAggregateFunction.Power($e.value), $n.value); }
  | ^(COS e=arith n=number?) { $value = withParam(new PostAggregateFunction.Cos($e.value), $n.value); }
  | ^(SIN e=arith n=number?) { $value = withParam(new PostAggregateFunction.Sin($e.value), $n.value); }
  | ^(TAN e=arith n=number?) { $value = withParam(new PostAggregateFunction.Tan($e.value), $n.value); }
  | ^(SQRT e=arith n=number?) { $value = withParam(new PostAggregateFunction.Sqrt($e.value), $n.value); }
  | ^(FORMAT f=QUOTED_STRING (e=arith { args.add($e.value); })*)
    {
      PostAggregateFormat format = new PostAggregateFormat(unquote($f));
      for (ArithmeticExpression arg : args)
        format.addExpression(arg);
      $value = format;
    }
  | ^(CONCAT (e=arith { args.add($e.value); })*)
    {
      PostAggregateConcat concat = new PostAggregateConcat();
      for (ArithmeticExpression arg : args)
        concat.addExpression(arg);
      $value = concat;
    }
  ;

arithOp returns [String value]
  : '+' { $value = "+"; }
  | '-' { $value = "-"; }
  | '*' { $value = "*"; }
  | '/' { $value = "/"; }
  ;

baseSelectExpr returns [BaseSelect value]
@init { UserSelect user = null; }
  : COUNT { $value = BaseSelect.COUNT; }
  | DRILL { $value = BaseSelect.DRILL; }
  | DRILLTABLE { $value = BaseSelect.DRILLTABLE; }
  | EVENTCOUNT { $value = BaseSelect.EVENTCOUNT; }
  | IDS { $value = BaseSelect.IDS; }
  | ^(COLS { $value = new BaseSelect(SelectType.COLS); } (c=ident { $value.addDim("dims", $c.value); })*)
  // printed as written, the name that a cube of every column is known by
  | '*' { $value = new BaseSelect(SelectType.COLS) { public String toAQLString() { return "*"; } }; }
  | ^(N_AGG1 t=agg1Type c=ident) { $value = new OneArgAggregate($t.value, $c.value); }
  | ^(N_AGG2 t2=agg2Type a=ident b=ident)
    {
      $value = new BaseSelect($t2.value);
      $value.addDim("dim1", $a.value);
      $value.addDim("dim2", $b.value);
    }
  | ^(PERCENTILE c=ident p=number)
    {
      $value = new BaseSelect(SelectType.PERCENTILE);
      $value.addDim("col", $c.value);
      // A percentage is kept as the fraction the aggregate prints, so 50 and 0.5 name one cube.
      double perc = $p.value.doubleValue();
      $value.addParam("perc", perc > 1 && perc <= 100 ? perc / 100 : perc);
    }
  | ^(N_APPROX_CD c=ident size=INT?)
    {
      $value = new BaseSelect(SelectType.APPROX_COUNT_DISTINCT);
      $value.addDim("col", $c.value);
      if (size != null)
        $value.addInt("size", Integer.valueOf($size.text));
    }
  | ^(TOP c=ident (size=INT maxSize=INT?)?)
    {
      $value = new BaseSelect(SelectType.APPROX_TOP);
      $value.addDim("col", $c.value);
      if (size != null)
        $value.addInt("size", Integer.valueOf($size.text));
      if (maxSize != null)
        $value.addInt("max_size", Integer.valueOf($maxSize.text));
    }
  | ^(LATEST c=ident tm=ident?)
    {
      $value = new BaseSelect(SelectType.LATEST);
      $value.addDim("col", $c.value);
      if ($tm.value != null)
        $value.addDim("time", $tm.value);
    }
  | ^(EARLIEST c=ident tm=ident?)
    {
      $value = new BaseSelect(SelectType.EARLIEST);
      $value.addDim("col", $c.value);
      if ($tm.value != null)
        $value.addDim("time", $tm.value);
    }
  | ^(USERDEFINED cls=QUOTED_STRING { user = new UserSelect(unquote($cls)); $value = user; }
      (arg=lit { user.addParam(null, $arg.value); })*)
  | ^(N_QUALIFIED q=ident inner=baseSelectExpr) { $value = new ColLastValue($q.value + "." + $inner.value.toAQLString()); }
  | ^(N_COL c=ident) { $value = new ColLastValue($c.value); }
  ;

agg1Type returns [String value]
  : SUM { $value = "SUM"; }
  | MIN { $value = "MIN"; }
  | MAX { $value = "MAX"; }
  | AVG { $value = "AVG"; }
  | STDDEV { $value = "STDDEV"; }
  | VARIANCE { $value = "VAR"; }
  | LAST { $value = "LAST"; }
  | DISTINCT { $value = "COUNT_DISTINCT"; }
  | SQUARED { $value = "SUM_SQ"; }
  | SUMSQ { $value = "SUM_SQ"; }
  ;

agg2Type returns [SelectType value]
  : PRODUCT { $value = SelectType.SUM_PRODUCT; }
  | COVAR { $value = SelectType.COVAR; }
  | CORR { $value = SelectType.CORR; }
  ;

// ---------------------------------------------------------------- where, bags

// The top of a WHERE clause is always an AndExpression.
whereClause returns [BooleanExpression value]
  : ^(WHERE e=whereExpr)
    {
      if ($e.value instanceof AndExpression) {
        $value = $e.value;
      } else {
        AndExpression and = new AndExpression();
        and.add($e.value);
        $value = and;
      }
    }
  ;

// One operand stands for itself; an AND inside an AND is merged into it.
whereExpr returns [BooleanExpression value]
@init { AbstractCompoundExpression compound = null; }
  : ^(N_OR first=whereExpr { $value = $first.value; }
      ( next=whereExpr
        {
          if (compound == null) {
            compound = new OrExpression();
            compound.add($value);
            $value = compound;
          }
          compound.add($next.value);
        }
      )*)
  | ^(N_AND first=whereExpr { $value = $first.value; }
      ( next=whereExpr
        {
          if (compound == null) {
            compound = new AndExpression();
            if ($value instanceof AndExpression)
              compound.expressions.addAll(((AndExpression) $value).expressions);
            else
              compound.add($value);
            $value = compound;
          }
          if ($next.value instanceof AndExpression)
            compound.expressions.addAll(((AndExpression) $next.value).expressions);
          else
            compound.add($next.value);
        }
      )*)
  | c=condition { $value = $c.value; }
  ;

condition returns [AbstractBooleanCondition value]
@init { EqualityCondition in = null; }
  : ^(N_EQ c=ident v=lit) { $value = new EqualityCondition($c.value, $v.value); }
  | ^(IN c=ident { in = new EqualityCondition($c.value); $value = in; } (v=lit { in.add($v.value); })*)
  | ^(BETWEEN c=ident lo=lit hi=lit) { $value = new RangeCondition($c.value, $lo.value, $hi.value); }
  | ^(MATCHES c=ident v=lit) { $value = new PathCondition($c.value, $v.value); }
  | ^(CONTAINS c=ident b=bagExpr) { $value = new BagCondition($c.value, $b.value); }
  ;

// One operand stands for itself.
bagExpr returns [AbstractBagExpression value]
@init { AbstractBagExpression compound = null; }
  : ^(N_BAG_OR first=bagExpr { $value = $first.value; }
      ( next=bagExpr
        {
          if (compound == null) {
            compound = new AbstractBagExpression.Or();
            compound.add($value);
            $value = compound;
          }
          compound.add($next.value);
        }
      )*)
  | ^(N_BAG_AND first=bagExpr { $value = $first.value; }
      ( next=bagExpr
        {
          if (compound == null) {
            compound = new AbstractBagExpression.And();
            compound.add($value);
            $value = compound;
          }
          compound.add($next.value);
        }
      )*)
  | ^(NOT e=bagExpr) { $value = new AbstractBagExpression.Not($e.value); }
  | ^(N_BAG_VALUE v=bagValue) { $value = new AbstractBagExpression.Value($v.value); }
  ;

bagValue returns [String value]
  : s=QUOTED_STRING { $value = unquote($s); }
  | n=INT { $value = $n.text; }
  | f=FLOAT { $value = $f.text; }
  | i=ident { $value = $i.value; }
  ;

// ---------------------------------------------------------------- group, having, order, limit

groupClause returns [List<Group> value]
@init { $value = new ArrayList<Group>(); }
  : ^(GROUP (g=groupExpr { $value.add($g.value); })+)
  ;

groupExpr returns [Group value]
  : ^(N_GROUP n=ident d=groupDef?)
    {
      $value = $d.value == null ? new Group($n.value) : new Group($n.value, $d.value);
    }
  ;

// Integers give a LongBucketDef, other numbers or * a DoubleBucketDef; two or more bare names
// a TimeHistBucketDef, and time buckets a TimeBucketDef.
groupDef returns [TypeDefinition value]
@init {
  List<Object> numbers = new ArrayList<Object>();
  List<TimeBucketDef.AbstractTimeBucket> buckets = new ArrayList<TimeBucketDef.AbstractTimeBucket>();
}
  : ^(N_NUMDEF (n=numBucket { numbers.add($n.value); })+)
    {
      boolean allLong = true;
      for (Object o : numbers)
        allLong &= o instanceof Long;
      if (allLong) {
        LongBucketDef def = new LongBucketDef();
        for (Object o : numbers)
          def.add((Long) o);
        $value = def;
      } else {
        DoubleBucketDef def = new DoubleBucketDef();
        for (Object o : numbers)
          def.add(o == null ? new DoubleBucketDef.DoubleBucket() : new DoubleBucketDef.DoubleBucket(((Number) o).doubleValue()));
        $value = def;
      }
    }
  | ^(N_TIMEDEF (b=timeBucket { buckets.add($b.value); })+)
    {
      boolean allNames = buckets.size() > 1;
      for (TimeBucketDef.AbstractTimeBucket tb : buckets)
        allNames &= isBareName(tb);
      if (allNames) {
        TimeHistBucketDef def = new TimeHistBucketDef();
        for (TimeBucketDef.AbstractTimeBucket tb : buckets)
          def.add(((TimeBucketDef.CustomTimeBucket) tb).customName);
        $value = def;
      } else {
        $value = timeBucketDef(buckets, false);
      }
    }
  ;

numBucket returns [Object value]
  : n=number { $value = $n.value; }
  | '*' { $value = null; }
  ;

timeBucket returns [TimeBucketDef.AbstractTimeBucket value]
  : ^(N_STD u=timeUnit z=QUOTED_STRING?)
    {
      TimeBucketDef.StdTimeBucket std = new TimeBucketDef.StdTimeBucket($u.value);
      if (z != null)
        std.setTimeZone(TimeZone.getTimeZone(unquote($z)));
      $value = std;
    }
  | ^(N_CUSTOM n=QUOTED_STRING size=INT?)
    {
      $value = new TimeBucketDef.CustomTimeBucket(unquote($n), size == null ? 0 : Long.parseLong($size.text));
    }
  ;

timeUnit returns [TimeBucketDef.StandardTimeBucket value]
  : YEAR { $value = TimeBucketDef.StandardTimeBucket.YEAR; }
  | MONTH { $value = TimeBucketDef.StandardTimeBucket.MONTH; }
  | WEEK { $value = TimeBucketDef.StandardTimeBucket.WEEK; }
  | DAY { $value = TimeBucketDef.StandardTimeBucket.DAY; }
  | HOUR { $value = TimeBucketDef.StandardTimeBucket.HOUR; }
  | MIN { $value = TimeBucketDef.StandardTimeBucket.MIN; }
  | SEC { $value = TimeBucketDef.StandardTimeBucket.SEC; }
  | MS { $value = TimeBucketDef.StandardTimeBucket.MS; }
  ;

singleTimeBucketDefinition returns [TimeBucketDef value]
  : b=timeBucket
    {
      $value = new TimeBucketDef();
      $value.add($b.value);
    }
  ;

havingClause returns [AbstractHavingCondition value]
  : ^(HAVING c=havingCondition) { $value = $c.value; }
  ;

// One operand stands for itself; parentheses are kept as a GroupHavingCondition.
havingCondition returns [AbstractHavingCondition value]
@init { AbstractHavingCondition compound = null; }
  : ^(N_HAV_OR first=havingCondition { $value = $first.value; }
      ( next=havingCondition
        {
          if (compound == null) {
            compound = new OrHavingCondition();
            compound.add($value);
            $value = compound;
          }
          compound.add($next.value);
        }
      )*)
  | ^(N_HAV_AND first=havingCondition { $value = $first.value; }
      ( next=havingCondition
        {
          if (compound == null) {
            compound = new AndHavingCondition();
            compound.add($value);
            $value = compound;
          }
          compound.add($next.value);
        }
      )*)
  | ^(NOT c=havingCondition) { $value = new NotHavingCondition($c.value); }
  | ^(N_HAV_GROUP c=havingCondition) { $value = new GroupHavingCondition($c.value); }
  | ^(N_CMP op=cmpOp s=baseSelectExpr v=lit) { $value = new BaseHavingCondition($s.value, $v.value, $op.value); }
  ;

cmpOp returns [String value]
  : '=' { $value = "="; }
  | '!=' { $value = "!="; }
  | '<>' { $value = "<>"; }
  | '<' { $value = "<"; }
  | '<=' { $value = "<="; }
  | '>' { $value = ">"; }
  | '>=' { $value = ">="; }
  ;

orderClause returns [List<Order> value]
@init { $value = new ArrayList<Order>(); }
  : ^(ORDER (o=orderItem { $value.add($o.value); })*)
  ;

// Without a direction the order is ascending.
orderItem returns [Order value]
@init { Order.Direction direction = Order.Direction.ASCENDING; }
  : ^(N_ORDER_ITEM s=baseSelectExpr (ASC | DESC { direction = Order.Direction.DESCENDING; })?)
    {
      $value = new Order($s.value, direction);
    }
  ;

limitClause returns [Limit value]
  : ^(LIMIT n=INT c=ident?)
    {
      $value = new Limit($n.text);
      $value.setLimitColumn($c.value);
    }
  ;

// ---------------------------------------------------------------- tables and types

create returns [AbstractAQLStatement value]
  : t=createTable { $value = $t.value; }
  | ^(CUBE c=cubeDef) { $value = new CreateCubeStatement($c.value); }
  | p=createPreProcessor { $value = $p.value; }
  ;

// A property 'idempotent' stands for the IDEMPOTENT keyword, which CreateTableStatement prints
// together with that property.
createTable returns [CreateTableStatement value]
@init {
  $value = new CreateTableStatement();
  boolean idempotent = false;
  boolean idempotentSet = false;
}
@after {
  if (idempotent && !idempotentSet)
    $value.setIdempotent(true);
}
  : ^(TABLE (IDEMPOTENT { idempotent = true; })? n=ident { $value.setTableName($n.value); }
      ^(N_COLUMNS (c=columnDefinition[$value] { $value.addColumnDefinition($c.value); })+)
      (^(STORAGE s=ident { $value.setDBName($s.value); }))?
      (^(PROPERTIES
        ( p=property
          {
            if ("idempotent".equals($p.value.getKey())) {
              $value.setIdempotent(Boolean.valueOf(String.valueOf($p.value.getValue())));
              idempotentSet = true;
            } else {
              $value.addPropertyDefinition($p.value);
            }
          }
        )+))?)
  ;

// A column marked as key becomes the table's primary_key property.
columnDefinition[CreateTableStatement stmt] returns [ColumnDefinition value]
  : ^(N_COLDEF n=ident t=dataType k=KEY?)
    {
      if (k != null)
        stmt.addPropertyDefinition("primary_key", $n.value);
      $value = new ColumnDefinition($n.value, $t.value);
    }
  ;

dataType returns [DataType value]
  : STRING { $value = new DataType(DimensionType.STRING); }
  | BAG { $value = new DataType(DimensionType.BAG); }
  | { LongBucketDef longDef = new LongBucketDef(); }
    ^(LONG (n=number { longDef.add($n.value.longValue()); })*)
    {
      $value = longDef.getNumBuckets() == 0 ? new DataType(DimensionType.LONG) : new DataType(DimensionType.LONG, longDef);
    }
  | { DoubleBucketDef doubleDef = new DoubleBucketDef(); }
    ^(DOUBLE
      ( b=numBucket
        {
          doubleDef.add($b.value == null ? new DoubleBucketDef.DoubleBucket() : new DoubleBucketDef.DoubleBucket(((Number) $b.value).doubleValue()));
        }
      )*)
    {
      $value = doubleDef.getNumBuckets() == 0 ? new DataType(DimensionType.DOUBLE) : new DataType(DimensionType.DOUBLE, doubleDef);
    }
  | { DecimalBucketDef decimalDef = null; }
    ^(DECIMAL places=INT { decimalDef = new DecimalBucketDef(Integer.parseInt($places.text)); }
      ( n=number
        {
          if ($n.value instanceof Long)
            decimalDef.addBucket($n.value.longValue());
          else
            decimalDef.addBucket($n.value.doubleValue());
        }
      )*)
    {
      $value = new DataType(DimensionType.DECIMAL, decimalDef);
    }
  | { EnumDef enumDef = new EnumDef(); }
    ^(ENUM (e=enumValue { enumDef.add($e.value); })+) { $value = new DataType(DimensionType.ENUM, enumDef); }
  | ^(PATH s=QUOTED_STRING?)
    {
      $value = s == null ? new DataType(DimensionType.PATH) : new DataType(DimensionType.PATH, new PathDef(unquote($s)));
    }
  | { List<TimeBucketDef.AbstractTimeBucket> buckets = new ArrayList<TimeBucketDef.AbstractTimeBucket>(); }
    ^(TIME (tb=timeBucket { buckets.add($tb.value); })*)
    {
      $value = buckets.isEmpty() ? new DataType(DimensionType.TIME) : new DataType(DimensionType.TIME, timeBucketDef(buckets, true));
    }
  ;

enumValue returns [String value]
  : s=QUOTED_STRING { $value = unquote($s); }
  | i=ident { $value = $i.value; }
  ;

property returns [PropertyDefinition value]
  : ^(N_PROP k=propKey v=propValue) { $value = new PropertyDefinition($k.value, $v.value); }
  ;

propKey returns [String value]
  : s=QUOTED_STRING { $value = unquote($s); }
  | i=ident { $value = $i.value; }
  ;

propValue returns [Object value]
  : l=lit { $value = $l.value; }
  | i=ident { $value = $i.value; }
  ;

cubeDef returns [CubeDefinition value]
@init { $value = new CubeDefinition(); }
  : ^(N_CUBE s=selectExprList t=ident
      (^(WHERE (w=ident { $value.addWhere($w.value); })+))?
      (^(GROUP (g=groupExpr { $value.addGroup($g.value.isBucketed() ? $g.value.toAQLString() : $g.value.columnName); })+))?)
    {
      $value.setSelects($s.value);
      $value.setTableName($t.value);
    }
  ;

drop returns [AbstractAQLStatement value]
@init {
  DropTableStatement dropTable = new DropTableStatement();
  DropPreProcessorStatement dropPP = new DropPreProcessorStatement();
}
  : ^(N_DROP_TABLE (IF { dropTable.setIfExists(true); })* (n=ident { dropTable.addTableName($n.value); })+)
    { $value = dropTable; }
  | ^(N_DROP_PP (IF { dropPP.setIfExists(true); })* (n=ident { dropPP.addPreProcessorName($n.value); })+)
    { $value = dropPP; }
  | ^(N_DROP_CUBE c=cubeDef) { $value = new DropCubeStatement($c.value); }
  | ^(N_DROP_CUBES s=selectExpr t=ident) { $value = new DropCubesStatement($t.value, $s.value); }
  ;

truncate returns [TruncateTableStatement value]
@init { $value = new TruncateTableStatement(); }
  : ^(TRUNCATE (n=ident { $value.addTableName($n.value); })+)
  ;

// SET PROPERTY k=null unsets k.
alter returns [AbstractAlterTableStatement value]
@init { AbstractAlterTableStatement.AlterTableSetProperty set = null; }
  : ^(N_ALTER_ADD t=ident c=columnDefinition[new CreateTableStatement()])
    { $value = new AbstractAlterTableStatement.AlterTableAddColumn($t.value, $c.value); }
  | ^(N_ALTER_DROP t=ident d=ident)
    { $value = new AbstractAlterTableStatement.AlterTableDropColumn($t.value, $d.value); }
  | ^(N_ALTER_RENAME t=ident from=ident to=ident)
    { $value = new AbstractAlterTableStatement.AlterTableRenameColumn($t.value, $from.value, $to.value); }
  | ^(N_ALTER_SET t=ident { set = new AbstractAlterTableStatement.AlterTableSetProperty($t.value); $value = set; }
      ( p=property
        {
          if ($p.value.getValue() == null)
            set.unsetProperty($p.value.getKey());
          else
            set.setProperty($p.value.getKey(), $p.value.getValue());
        }
      )+)
  ;

insert returns [InsertStatement value]
@init {
  List<String> columns = null;
  List<List<Object>> rows = new ArrayList<List<Object>>();
}
  : ^(INSERT t=ident
      (^(N_COLS { columns = new ArrayList<String>(); } (c=ident { columns.add($c.value); })+))?
      (r=row { rows.add($r.value); })+)
    {
      $value = new InsertStatement();
      $value.setTable($t.value);
      ColumnValues values = new ColumnValues();
      if (columns != null)
        values.setColumns(columns);
      values.setValues(rows);
      $value.setValues(values);
    }
  ;

row returns [List<Object> value]
@init { $value = new ArrayList<Object>(); }
  : ^(N_ROW (v=lit { $value.add($v.value); })*)
  ;

// ---------------------------------------------------------------- pre-processors

createPreProcessor returns [AbstractCreatePreProcessorStatement value]
@init {
  AbstractCreatePreProcessorStatement.JSDef js = null;
  AbstractCreatePreProcessorStatement.IntegrateDef integrate = null;
  AbstractCreatePreProcessorStatement.FlattenDef flatten = null;
}
  : ^(JAVA n=ident c=QUOTED_STRING)
    { $value = new AbstractCreatePreProcessorStatement.UserDef($n.value, unquote($c)); }
  | ^(JS n=ident f=QUOTED_STRING)
    {
      js = new AbstractCreatePreProcessorStatement.JSDef($n.value);
      js.setFile(unquote($f));
      $value = js;
    }
  | ^(INTEGRATE n=ident d=ident
      {
        integrate = new AbstractCreatePreProcessorStatement.IntegrateDef($n.value);
        integrate.setDestName($d.value);
        $value = integrate;
      }
      (i=integrateDim { integrate.addDimDef($i.value); })+)
  | ^(N_PP_FLATTEN n=ident d=ident
      {
        flatten = new AbstractCreatePreProcessorStatement.FlattenDef($n.value);
        flatten.setDestName($d.value);
        $value = flatten;
      }
      (^(FLATTEN (fp=fieldPrefix { flatten.addFlatten($fp.value); })+))?
      (^(EXPAND (fp=fieldPrefix { flatten.addExpand($fp.value); })+))?)
  ;

integrateDim returns [AbstractCreatePreProcessorStatement.IntegrateDimDef value]
@init { $value = new AbstractCreatePreProcessorStatement.IntegrateDimDef(); }
  : ^(N_INTDIM o=ident q=QUOTED_STRING (i=ident { $value.addInDim($i.value); })+)
    {
      $value.setOutDim($o.value);
      $value.setQuery(unquote($q));
    }
  ;

fieldPrefix returns [FieldPrefix value]
  : ^(N_FIELD f=ident p=QUOTED_STRING?)
    {
      $value = p == null ? new FieldPrefix($f.value) : new FieldPrefix($f.value, unquote($p));
    }
  ;

// ---------------------------------------------------------------- backfill

backfill returns [BackFillDataStatement value]
  : ^(BACKFILL t=ident { $value = new BackFillDataStatement($t.value); }
      ( ^(BETWEEN lo=lit hi=lit) { $value.setMinMaxTimes($lo.value, $hi.value); }
      | ^(TO hi=lit) { $value.setMaxTime($hi.value); }
      )?
      (^(SINCE v=INT) { $value.setBaseVersion(Integer.valueOf($v.text)); })?
      (^(UNTIL v=INT) { $value.setTargetVersion(Integer.valueOf($v.text)); })?
      (FORCED { $value.setForced(true); })?)
  ;

clean returns [CleanDataStatement value]
  : ^(CLEAN t=ident { $value = new CleanDataStatement($t.value); }
      ( ^(BETWEEN lo=lit hi=lit) { $value.setMinMaxTimes($lo.value, $hi.value); }
      | ^(TO hi=lit) { $value.setMaxTime($hi.value); }
      )?
      (^(SINCE v=INT) { $value.setBaseVersion(Integer.valueOf($v.text)); })?
      (^(UNTIL v=INT) { $value.setTargetVersion(Integer.valueOf($v.text)); })?
      (FORCED { $value.setForced(true); })?)
  ;

backfillCommand returns [BackfillCommandStatement value]
  : BACKFILLID
    { $value = new BackfillCommandStatement(null, BackfillCommandStatement.Command.LIST); }
  | ^(BACKFILLSTATUS id=QUOTED_STRING)
    { $value = new BackfillCommandStatement(unquote($id), BackfillCommandStatement.Command.STATUS); }
  | ^(DELETE id=QUOTED_STRING)
    { $value = new BackfillCommandStatement(unquote($id), BackfillCommandStatement.Command.DELETE); }
  ;

// ---------------------------------------------------------------- literals and names

lit returns [Object value]
  : n=number { $value = $n.value; }
  | s=QUOTED_STRING { $value = unquote($s); }
  | NULL { $value = null; }
  | TRUE { $value = Boolean.TRUE; }
  | FALSE { $value = Boolean.FALSE; }
  | { List<Object> list = new ArrayList<Object>(); $value = list; }
    ^(N_LIST (e=lit { list.add($e.value); })*)
  | { Map<Object, Object> map = new LinkedHashMap<Object, Object>(); $value = map; }
    ^(N_MAP (^(N_ENTRY k=lit v=lit) { map.put($k.value, $v.value); })*)
  ;

// Integers are Long, other numbers Double.
number returns [Number value]
  : ^(N_NUMBER m='-'? (i=INT | f=FLOAT))
    {
      String text = (m == null ? "" : "-") + (i != null ? $i.text : $f.text);
      $value = i != null ? (Number) Long.valueOf(text) : (Number) Double.valueOf(text);
    }
  ;

ident returns [String value]
  : i=IDENT { $value = $i.text; }
  | q=QUOTED_IDENT { $value = AQL.stripBackticks($q.text); }
  ;
