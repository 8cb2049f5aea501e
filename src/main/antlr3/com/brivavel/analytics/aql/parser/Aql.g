/*
 * AQL: lexer and parser. The parser builds an AST that the AqlJava tree grammar turns into the
 * statement objects of com.brivavel.analytics.aql.statement.
 *
 * Keywords are case-insensitive and reserved. The lexer reads every word as an IDENT and looks it
 * up in KEYWORDS; a keyword token is named exactly like its keyword (the fragment rules at the end
 * declare them), and the other spellings of a keyword (var, sq, id, ...) are the words
 * AQL.extraTokens lists, so AQL.isToken backquotes every name that would otherwise lex as a
 * keyword. Backquoted names (`count`) are identifiers.
 *
 * Errors are never recovered from: every RecognitionException leaves the rule it was raised in.
 */
grammar Aql;

options {
  output = AST;
  ASTLabelType = CommonTree;
}

tokens {
  // imaginary AST nodes
  N_MULTI; N_SELECT; N_TABLE; N_JOIN; N_SUBQUERY; N_SELECTS; N_SELECT_EXPR; N_ARITH; N_VALUE;
  N_TERM; N_NUMBER; N_LIST; N_MAP; N_ENTRY; N_COL; N_QUALIFIED; N_AGG1; N_AGG2; N_APPROX_CD;
  N_OR; N_AND; N_EQ; N_BAG_OR; N_BAG_AND; N_BAG_VALUE; N_HAV_OR; N_HAV_AND; N_HAV_GROUP; N_CMP;
  N_ORDER_ITEM; N_GROUP; N_NUMDEF; N_TIMEDEF; N_STD; N_CUSTOM; N_COLUMNS; N_COLDEF; N_PROP;
  N_CUBE; N_DROP_TABLE; N_DROP_PP; N_DROP_CUBE; N_DROP_CUBES; N_ALTER_ADD; N_ALTER_DROP;
  N_ALTER_RENAME; N_ALTER_SET; N_COLS; N_ROW; N_PP_FLATTEN; N_INTDIM; N_FIELD; N_POST;
}

@parser::header {
package com.brivavel.analytics.aql.parser;
}

@lexer::header {
package com.brivavel.analytics.aql.parser;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
}

@parser::members {
  /**
   * Errors are thrown to the caller instead of being reported; reallyReportError prints one.
   */
  @Override
  public void reportError(RecognitionException e) {
  }

  public void reallyReportError(RecognitionException e) {
    super.reportError(e);
  }

  /** No single-token insertion or deletion: a mismatch ends the parse. */
  @Override
  protected Object recoverFromMismatchedToken(IntStream input, int ttype, BitSet follow)
      throws RecognitionException {
    throw new MismatchedTokenException(ttype, input);
  }

  @Override
  public Object recoverFromMismatchedSet(IntStream input, RecognitionException e, BitSet follow)
      throws RecognitionException {
    throw e;
  }
}

