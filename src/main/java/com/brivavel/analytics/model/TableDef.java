/*
 * Describes one analytics table: its columns, the storage DB behind it, its query templates
 * (cubes) and its key-value properties. Instances come from an AQL CREATE TABLE statement, from
 * JSON or a JSON byte buffer, or from makeTable. Every constructor call does the same steps: set
 * default properties, find the primary key and idempotency, fill the product version, filter the
 * templates, then derive the composite-select arrays, the select-name index and the per-suffix
 * aggregate template map. Alter methods build and return a new TableDef instead of changing this
 * one's fields. Copies and renames keep or reset the version; other alters return version + 1.
 */
package com.brivavel.analytics.model;

import com.brivavel.analytics.JsonHelper;
import com.brivavel.analytics.NameIndex;
import com.brivavel.analytics.ParseException;
import com.brivavel.analytics.aql.AQL;
import com.brivavel.analytics.aql.AQLPrintable;
import com.brivavel.analytics.aql.statement.AbstractAQLStatement;
import com.brivavel.analytics.aql.statement.CreateCubeStatement;
import com.brivavel.analytics.aql.statement.CreateTableStatement;
import com.brivavel.analytics.aql.statement.CubeDefinition;
import com.brivavel.analytics.bird.JbirdFactory;
import com.brivavel.analytics.bird.MultiQueryBird;
import com.brivavel.analytics.compute.AbstractCompositeSelect;
import com.brivavel.analytics.compute.Aggregate;
import com.brivavel.analytics.compute.SelectFactory;
import com.brivavel.analytics.config.Config;
import com.brivavel.analytics.config.Version;
import com.brivavel.analytics.model.dim.Dimension;
import com.brivavel.analytics.model.dim.DimensionFactory;
import com.brivavel.analytics.server.metrics.TableMetrics;
import com.brivavel.util.AProperties;
import com.brivavel.util.JSONic;
import com.brivavel.util.ParseUtils;
import com.brivavel.util.Utils;
import com.google.common.collect.ImmutableList;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import net.minidev.json.JSONArray;
import net.minidev.json.JSONObject;
import net.minidev.json.JSONValue;

import org.antlr.runtime.RecognitionException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Two definitions are equal when their json() output is equal. toString prints the AQL form.
 */
public class TableDef implements JSONic, AQLPrintable {

    private static Logger logger = LoggerFactory.getLogger(TableDef.class);

    /**
     * Enforced by validateTableName: a 49-character name is rejected.
     */
    public final static int MAX_TABLE_NAME_LENGTH = 48;

    public static final String dField = "DATA";

    public static final String tField = "TABLE";

    public static final String qField = "SELECT";

    public static final String storeField = "STORAGE";

    public static final String pField = "PROPERTIES";

    /**
     * The alter methods return version + 1. makeTable starts at -1 so that its final addViews step
     * gives version 0.
     */
    public final String name;

    public final int version;

    private final DBDef dbDef;

    protected final DataDef types;

    /**
     * Never null after construction: a null argument becomes an empty array.
     */
    protected final QueryTemplate[] qt;

    /**
     * Null when the internal_postprocess property is true, so callers check for null before
     * registering the MBean.
     */
    private final TableMetrics metrics;

    public static TableDef fromAQL(CreateTableStatement stmt) {
        return fromAQL(stmt, 0);
    }

    public static TableDef fromAQL(String aql) {
        CreateTableStatement stmt = (CreateTableStatement)AbstractAQLStatement.parse(aql);
        return fromAQL(stmt);
    }

    /**
     * Returns null for a null statement. The table starts with no query templates; cubes must be
     * added later through addViews or addCube.
     */
    public static TableDef fromAQL(CreateTableStatement stmt, int version) {
        if (stmt == null)
            return null;
        String tableName = stmt.tableName;
        DataDef types = DataDef.make(stmt.columnDefinitions);
        String dbName = stmt.dbName;
        AProperties props = AProperties.fromAQL(stmt.propertyDefinitions);

        DBDef dbDef = Config.getInstance().getDB(dbName);
        TableDef tableDef = new TableDef(tableName,
                version,
                dbDef,
                types,
                null,
                props);

        // MBean registration happens in the factory methods (fromAQL, parseJSON, makeTable), not
        // in the constructor, so copies and altered definitions do not register again.
        TableMetrics metrics = tableDef.metrics();
        if (metrics != null)
            metrics.registerMBean();
        return tableDef;
    }