@lexer::members {
  /** Lower-case spelling to keyword token type. */
  private static final Map<String, Integer> KEYWORDS = new HashMap<String, Integer>();

  private static void keyword(int type, String... spellings) {
    for (String s : spellings)
      KEYWORDS.put(s, type);
  }

  static {
    keyword(SELECT, "select"); keyword(FROM, "from"); keyword(WHERE, "where");
    keyword(GROUP, "group"); keyword(BY, "by"); keyword(HAVING, "having");
    keyword(ORDER, "order"); keyword(LIMIT, "limit"); keyword(AS, "as"); keyword(ASC, "asc");
    keyword(DESC, "desc"); keyword(AND, "and"); keyword(OR, "or"); keyword(NOT, "not");
    keyword(IN, "in"); keyword(BETWEEN, "between"); keyword(MATCHES, "matches");
    keyword(CONTAINS, "contains"); keyword(JOIN, "join"); keyword(INNER, "inner");
    keyword(OUTER, "outer"); keyword(LEFT, "left"); keyword(RIGHT, "right");
    keyword(USING, "using"); keyword(PIPE, "pipe"); keyword(DIFF, "diff");
    keyword(CUMULATIVE, "cumulative", "cum"); keyword(CREATE, "create");
    keyword(IDEMPOTENT, "idempotent"); keyword(TABLE, "table"); keyword(CUBE, "cube");
    keyword(CUBES, "cubes"); keyword(STORAGE, "storage");
    keyword(PROPERTIES, "properties", "property"); keyword(PRIMARY, "primary");
    keyword(KEY, "key"); keyword(DROP, "drop"); keyword(IF, "if"); keyword(EXISTS, "exists");
    keyword(TRUNCATE, "truncate"); keyword(ALTER, "alter"); keyword(ADD, "add");
    keyword(DIMENSION, "dimension", "dim"); keyword(RENAME, "rename"); keyword(TO, "to");
    keyword(SET, "set"); keyword(INSERT, "insert"); keyword(INTO, "into");
    keyword(VALUES, "values"); keyword(PREPROCESSOR, "preprocessor"); keyword(JAVA, "java");
    keyword(JS, "js"); keyword(FLATTEN, "flatten"); keyword(EXPAND, "expand");
    keyword(WITH, "with"); keyword(PREFIX, "prefix"); keyword(ON, "on");
    keyword(INTEGRATE, "integrate", "integration", "data_integrate", "dataintegrate");
    keyword(BACKFILL, "backfill"); keyword(CLEAN, "clean"); keyword(SINCE, "since");
    keyword(UNTIL, "until"); keyword(VERSION, "version"); keyword(DELETE, "delete");
    keyword(BACKFILLID, "backfillid"); keyword(BACKFILLSTATUS, "backfillstatus");
    keyword(FORCED, "forced"); keyword(EXIT, "exit"); keyword(NULL, "null"); keyword(TRUE, "true"); keyword(FALSE, "false");

    keyword(COUNT, "count"); keyword(DISTINCT, "distinct"); keyword(SUM, "sum");
    keyword(SQUARED, "squared", "sq"); keyword(SUMSQ, "sumsq", "sum_sq");
    keyword(PRODUCT, "product"); keyword(MIN, "min"); keyword(MAX, "max"); keyword(AVG, "avg");
    keyword(STDDEV, "stddev"); keyword(VARIANCE, "variance", "var");
    keyword(COVAR, "covar", "covariance"); keyword(CORR, "corr", "correl", "correlation");
    keyword(LAST, "last", "id"); keyword(LATEST, "latest"); keyword(EARLIEST, "earliest");
    keyword(PERCENTILE, "percentile"); keyword(APPROX, "approx", "approximate");
    keyword(TOP, "top"); keyword(COLS, "cols"); keyword(USERDEFINED, "userdefined");
    keyword(DRILL, "drill"); keyword(DRILLTABLE, "drilltable", "drill_table");
    keyword(EVENTCOUNT, "eventcount"); keyword(IDS, "ids");

    keyword(ABS, "abs"); keyword(CEIL, "ceil"); keyword(ROUND, "round"); keyword(FLOOR, "floor");
    keyword(LOG, "log"); keyword(POWER, "power"); keyword(COS, "cos"); keyword(SIN, "sin");
    keyword(TAN, "tan"); keyword(SQRT, "sqrt"); keyword(FORMAT, "format");
    keyword(CONCAT, "concat");

    keyword(STRING, "string"); keyword(ENUM, "enum"); keyword(BAG, "bag"); keyword(PATH, "path");
    keyword(LONG, "long"); keyword(TIME, "time"); keyword(DOUBLE, "double");
    keyword(DECIMAL, "decimal");

    keyword(YEAR, "year"); keyword(MONTH, "month"); keyword(WEEK, "week"); keyword(DAY, "day");
    keyword(HOUR, "hour"); keyword(SEC, "sec"); keyword(MS, "ms", "millis", "milliseconds");
  }
}

@rulecatch {
  catch (RecognitionException re) {
    throw re;
  }
}

// ---------------------------------------------------------------- programs

rootMulti
  : ';'* statement (';' statement?)* EOF -> ^(N_MULTI statement+)
  ;

root
  : statement ';'? EOF -> statement
  ;

statement
  : select
  | backfillCommand
  | pipe
  | create
  | drop
  | truncate
  | alter
  | insert
  | backfill
  | clean
  | EXIT
  ;

// ---------------------------------------------------------------- queries

select
  : SELECT diffCum? selectExprList FROM selectSource havingClause? orderClause? limitClause?
    -> ^(N_SELECT[$SELECT] diffCum? selectExprList selectSource havingClause? orderClause? limitClause?)
  ;

selectSource
  : ident whereClause? groupClause? -> ^(N_TABLE[$start] ident whereClause? groupClause?)
  | subQuery (joinOp subQuery)+ (USING '(' groupExpr (',' groupExpr)* ')')?
    -> ^(N_JOIN[$start] subQuery (joinOp subQuery)+ ^(USING groupExpr+)?)
  ;

subQuery
  : lp='(' select ')' (AS? ident)? -> ^(N_SUBQUERY[$lp] select ident?)
  ;

joinOp
  : JOIN
  | INNER JOIN!
  | OUTER JOIN!
  | LEFT JOIN!
  | RIGHT JOIN!
  ;

diffCum
  : DIFF
  | CUMULATIVE
  ;

pipe
  : PIPE '(' select postProcess+ ')' -> ^(PIPE select postProcess+)
  ;

postProcess
  : bar='|' SELECT? diffCum? selectExprList whereClause? groupClause? havingClause? orderClause? limitClause?
    -> ^(N_POST[$bar] diffCum? selectExprList whereClause? groupClause? havingClause? orderClause? limitClause?)
  ;

selectExprList
  : selectExpr (',' selectExpr)* -> ^(N_SELECTS[$start] selectExpr+)
  ;

selectExpr
  : arithExpr (AS? alias)? -> ^(N_SELECT_EXPR[$start] arithExpr alias?)
  ;

alias
  : QUOTED_STRING
  | ident
  ;

// Two levels give * and / precedence over + and -; each level is one N_ARITH node.
arithExpr
  : multExpr (addOp multExpr)* -> ^(N_ARITH[$start] multExpr (addOp multExpr)*)
  ;

addOp
  : '+'
  | '-'
  ;

multExpr
  : primary (mulOp primary)* -> ^(N_ARITH[$start] primary (mulOp primary)*)
  ;

mulOp
  : '*'
  | '/'
  ;

primary
  : '(' arithExpr ')' -> arithExpr
  | number -> ^(N_VALUE[$start] number)
  | QUOTED_STRING -> ^(N_VALUE[$start] QUOTED_STRING)
  | func1 '(' arithExpr (',' number)? ')' -> ^(func1 arithExpr number?)
  | FORMAT '(' QUOTED_STRING (',' arithExpr)* ')' -> ^(FORMAT QUOTED_STRING arithExpr*)
  | CONCAT '(' (arithExpr (',' arithExpr)*)? ')' -> ^(CONCAT arithExpr*)
  | baseSelectExpr -> ^(N_TERM[$start] baseSelectExpr)
  ;

func1
  : ABS | CEIL | ROUND | FLOOR | LOG | POWER | COS | SIN | TAN | SQRT
  ;

baseSelectExpr
  : COUNT ('(' '*' ')')? -> COUNT
  | COUNT DISTINCT '(' ident ')' -> ^(N_AGG1[$COUNT] DISTINCT ident)
  | agg1 '(' ident ')' -> ^(N_AGG1[$start] agg1 ident)
  | SUM SQUARED '(' ident ')' -> ^(N_AGG1[$SUM] SQUARED ident)
  | SUMSQ '(' ident ')' -> ^(N_AGG1[$SUMSQ] SUMSQ ident)
  | SUM PRODUCT '(' a=ident ',' b=ident ')' -> ^(N_AGG2[$SUM] PRODUCT $a $b)
  | agg2 '(' a=ident ',' b=ident ')' -> ^(N_AGG2[$start] agg2 $a $b)
  | PERCENTILE '(' ident ',' number ')' -> ^(PERCENTILE ident number)
  | APPROX COUNT DISTINCT '(' ident (',' INT)? ')' -> ^(N_APPROX_CD[$APPROX] ident INT?)
  | APPROX TOP '(' ident (',' INT (',' INT)?)? ')' -> ^(TOP ident INT*)
  | latest '(' a=ident (',' b=ident)? ')' -> ^(latest $a $b?)
  | USERDEFINED '(' QUOTED_STRING (',' lit)* ')' -> ^(USERDEFINED QUOTED_STRING lit*)
  | DRILL
  | DRILLTABLE
  | EVENTCOUNT
  | IDS
  | COLS ('(' ident (',' ident)* ')')? -> ^(COLS ident*)
  | '*'
  | ident '.' baseSelectExpr -> ^(N_QUALIFIED[$start] ident baseSelectExpr)
  | ident -> ^(N_COL[$start] ident)
  ;