    /**
     * Keyed by Aggregate.cfSuffix and rebuilt by generateBaseMap. When several selects share a
     * base aggregate, they share one AggregateTemplate that holds all their patterns.
     */
    public Map<String, AggregateTemplate> suffixToAggTemplateMap = new HashMap<String, AggregateTemplate>();
    /**
     * compSelects and compSelectNames run parallel to qt: entry i comes from qt[i].
     */
    public AbstractCompositeSelect[] compSelects;
    public String[] compSelectNames;

    /**
     * The arbitrary key-value style properties for this table.
     */
    protected AProperties props = new AProperties();
    /**
     * Set to true only when a primary key was found and the idempotent property is true.
     */
    private boolean isIdempotent = false;
    /**
     * -1 means the table has no primary key.
     */
    private int primaryKeyIndex = -1;
    /**
     * May be null when fillProdVerIfAbsent is false and the properties carry no product_version.
     */
    public final Version productVersion;
    /**
     * Built from the final qt array, so the positions it returns index into compSelects.
     */
    private final NameIndex selectNameIndex;

    public TableDef(String tableName, int version,
            DBDef dbDef,
            DataDef types,
            QueryTemplate[] qt,
            AProperties tableProps) {
        this(tableName, version, dbDef, types, qt, tableProps, true);
    }

    /**
     * The order matters: processPrimaryKeyIdempotent must run before boolExprRequired, which reads
     * primaryKeyIndex. The name index and the base map must be built after this.qt is settled,
     * because ensureId can drop templates. A non-null tableProps is kept as given, so the defaults
     * written below land in the caller's object.
     */
    public TableDef(String tableName, int version,
            DBDef dbDef,
            DataDef types,
            QueryTemplate[] qt,
            AProperties tableProps,
            boolean fillProdVerIfAbsent) {
        this.name = tableName;
        this.version = version;
        this.types = types;
        this.dbDef = dbDef;

        if (tableProps == null) {
            this.props = new AProperties();
        } else {
            this.props = tableProps;
        }
        // Because of these defaults, isDrilldown and isStoringEvents return true unless a property
        // explicitly sets false. If setProperties removes "drill", it comes back as true here.
        if (!props.containsKey("drill"))
            props.setBoolean("drill", true);
        if (!props.containsKey("store"))
            props.setBoolean("store", true);

        processPrimaryKeyIdempotent();
        Version prodVer = Version.parse(props.getProperty("product_version"));
        // Only new definitions pass true. copy, rename and every alter method pass false, so an
        // absent version stays absent.
        if (prodVer == null && fillProdVerIfAbsent) {
            prodVer = Version.productVersion;
            if (prodVer != null)
                props.setProperty("product_version", prodVer.toString());
        }
        this.productVersion = prodVer;

        // A null argument gives an empty array. When boolean expressions are required, ensureId
        // may drop templates. Otherwise the array itself is cloned (a shallow copy), so reordering
        // the caller's array does not affect this definition.
        if (qt == null)
            this.qt = new QueryTemplate[0];
        else if (boolExprRequired())
            this.qt = ensureId(qt);
        else
            this.qt = qt.clone();
        selectNameIndex = MultiQueryBird.makeQueryMap(this.qt);
        generateBaseMap();
        if (props.getBoolean("internal_postprocess", false))
            metrics = null;
        else
            metrics = TableMetrics.get(name);
    }

    public DBDef getDBDef() {
        return dbDef;
    }