agg1
  : SUM | MIN | MAX | AVG | STDDEV | VARIANCE | LAST
  ;

agg2
  : COVAR | CORR
  ;

latest
  : LATEST | EARLIEST
  ;

// ---------------------------------------------------------------- where, bags

whereClause
  : WHERE whereOr -> ^(WHERE whereOr)
  ;

whereOr
  : whereAnd (OR whereAnd)* -> ^(N_OR[$start] whereAnd+)
  ;

whereAnd
  : whereAtom (AND whereAtom)* -> ^(N_AND[$start] whereAtom+)
  ;

whereAtom
  : '(' whereOr ')' -> whereOr
  | condition
  ;

condition
  : ident
    ( eq='=' lit -> ^(N_EQ[$eq] ident lit)
    | IN '(' (lit (',' lit)*)? ')' -> ^(IN ident lit*)
    | BETWEEN lo=lit AND hi=lit -> ^(BETWEEN ident $lo $hi)
    | MATCHES lit -> ^(MATCHES ident lit)
    | CONTAINS whereBagExpr -> ^(CONTAINS ident whereBagExpr)
    )
  ;

// A bag expression on its own (AbstractBagExpression.parse).
bagExpr
  : bagAnd (OR bagAnd)* -> ^(N_BAG_OR[$start] bagAnd+)
  ;

bagAnd
  : bagNot (AND bagNot)* -> ^(N_BAG_AND[$start] bagNot+)
  ;

bagNot
  : NOT bagNot -> ^(NOT bagNot)
  | bagAtom
  ;

bagAtom
  : '(' bagExpr ')' -> bagExpr
  | bagValue -> ^(N_BAG_VALUE[$start] bagValue)
  ;

bagValue
  : QUOTED_STRING
  | INT
  | FLOAT
  | ident
  ;

// A bag expression after CONTAINS: its values are strings, and an AND or OR continues it only
// when a bag operand follows, so "tags CONTAINS 'a' AND x=1" ends the bag at AND.
whereBagExpr
  : whereBagAnd ((OR whereBagAnd)=> OR whereBagAnd)* -> ^(N_BAG_OR[$start] whereBagAnd+)
  ;

whereBagAnd
  : whereBagNot ((AND whereBagNot)=> AND whereBagNot)* -> ^(N_BAG_AND[$start] whereBagNot+)
  ;

whereBagNot
  : NOT whereBagNot -> ^(NOT whereBagNot)
  | whereBagAtom
  ;

whereBagAtom
  : '(' bagExpr ')' -> bagExpr
  | QUOTED_STRING -> ^(N_BAG_VALUE[$start] QUOTED_STRING)
  ;

// ---------------------------------------------------------------- group, having, order, limit

groupClause
  : GROUP BY? groupExpr (',' groupExpr)* -> ^(GROUP groupExpr+)
  ;

groupExpr
  : ident ('(' groupDef ')')? -> ^(N_GROUP[$start] ident groupDef?)
  ;

groupDef
  : numBucket (',' numBucket)* -> ^(N_NUMDEF[$start] numBucket+)
  | timeItem (',' timeItem)* -> ^(N_TIMEDEF[$start] timeItem+)
  ;

numBucket
  : number
  | '*'
  ;

timeItem
  : timeUnit ('(' QUOTED_STRING ')')? -> ^(N_STD[$start] timeUnit QUOTED_STRING?)
  | QUOTED_STRING ('(' INT ')')? -> ^(N_CUSTOM[$start] QUOTED_STRING INT?)
  ;

timeUnit
  : YEAR | MONTH | WEEK | DAY | HOUR | MIN | SEC | MS
  ;

// One time bucket, as written inside a group header's parentheses.
timeSingleGroupDef
  : timeItem
  ;

havingClause
  : HAVING havingCondition -> ^(HAVING havingCondition)
  ;

havingCondition
  : havingAnd (OR havingAnd)* -> ^(N_HAV_OR[$start] havingAnd+)
  ;

havingAnd
  : havingNot (AND havingNot)* -> ^(N_HAV_AND[$start] havingNot+)
  ;

havingNot
  : NOT havingNot -> ^(NOT havingNot)
  | havingAtom
  ;

havingAtom
  : lp='(' havingCondition ')' -> ^(N_HAV_GROUP[$lp] havingCondition)
  | baseSelectExpr cmpOp scalar -> ^(N_CMP[$start] cmpOp baseSelectExpr scalar)
  ;

cmpOp
  : '=' | '!=' | '<>' | '<' | '<=' | '>' | '>='
  ;

orderClause
  : ORDER BY ( '(' (orderItem (',' orderItem)*)? ')' | orderItem (',' orderItem)* )
    -> ^(ORDER orderItem*)
  ;

orderItem
  : baseSelectExpr (ASC | DESC)? -> ^(N_ORDER_ITEM[$start] baseSelectExpr ASC? DESC?)
  ;

limitClause
  : LIMIT INT (',' ident)? -> ^(LIMIT INT ident?)
  ;

// ---------------------------------------------------------------- tables and types

create
  : CREATE! ( createTable | createCube | createPreProcessor )
  ;

createTable
  : IDEMPOTENT? TABLE n=ident '(' columnDefinition (',' columnDefinition)* ')'
    (STORAGE s=ident)? (PROPERTIES property (',' property)*)?
    -> ^(TABLE IDEMPOTENT? $n ^(N_COLUMNS columnDefinition+) ^(STORAGE $s)? ^(PROPERTIES property+)?)
  ;

// A column may be marked as the table's primary key.
columnDefinition
  : ident dataType (PRIMARY? KEY)? -> ^(N_COLDEF[$start] ident dataType KEY?)
  ;

dataType
  : STRING
  | BAG
  | LONG ('(' integer (',' integer)* ')')? -> ^(LONG integer*)
  | DOUBLE ('(' numBucket (',' numBucket)* ')')? -> ^(DOUBLE numBucket*)
  | DECIMAL '(' INT (',' number)* ')' -> ^(DECIMAL INT number*)
  | ENUM '(' enumValue (',' enumValue)* ')' -> ^(ENUM enumValue+)
  | PATH ('(' pathSeparator ')')? -> ^(PATH pathSeparator?)
  | TIME ('(' timeItem (',' timeItem)* ')')? -> ^(TIME timeItem*)
  ;

// The separator may be written bare, as in PATH(.)
pathSeparator
  : QUOTED_STRING
  | s=pathChar -> QUOTED_STRING[$s.start, "'" + $s.text + "'"]
  ;

pathChar
  : '.' | '/' | '|' | ':' | '-' | ',' | ';' | '*' | '+' | BAD_CHAR
  ;

enumValue
  : QUOTED_STRING
  | ident
  ;

property
  : propKey '=' propValue -> ^(N_PROP[$start] propKey propValue)
  ;

// A name, which may be a keyword or hold dots (AProperties prints keys as identifiers).
propKey
  : QUOTED_STRING
  | propKeyPart ('.' propKeyPart)* -> IDENT[$start, $text.replace("`", "")]
  ;

propKeyPart
  : ident
  | keyword
  ;

// Any keyword, where a property key is expected.
keyword
  : SELECT | FROM | WHERE | GROUP | BY | HAVING | ORDER | LIMIT | AS | ASC | DESC | AND | OR |
    NOT | IN | BETWEEN | MATCHES | CONTAINS | JOIN | INNER | OUTER | LEFT | RIGHT | USING | PIPE |
    DIFF | CUMULATIVE | CREATE | IDEMPOTENT | TABLE | CUBE | CUBES | STORAGE | PROPERTIES |
    PRIMARY | KEY | DROP | IF | EXISTS | TRUNCATE | ALTER | ADD | DIMENSION | RENAME | TO | SET |
    INSERT | INTO | VALUES | PREPROCESSOR | JAVA | JS | FLATTEN | EXPAND | WITH | PREFIX | ON |
    INTEGRATE | BACKFILL | CLEAN | SINCE | UNTIL | VERSION | DELETE | BACKFILLID | BACKFILLSTATUS |
    FORCED |
    EXIT | NULL | TRUE | FALSE | COUNT | DISTINCT | SUM | SQUARED | SUMSQ | PRODUCT | MIN | MAX |
    AVG | STDDEV | VARIANCE | COVAR | CORR | LAST | LATEST | EARLIEST | PERCENTILE | APPROX | TOP |
    COLS | USERDEFINED | DRILL | DRILLTABLE | EVENTCOUNT | IDS | ABS | CEIL | ROUND | FLOOR | LOG |
    POWER | COS | SIN | TAN | SQRT | FORMAT | CONCAT | STRING | ENUM | BAG | PATH | LONG | TIME |
    DOUBLE | DECIMAL | YEAR | MONTH | WEEK | DAY | HOUR | SEC | MS
  ;