    /**
     * Joins the select names with ", ": ["a","b"] gives "a, b". No templates give an empty string.
     */
    public String allSelectNames() {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < compSelectNames.length; i++) {
            builder.append(compSelectNames[i]);
            if (i < compSelectNames.length - 1)
                builder.append(", ");
        }
        return builder.toString();
    }

    /**
     * Each entry is keyed by the AQL text of its base aggregate's select.
     */
    public RowColModelSet aggNameRowColModelSet() {
        RowColModelSet modelSet = new RowColModelSet();
        for (AggregateTemplate agg: suffixToAggTemplateMap.values()) {
            modelSet.put(agg.getSelect().toAQLString(), agg.getAllRowColModels());
        }
        return modelSet;
    }

    public boolean allowMissing() {
        return props.getBoolean("allow_missing", false);
    }

    public boolean allowExtra() {
        return props.getBoolean("allow_extra", false);
    }

    /**
     * Returns null when the name is unknown (negative index) or when the lookup throws.
     */
    public AbstractCompositeSelect getCompSelectByName(String name) {
        try {
            int index = selectNameIndex.lookup(name);
            if (index < 0)
                return null;
            else
                return compSelects[index];
        } catch (Exception exn) {
            return null;
        }
    }

    /**
     * Starts from a fresh map, so entries from an earlier schema never survive. For each template
     * and each of its base aggregates, the first suffix seen creates an AggregateTemplate. A later
     * template with the same suffix only adds its patterns. Example: if T1 and T2 both have a base
     * with suffix "x", the map holds T1's AggregateTemplate with T2's patterns added.
     */
    private void generateBaseMap() {
        this.suffixToAggTemplateMap = new HashMap<String, AggregateTemplate>();
        this.compSelects = new AbstractCompositeSelect[qt.length];
        this.compSelectNames = new String[qt.length];
        for (int i = 0; i < qt.length; i++) {

            this.compSelects[i] = qt[i].getSelect();
            this.compSelectNames[i] = this.compSelects[i].toString();
            Aggregate[] selBase = this.compSelects[i].base();

            for (int j = 0; j < selBase.length; j++) {
                Aggregate sb = selBase[j];
                String cfSuffix = sb.cfSuffix();
                AggregateTemplate baseAt = this.suffixToAggTemplateMap.get(cfSuffix);
                AggregateTemplate thisAt = new AggregateTemplate(name, types, qt[i].patterns(), sb);

                if (baseAt != null) {
                    logger.debug("   base select '{}' with code '{}' exists -- update query patterns with {}", new Object[] { sb, cfSuffix,
                            JsonHelper.jsonOneLine(thisAt) });
                    baseAt.addAll(thisAt.patterns);
                } else {
                    logger.debug("   add new base select '{}' with code '{}'", new Object[] { sb, cfSuffix });
                    this.suffixToAggTemplateMap.put(cfSuffix, thisAt);
                }
            }
        }
    }

    /**
     * Make each query template able to use the primary key; templates for which
     * that is not possible are dropped.
     */
    private QueryTemplate[] ensureId(QueryTemplate[] qt) {
        if (qt == null)
            return null;
        // The constructor calls ensureId only when boolExprRequired holds, which needs
        // primaryKeyIndex >= 0, so this early return is not reached from there.
        if (primaryKeyIndex < 0)
            return qt;
        List<QueryTemplate> newQtList = new ArrayList<QueryTemplate>();
        for (int i = 0; i < qt.length; i++) {
            // ensurePossible returns null for a template that cannot use the key. That template is
            // dropped, and the result can be shorter than the input.
            QueryTemplate newQt = qt[i].ensurePossible(primaryKeyIndex);
            if (newQt != null)
                newQtList.add(newQt);
        }
        return newQtList.toArray(new QueryTemplate[newQtList.size()]);
    }

    /** Server settings for counter store (backing) DB */
    public AProperties counterStoreProps() {
        return dbDef.counterStoreProps.copy();
    }

    public boolean isScan() {
        return dbDef.counterStoreType == JbirdFactory.StorageType.SCAN;
    }

    /**
     * Starts from the DB's event store settings, then applies any table properties with the
     * event_store_ prefix through setProps. The log line shows which case applied.
     */
    public AProperties eventStoreProps() {
        AProperties props = dbDef.eventStoreProps.copy();
        AProperties esProps = this.props.extractByPrefix("event_store_");
        if (esProps == null || esProps.isEmpty()) {
            logger.info("Get event store properties {}", props);
        } else {
            props.setProps(esProps);
            logger.info("Override event store properties with {} to get {}", esProps, props);
        }
        return props;
    }

    /** Backing DB type for counters */
    public JbirdFactory.StorageType getCounterStorageType() {
        return dbDef.counterStoreType;
    }

    public int getPrimaryKeyIndex() {
        return primaryKeyIndex;
    }

    public String getPrimaryKeyName() {
        // Null when there is no key. The upper bound check also guards an index beyond the
        // dimension names.
        if (primaryKeyIndex < 0 || primaryKeyIndex >= types.dimNames.length)
            return null;
        else
            return types.dimNames[primaryKeyIndex];
    }

    public List<Integer> bagDimIndices() {
        return types.bagDimIndices();
    }

    /**
     * An idempotentKey property implies idempotent=true and becomes primary_key. Without a
     * primary_key, a column named "_id" is used; the loop has no break, so the last match wins.
     * Example: {idempotentKey: "uid"} gives isIdempotent true and primaryKeyIndex = the position
     * of uid. Asking for idempotent without any key throws.
     */
    private void processPrimaryKeyIdempotent() {
        if (props.containsKey("idempotentKey")) {
            props.setBoolean("idempotent", true);
            props.setProperty("primary_key", props.getProperty("idempotentKey"));
        }
        String primaryKeyName = props.getProperty("primary_key");
        if (primaryKeyName == null) {
            for (int i = 0; i < types.length; i++)
                if (types.dimNames[i].equals("_id"))
                    primaryKeyName = types.dimNames[i];
        }
        if (primaryKeyName == null) {
            if (props.getBoolean("idempotent", false))
                throw new IllegalArgumentException("An idempotent table must have a primary key; none found");
        } else {
            isIdempotent = props.getBoolean("idempotent", false);
            primaryKeyIndex = types.indexOf(primaryKeyName);
        }
    }

    public boolean isIdempotent() {
        return isIdempotent;
    }

    public boolean isDrilldown() {
        return props.getBoolean("drill", false);
    }

    public boolean isStoringEvents() {
        return props.getBoolean("store", false);
    }

    /**
     * Rejects null, empty, names over 48 characters and any name containing white space: "my
     * table" fails.
     */
    public static void validateTableName(String name) {
        if (name == null || name.equals("")) {
            throw new IllegalArgumentException("Table may not have a null name");
        }
        if (name.length() > MAX_TABLE_NAME_LENGTH) {
            throw new IllegalArgumentException("Table name '" + name + "' is too long: " + name.length() + " > " + MAX_TABLE_NAME_LENGTH
                    + " max.");
        }
        if (ParseUtils.indexOfWhite(name) >= 0) {
            throw new IllegalArgumentException("Table name may not contain white space '" + name + "'");
        }
    }

    /**
     * Produces the same text as compSelectNames, but for any array of templates.
     */
    public static String[] extractSelectDescriptions(QueryTemplate[] qt) {
        String[] s = new String[qt.length];
        for (int i = 0; i < s.length; i++)
            s[i] = qt[i].getSelect().toString();
        return s;
    }

    /** Make a shallow copy */
    public TableDef copy() {
        // Keeps the same version and does not fill a missing product version. The props object is
        // passed as is.
        return new TableDef(name, version, dbDef, types, qt, props, false);
    }

    /** Rename this table def */
    public TableDef rename(String newName) {
        // Resets the version to 0 and shares this definition's props object.
        return new TableDef(newName, 0, dbDef, types, qt, props, false);
    }

    public AProperties props() {
        return props;
    }

    /**
     * This JSON form drives equals and hashCode. parseJSON reads the same keys back.
     */
    @Override
    public JSONObject json() {
        JSONObject json = new JSONObject();
        json.put("name", name);

        json.put("version", version);
        json.put("storage", dbDef.name);
        json.put("data", JsonHelper.asJSONArray(types.dims));

        json.put("queries", JsonHelper.asJSONArray(qt));

        json.put("properties", props.json());
        return json;
    }

    public static TableDef parseJSON(JSONObject JSON) {
        return parseJSON(JSON, false);
    }

    /**
     * A missing version means 0, and missing data or queries mean empty arrays. Wrong container
     * types throw. Each query element is cast to JSONObject. The idempotent flag used to parse the
     * templates comes from the static isIdempotent, which looks only at idempotentKey. A
     * RecognitionException is rethrown as IllegalArgumentException without the cause.
     */
    public static TableDef parseJSON(JSONObject JSON, boolean fillProdVerIfAbsent) {
        if (logger.isDebugEnabled()) {
            logger.debug("Building table from JSON:\n{}", JsonHelper.json(JSON, 0));
        }
        String name = (String)JSON.get("name");

        if (logger.isDebugEnabled()) {
            logger.debug("Build table '{}' from JSON", name);
        }

        validateTableName(name);
        logger.debug("  name: '{}'", name);

        int version;
        Object v = JSON.get("version");
        if (v == null) {
            version = 0;
            logger.debug("  no version found, so using 0");
        } else {
            version = ParseUtils.parseInt(v);
            logger.debug("  version: {}", version);
        }
        Object so = JSON.get("storage");
        // An absent storage field passes null to Config.getDB.
        String storageString = (so == null ? null : so.toString());
        logger.debug("  dbName: {}", storageString);
        DBDef dbDef = Config.getInstance().getDB(storageString);

        Object t = JSON.get("data");
        if (t == null) {
            t = new JSONArray();
        }
        if (!(t instanceof JSONArray)) {
            throw new IllegalArgumentException("Incorrect type for field 'data', was expecting JSONArray, got : " + t.getClass().getSimpleName());
        }
        JSONArray dimArray = (JSONArray)t;
        Dimension[] dims = DimensionFactory.arrayFromJSON(dimArray);
        DataDef types = new DataDef(dims);

        AProperties props;
        Object p = JSON.get("properties");
        if (p != null) {
            if (!(p instanceof JSONObject)) {
                throw new ParseException("Was expecting a JSON object of properties, but instead found '" + p + "'");
            }

            JSONObject JSONprops = (JSONObject)p;

            props = AProperties.fromMap(JSONprops);
        } else {
            props = new AProperties();
        }
        logger.debug("Table properties: {}", props);
        boolean isIdempotent = isIdempotent(props);

        Object o = JSON.get("queries");
        if (o == null) {
            o = new JSONArray();
        }
        if (!(o instanceof JSONArray)) {
            throw new IllegalArgumentException("Was expecting a JSON array of query templates, but instead found '" + o + "'");
        }

        Collection<JSONObject> c = new ArrayList<JSONObject>();
        for (Object ooo : (JSONArray)o) {
            c.add((JSONObject)ooo);
        }

        QueryTemplate[] qt;
        try {
            qt = QueryTemplate.queryTemplatesFromJSON(name, types, c, isIdempotent);
        } catch (RecognitionException e) {
            throw new IllegalArgumentException("Could not parse query templates " + c);
        }
        TableDef td = new TableDef(name, version, dbDef, types, qt, props, fillProdVerIfAbsent);
        TableMetrics tm = td.metrics();
        if (tm != null)
            tm.registerMBean();
        return td;
    }

    public DataDef types() {
        return this.types;
    }

    public Dimension<?,?>[] dims() {
        return types.dims;
    }

    public QueryTemplate[] queryTemplates() {
        // Returns a clone so callers cannot reorder the internal array.
        return qt.clone();
    }

    public AggregateTemplate aggTemplateBySuffix(String cfSuffix) {
        return suffixToAggTemplateMap.get(cfSuffix);
    }

    /**
     * Upper-cases only the text before the first '(': "sum(x)" becomes "SUM(x)", and "count"
     * becomes "COUNT". It returns the first template whose select names contain the result and
     * throws for an unknown name, showing the normalised name in the message.
     */
    public QueryTemplate queryTemplateByName(String selectName) {
        // Upper-case the keyword before the opening parenthesis
        String name = selectName;
        int j = name.indexOf('(');
        if (j < 0)
            j = name.length();
        String keyword = name.substring(0, j);
        name = keyword.toUpperCase() + name.substring(j);
        for (int i = 0; i < qt.length; i++) {
            AbstractCompositeSelect sel = qt[i].getSelect();
            Set<String> names = SelectFactory.getNames(sel);
            if (names.contains(name))
                return qt[i];
        }
        throw new IllegalArgumentException("Unknown query template '" + name + "'");
    }

    @Override
    public String toString() {
        return this.toAQLString();
    }

    @Override
    public String toAQLString() {
        StringBuilder builder = new StringBuilder();
        builder.append(toAQLStringNoCubes());
        builder.append(";\n");
        for (QueryTemplate cubeSet : qt) {
            cubeSet.toAQLString(builder, name);
        }
        return builder.toString();
    }

    /**
     * Bookkeeping keys left out of the printed PROPERTIES. Idempotency is printed as the
     * IDEMPOTENT keyword, and the key index is passed to the column printer instead.
     */
    private static Set<String> hiddenProps = new HashSet<String>();
    static {
        hiddenProps.add("idempotentKey");
        hiddenProps.add("primary_key");
        hiddenProps.add("idempotent");
        hiddenProps.add("internal_postprocess");
    }

    public String toAQLStringNoCubes() {
        StringBuilder builder = new StringBuilder();
        builder.append("CREATE ");
        if (isIdempotent)
            builder.append("IDEMPOTENT ");
        builder.append("TABLE ").append(AQL.asIdentifierString(name)).append("\n");
        // The primary key index goes to the column printer, so the key can be marked there rather
        // than as a property.
        types.toAQLString(builder, primaryKeyIndex);
        builder.append("STORAGE ").append(AQL.asIdentifierString(dbDef.name)).append("\n");
        if (props != null && !(props.isEmpty()))
            props.toAQLString(builder, hiddenProps);
        return builder.toString();
    }

    public static TableDef makeTable(String tableName, String dbName, String[] aqlSpecs, Collection<CubeDefinition> cubes, AProperties props) {
        Dimension<?, ?>[] dims = DimensionFactory.arrayFromAQL(aqlSpecs);
        DataDef types = new DataDef(dims);
        return makeTable(tableName, dbName, types, cubes, props);
    }

    public static TableDef makeTable(String tableName, JbirdFactory.StorageType storageType, String[] aqlSpecs, Collection<CubeDefinition> cubes,
            AProperties props) {
        Dimension<?, ?>[] dims = DimensionFactory.arrayFromAQL(aqlSpecs);
        DataDef types = new DataDef(dims);
        return makeTable(tableName, storageType, types, cubes, props);
    }

    public static TableDef makeTable(String tableName, String dbName, DataDef types, Collection<CubeDefinition> cubes, AProperties props) {
        DBDef dbDef = Config.getInstance().getDB(dbName);
        return makeTable(tableName, dbDef, types, cubes, props);
    }

    /**
     * Falls back to DBDef.createForStorage when Config has no DB named after the storage type.
     */
    public static TableDef makeTable(String tableName, JbirdFactory.StorageType storageType, DataDef types, Collection<CubeDefinition> cubes,
            AProperties props) {
        DBDef dbDef = Config.getInstance().getDB(storageType.name());
        if (dbDef == null) {
            dbDef = DBDef.createForStorage(storageType.name(), storageType);
        }
        return makeTable(tableName, dbDef, types, cubes, props);
    }

    /**
     * The name is validated first. An empty definition at version -1 is created and its metrics
     * are registered. addViews then returns the real definition, with the cubes, at version 0.
     */
    public static TableDef makeTable(String tableName, DBDef dbDef, DataDef types, Collection<CubeDefinition> cubes, AProperties props) {
        // The assert runs only with assertions enabled. validateTableName rejects null in any
        // case.
        assert (tableName != null);
        validateTableName(tableName);
        QueryTemplate[] qt = new QueryTemplate[0];
        TableDef tableDef = new TableDef(tableName, -1, dbDef, types, qt, props);
        TableMetrics tm = tableDef.metrics();
        if (tm != null)
            tm.registerMBean();
        return tableDef.addViews(cubes);
    }

    /**
     * Looks only at idempotentKey. The instance isIdempotent also honours a plain idempotent=true
     * with a primary key.
     */
    public static boolean isIdempotent(AProperties props) {
        if (props == null)
            return false;
        String idempotentKey = props.getProperty("idempotentKey");
        return idempotentKey != null;
    }

    /**
     * Templates that no longer fit the reduced schema are dropped by revalidate. Aggregate
     * templates missing from the new definition get their JMX stats cleared.
     */
    public TableDef dropDimension(String dimName) {
        DataDef newTypes = types.alterDropDimension(dimName);
        QueryTemplate[] newQt = revalidate(qt, newTypes, isIdempotent);

        TableDef tableDef = new TableDef(name, version + 1, dbDef, newTypes, newQt, props, false);

        removeOldAggregateTemplates(tableDef);

        return tableDef;
    }

    private void removeOldAggregateTemplates(TableDef tableDef) {
        // Both sets are TreeSets, so membership and removeAll go by AggregateTemplate ordering.
        // What remains in oldAts exists only in this definition.
        Set<AggregateTemplate> oldAts = new TreeSet<AggregateTemplate>(this.suffixToAggTemplateMap.values());
        Set<AggregateTemplate> newAts = new TreeSet<AggregateTemplate>(tableDef.suffixToAggTemplateMap.values());

        oldAts.removeAll(newAts);
        for (AggregateTemplate aggTemplate : oldAts) {
            aggTemplate.clearAllJmxStats();
        }
    }

    /**
     * A null insertPos appends at the end (types.length). Nothing is removed, so no stats are
     * cleared here.
     */
    public TableDef addDimension(Dimension<?, ?> newDim, Integer insertPos) {
        assert (newDim != null);

        int insertPosition = (insertPos == null ? types.length : insertPos);

        DataDef newTypes = types.alterAddDimension(newDim, insertPosition);
        QueryTemplate[] newQt = revalidate(qt, newTypes, isIdempotent);

        TableDef tableDef = new TableDef(name, version + 1, dbDef, newTypes, newQt, props, false);

        return tableDef;
    }

    public TableDef renameDimension(String oldDimName, String newDimName) {

        DataDef newTypes = types.alterRenameDimension(oldDimName, newDimName);
        QueryTemplate[] newQt = revalidate(qt, newTypes, isIdempotent);

        TableDef tableDef = new TableDef(name, version + 1, dbDef, newTypes, newQt, props, false);

        removeOldAggregateTemplates(tableDef);

        return tableDef;
    }

    /**
     * Keeps the template order and drops each template whose revalidate returns null.
     */
    private static QueryTemplate[] revalidate(QueryTemplate[] qt, DataDef newTypes, boolean isIdempotent) {
        List<QueryTemplate> newQtList = new ArrayList<QueryTemplate>();
        for (int i = 0; i < qt.length; i++) {
            QueryTemplate newQt = qt[i].revalidate(newTypes, isIdempotent);
            if (newQt != null)
                newQtList.add(newQt);
        }
        return newQtList.toArray(new QueryTemplate[newQtList.size()]);
    }

    /**
     * Null values remove a key. idempotentKey may never be set or removed, and the check comes
     * before the null test. Example: {"allow_extra": true, "drill": null} sets allow_extra, while
     * the constructor adds drill=true back. Throwing midway leaves this definition as it was and
     * returns nothing.
     */
    public TableDef setProperties(Map<String, Object> properties) {
        AProperties newProps = props.copy();
        for (Map.Entry<String, Object> entry: properties.entrySet()) {
            String key = entry.getKey();
            String value = Utils.toString(entry.getValue());
            if (key.equals("idempotentKey")) {
                throw new IllegalArgumentException("Property 'idempotentKey' is immutable");
            } else if (value == null) {
                newProps.remove(key);
            } else {
                newProps.setProperty(key, value);
            }
        }
        return new TableDef(name, version + 1, dbDef, types, qt, newProps, false);
    }

    public TableDef setDB(DBDef newStorage) {
        return new TableDef(name, version + 1, newStorage, types, qt, props, false);
    }

    /**
     * All three must hold: a primary key, at least one bag dimension, and
     * enable_boolean_expressions=true. The constructor calls this after the key is resolved.
     */
    public final boolean boolExprRequired() {
        return primaryKeyIndex >= 0 &&
                !types.bagDimIndices().isEmpty() &&
                props.getBoolean("enable_boolean_expressions", false);
    }

    @Deprecated
    public TableDef addQueryTemplate(String where, String group, String select) throws RecognitionException {
        Collection<CubeDefinition> cubes = CubeDefinition.makeCubes(where, group, select);
        return addViews(cubes);
    }

    public TableDef addCube(String aql) {
        CreateCubeStatement stmt = (CreateCubeStatement)AbstractAQLStatement.parse(aql);
        CubeDefinition cube = stmt.cubeDef;
        return addCube(cube);
    }

    public TableDef addCube(CubeDefinition cube) {
        return addViews(ImmutableList.of(cube));
    }

    public TableDef addViews(Collection<CubeDefinition> cubes) {
        Map<String, QueryTemplate> qtMap = QueryTemplate.mapFromTemplates(qt);
        // merge adds the cubes into qtMap, which was built from this table's templates. The new
        // definition is then made from the map's values.
        QueryTemplate.merge(qtMap, cubes, name, types, isIdempotent);
        AProperties newProps = props.copy();
        QueryTemplate[] nqt = qtMap.values().toArray(new QueryTemplate[qtMap.values().size()]);
        return new TableDef(name, version + 1, dbDef, types, nqt, newProps, false);
    }

    /**
     * The cube's select must already be in this table, because its index is used straight away.
     * The old template's stats are cleared first. A cube without groups drops the whole template.
     * Otherwise only the matching pattern is removed, and a null from removePattern means no
     * patterns remain, so the template is dropped.
     */
    public TableDef removeCube(CubeDefinition cube) {
        assert (cube != null);

        String singleSelectStr = cube.singleSelectString();
        int selIndex = selectNameIndex.lookup(singleSelectStr);

        assert (singleSelectStr != null);

        // Update any patterns after removing the cube
        QueryTemplate theQt = qt[selIndex];
        theQt.clearAllJmxStats();
        QueryTemplate theNewQt;

        if (cube.groups == null) {
            theNewQt = null;
        } else {
            QueryPattern pattern = new QueryPattern(types, cube);
            theNewQt = theQt.removePattern(pattern);
        }

        // No remaining query patterns for this select - remove query template
        QueryTemplate[] newQt;
        // Dropping a template copies every other template and skips selIndex, which gives an array
        // one shorter.
        if (theNewQt == null) {
            newQt = new QueryTemplate[qt.length - 1];
            int toIndex = 0;
            for (int fromIndex = 0; fromIndex < qt.length; fromIndex++) {
                if (fromIndex != selIndex) {
                    newQt[toIndex++] = qt[fromIndex];
                }
            }
        } else {
            // Keeping the template means the same length, with only the entry at selIndex
            // replaced.
            newQt = new QueryTemplate[qt.length];
            for (int fromIndex = 0; fromIndex < qt.length; fromIndex++) {
                if (fromIndex == selIndex) {
                    newQt[fromIndex] = theNewQt;
                } else {
                    newQt[fromIndex] = qt[fromIndex];
                }
            }
        }
        AProperties newProps = props.copy();

        TableDef tableDef = new TableDef(name, version + 1, dbDef, types, newQt, newProps, false);

        this.removeOldAggregateTemplates(tableDef);

        return tableDef;
    }

    @Override
    public boolean equals(Object other) {
        // Both this method and hashCode build full JSON on every call.
        if (other == null)
            return false;
        else if (other instanceof TableDef)
            return json().equals(((TableDef)other).json());
        else
            return false;
    }

    @Override
    public int hashCode() {
        return json().hashCode();
    }

    /** Parse a table definition from a JSON-encoded buffer */
    public static TableDef fromByteBuffer(ByteBuffer buf) {
        byte[] bytes = new byte[buf.remaining()];
        buf.get(bytes);
        String strBuf = new String(bytes);
        JSONObject json = (JSONObject)JSONValue.parse(strBuf);
        if (json == null) {
            logger.error("Could not parse as JSON: \n" + strBuf);
            throw new ParseException("Failed to parse JSON for table value");
        }
        try {
            return TableDef.parseJSON(json);
        } catch (Exception exn) {
            logger.error("Could not create table from JSON: \n" + JsonHelper.jsonOneLine(json), exn);
            throw new ParseException("Failed to create table from JSON: " + exn.getMessage(), exn);
        }
    }

    /** @return true if the given cube would use these query templates */
    public boolean matches(CubeDefinition cube) {
        // Returns true as soon as any template matches, and false when there are none.
        for (QueryTemplate template: qt)
            if (template.matches(cube))
                return true;
        return false;
    }

    /**
     * Removes the table's metrics by name and clears stats for every aggregate template in the
     * current map.
     */
    public void clearJmxStats() {
        TableMetrics.remove(name);
        for (AggregateTemplate aggTemplate : this.suffixToAggTemplateMap.values()) {
            aggTemplate.clearAllJmxStats();
        }
    }

    public TableMetrics metrics() {
        return metrics;
    }

    /**
     * Returns a map with coordinates coerced to the correct types, containing exactly the columns
     * of the table.
     *
     * If columns are missing and {@link #allowMissing} is set, missing columns are filled in with default values.
     *
     * If there are extra columns and {@link #allowExtra} is set, then extra columns are ignored, otherwise an
     * exception is thrown.
     *
     * @param coords coordinates and measurements
     * @return a new map, containing exactly the dimensions and measurements of the table's schema.
     */
    public Map<String, Object> validateAndFill(Map<String, Object> coords) {
        // The allow_missing and allow_extra flags are read from props on each call and default to
        // false.
        return types.validateAndFill(coords, allowMissing(), allowExtra());
    }
}