propValue
  : lit
  | ident
  ;

createCube
  : CUBE cubeDef -> ^(CUBE cubeDef)
  ;

// WHERE lists the dimension names the cube constrains.
cubeDef
  : SELECT? selectExprList FROM t=ident (WHERE w+=ident (',' w+=ident)*)?
    (GROUP BY? groupExpr (',' groupExpr)*)?
    -> ^(N_CUBE[$start] selectExprList $t ^(WHERE $w+)? ^(GROUP groupExpr+)?)
  ;

drop
  : DROP
    ( TABLE (e1=IF EXISTS)? ident (',' ident)* (e2=IF EXISTS)? -> ^(N_DROP_TABLE[$DROP] $e1? $e2? ident+)
    | PREPROCESSOR (e1=IF EXISTS)? ident (',' ident)* (e2=IF EXISTS)? -> ^(N_DROP_PP[$DROP] $e1? $e2? ident+)
    | CUBE cubeDef -> ^(N_DROP_CUBE[$DROP] cubeDef)
    | CUBES SELECT? selectExpr FROM ident -> ^(N_DROP_CUBES[$DROP] selectExpr ident)
    )
  ;

truncate
  : TRUNCATE TABLE? ident (',' ident)* -> ^(TRUNCATE ident+)
  ;

alter
  : ALTER TABLE t=ident
    ( ADD DIMENSION columnDefinition -> ^(N_ALTER_ADD[$ALTER] $t columnDefinition)
    | DROP DIMENSION d=ident -> ^(N_ALTER_DROP[$ALTER] $t $d)
    | RENAME DIMENSION from=ident TO to=ident -> ^(N_ALTER_RENAME[$ALTER] $t $from $to)
    | SET PROPERTIES property (',' property)* -> ^(N_ALTER_SET[$ALTER] $t property+)
    )
  ;

insert
  : INSERT INTO? t=ident ('(' c+=ident (',' c+=ident)* ')')? VALUES row (',' row)*
    -> ^(INSERT $t ^(N_COLS $c+)? row+)
  ;

row
  : lp='(' (lit (',' lit)*)? ')' -> ^(N_ROW[$lp] lit*)
  ;

// ---------------------------------------------------------------- pre-processors

createPreProcessor
  : PREPROCESSOR n=ident
    ( JAVA s=QUOTED_STRING -> ^(JAVA $n $s)
    | JS FROM s=QUOTED_STRING -> ^(JS $n $s)
    | INTEGRATE ON d=ident integrateDim (','? integrateDim)* -> ^(INTEGRATE $n $d integrateDim+)
    | FLATTEN? ON d=ident (fk=FLATTEN f+=fieldPrefix (',' f+=fieldPrefix)*)?
      (ek=EXPAND e+=fieldPrefix (',' e+=fieldPrefix)*)?
      -> ^(N_PP_FLATTEN[$PREPROCESSOR] $n $d ^($fk $f+)? ^($ek $e+)?)
    )
  ;

integrateDim
  : out=ident '=' '(' QUOTED_STRING '/' in+=ident (',' in+=ident)* ')'
    -> ^(N_INTDIM[$start] $out QUOTED_STRING $in+)
  ;

fieldPrefix
  : ident (WITH PREFIX QUOTED_STRING)? -> ^(N_FIELD[$start] ident QUOTED_STRING?)
  ;

// ---------------------------------------------------------------- backfill

// FORCED accepts times that are not aligned to the largest time bucket.
backfill
  : BACKFILL ident timeRange? since? until? FORCED? -> ^(BACKFILL ident timeRange? since? until? FORCED?)
  ;

clean
  : CLEAN ident timeRange? since? until? FORCED? -> ^(CLEAN ident timeRange? since? until? FORCED?)
  ;

timeRange
  : BETWEEN lo=scalar AND hi=scalar -> ^(BETWEEN $lo $hi)
  | TO scalar -> ^(TO scalar)
  ;

since
  : SINCE VERSION? INT -> ^(SINCE INT)
  ;

until
  : UNTIL VERSION? INT -> ^(UNTIL INT)
  ;

backfillCommand
  : SELECT BACKFILLID FROM BACKFILL -> BACKFILLID
  | SELECT BACKFILLSTATUS FROM BACKFILL WHERE BACKFILLID '=' QUOTED_STRING
    -> ^(BACKFILLSTATUS QUOTED_STRING)
  | DELETE FROM BACKFILL WHERE BACKFILLID '=' QUOTED_STRING -> ^(DELETE QUOTED_STRING)
  ;

// ---------------------------------------------------------------- literals and names

lit
  : scalar
  | lb='[' (lit (',' lit)*)? ']' -> ^(N_LIST[$lb] lit*)
  | lb='{' (mapEntry (',' mapEntry)*)? '}' -> ^(N_MAP[$lb] mapEntry*)
  ;

mapEntry
  : k=lit ':' v=lit -> ^(N_ENTRY[$start] $k $v)
  ;

scalar
  : number
  | QUOTED_STRING
  | NULL
  | TRUE
  | FALSE
  ;

number
  : m='-'? (n=INT | n=FLOAT) -> ^(N_NUMBER[$start] $m? $n)
  ;

integer
  : m='-'? n=INT -> ^(N_NUMBER[$start] $m? $n)
  ;

// (The rewrites keep ANTLR from matching this as a set, whose error message is obscure.)
ident
  : IDENT -> IDENT
  | QUOTED_IDENT -> QUOTED_IDENT
  ;

// ---------------------------------------------------------------- lexer

IDENT
  : ('a'..'z' | 'A'..'Z' | '_') ('a'..'z' | 'A'..'Z' | '0'..'9' | '_')*
    {
      Integer kw = KEYWORDS.get(getText().toLowerCase(Locale.ENGLISH));
      if (kw != null)
        $type = kw;
      // An infinite double, as a range over a DOUBLE dimension prints its open bound.
      else if ("Infinity".equals(getText()))
        $type = FLOAT;
    }
  ;

// An unterminated quote is a BAD_CHAR, so the parser fails there.
QUOTED_IDENT
  : '`' (~'`')* ('`' | { $type = BAD_CHAR; })
  ;

// Single-quoted; \' stands for a quote.
QUOTED_STRING
  : '\'' ('\\' . | ~('\\' | '\''))* ('\'' | { $type = BAD_CHAR; })
  ;

// An integer, or a FLOAT when a fraction or an exponent follows.
INT
  : ('0'..'9')+
    ( '.' ('0'..'9')+ EXPONENT? { $type = FLOAT; }
    | EXPONENT { $type = FLOAT; }
    )?
  ;

fragment EXPONENT
  : ('e' | 'E') ('+' | '-')? ('0'..'9')+
  ;

WS
  : (' ' | '\t' | '\r' | '\n' | '\f')+ { $channel = HIDDEN; }
  ;


// Keywords: the IDENT rule gives a word the type of its keyword (KEYWORDS, in lower case); these
// rules only declare the keyword types and are never matched themselves.

fragment SELECT : 'select' ;
fragment FROM : 'from' ;
fragment WHERE : 'where' ;
fragment GROUP : 'group' ;
fragment BY : 'by' ;
fragment HAVING : 'having' ;
fragment ORDER : 'order' ;
fragment LIMIT : 'limit' ;
fragment AS : 'as' ;
fragment ASC : 'asc' ;
fragment DESC : 'desc' ;
fragment AND : 'and' ;
fragment OR : 'or' ;
fragment NOT : 'not' ;
fragment IN : 'in' ;
fragment BETWEEN : 'between' ;
fragment MATCHES : 'matches' ;
fragment CONTAINS : 'contains' ;
fragment JOIN : 'join' ;
fragment INNER : 'inner' ;
fragment OUTER : 'outer' ;
fragment LEFT : 'left' ;
fragment RIGHT : 'right' ;
fragment USING : 'using' ;
fragment PIPE : 'pipe' ;
fragment DIFF : 'diff' ;
fragment CUMULATIVE : 'cumulative' | 'cum' ;
fragment CREATE : 'create' ;
fragment IDEMPOTENT : 'idempotent' ;
fragment TABLE : 'table' ;
fragment CUBE : 'cube' ;
fragment CUBES : 'cubes' ;
fragment STORAGE : 'storage' ;
fragment PROPERTIES : 'properties' | 'property' ;
fragment PRIMARY : 'primary' ;
fragment KEY : 'key' ;
fragment DROP : 'drop' ;
fragment IF : 'if' ;
fragment EXISTS : 'exists' ;
fragment TRUNCATE : 'truncate' ;
fragment ALTER : 'alter' ;
fragment ADD : 'add' ;
fragment DIMENSION : 'dimension' | 'dim' ;
fragment RENAME : 'rename' ;
fragment TO : 'to' ;
fragment SET : 'set' ;
fragment INSERT : 'insert' ;
fragment INTO : 'into' ;
fragment VALUES : 'values' ;
fragment PREPROCESSOR : 'preprocessor' ;
fragment JAVA : 'java' ;
fragment JS : 'js' ;
fragment FLATTEN : 'flatten' ;
fragment EXPAND : 'expand' ;
fragment WITH : 'with' ;
fragment PREFIX : 'prefix' ;
fragment ON : 'on' ;
fragment INTEGRATE : 'integrate' | 'integration' | 'data_integrate' | 'dataintegrate' ;
fragment BACKFILL : 'backfill' ;
fragment CLEAN : 'clean' ;
fragment SINCE : 'since' ;
fragment UNTIL : 'until' ;
fragment VERSION : 'version' ;
fragment DELETE : 'delete' ;
fragment BACKFILLID : 'backfillid' ;
fragment BACKFILLSTATUS : 'backfillstatus' ;
fragment FORCED : 'forced' ;
fragment EXIT : 'exit' ;
fragment NULL : 'null' ;
fragment TRUE : 'true' ;
fragment FALSE : 'false' ;
fragment COUNT : 'count' ;
fragment DISTINCT : 'distinct' ;
fragment SUM : 'sum' ;
fragment SQUARED : 'squared' | 'sq' ;
fragment SUMSQ : 'sumsq' | 'sum_sq' ;
fragment PRODUCT : 'product' ;
fragment MIN : 'min' ;
fragment MAX : 'max' ;
fragment AVG : 'avg' ;
fragment STDDEV : 'stddev' ;
fragment VARIANCE : 'variance' | 'var' ;
fragment COVAR : 'covar' | 'covariance' ;
fragment CORR : 'corr' | 'correl' | 'correlation' ;
fragment LAST : 'last' | 'id' ;
fragment LATEST : 'latest' ;
fragment EARLIEST : 'earliest' ;
fragment PERCENTILE : 'percentile' ;
fragment APPROX : 'approx' | 'approximate' ;
fragment TOP : 'top' ;
fragment COLS : 'cols' ;
fragment USERDEFINED : 'userdefined' ;
fragment DRILL : 'drill' ;
fragment DRILLTABLE : 'drilltable' | 'drill_table' ;
fragment EVENTCOUNT : 'eventcount' ;
fragment IDS : 'ids' ;
fragment ABS : 'abs' ;
fragment CEIL : 'ceil' ;
fragment ROUND : 'round' ;
fragment FLOOR : 'floor' ;
fragment LOG : 'log' ;
fragment POWER : 'power' ;
fragment COS : 'cos' ;
fragment SIN : 'sin' ;
fragment TAN : 'tan' ;
fragment SQRT : 'sqrt' ;
fragment FORMAT : 'format' ;
fragment CONCAT : 'concat' ;
fragment STRING : 'string' ;
fragment ENUM : 'enum' ;
fragment BAG : 'bag' ;
fragment PATH : 'path' ;
fragment LONG : 'long' ;
fragment TIME : 'time' ;
fragment DOUBLE : 'double' ;
fragment DECIMAL : 'decimal' ;
fragment YEAR : 'year' ;
fragment MONTH : 'month' ;
fragment WEEK : 'week' ;
fragment DAY : 'day' ;
fragment HOUR : 'hour' ;
fragment SEC : 'sec' ;
fragment MS : 'ms' | 'millis' | 'milliseconds' ;

// A number with a fraction or an exponent; INT lexes it.
fragment FLOAT : ;

// Any other character: a token no rule accepts, so the parser fails where it stands.
BAD_CHAR
  : .
  ;
