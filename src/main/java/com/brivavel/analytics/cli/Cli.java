/*
 * Runs an interactive command shell that reads lines from a jline console, or from the "exec"
 * property, and joins continuation lines into one command. It first tries to parse each command as
 * one or more AQL statements run by a CliStatementVisitor. It falls back to an older
 * verb-and-nouns command table (actionMap) when parsing fails on text that does not begin with a
 * registered AQL prefix. The schema manager, data resource, backfill manager, cleaner, writer and
 * verbosity are static, so setURL and the constructor must set them before any command runs, and
 * every instance and action object shares them. The constructor keeps a fixed order: input filter,
 * writer, command table, console, connection, config option defaults, and finally setConfig over
 * the given properties. Help output is built from a static tree of AntlrAction entries, and
 * reformatTimes turns numeric time keys in JSON results into readable dates.
 */
package com.brivavel.analytics.cli;

import com.brivavel.analytics.EventReceiver;
import com.brivavel.analytics.JsonHelper;
import com.brivavel.analytics.ParseException;
import com.brivavel.analytics.aql.AQL;
import com.brivavel.analytics.aql.statement.AbstractAQLStatement;
import com.brivavel.analytics.aql.statement.ExitStatement;
import com.brivavel.analytics.aql.statement.StatementVisitor;
import com.brivavel.analytics.backfill.BackfillJobStore;
import com.brivavel.analytics.backfill.BackfillManager;
import com.brivavel.analytics.backfill.BackfillManagerImpl;
import com.brivavel.analytics.backfill.Clean;
import com.brivavel.analytics.backfill.CleanImpl;
import com.brivavel.analytics.backfill.JobStoreFactory;
import com.brivavel.analytics.backfill.RemoteBackfillManager;
import com.brivavel.analytics.bird.JbirdFactory;
import com.brivavel.analytics.config.CompatibilityOptions;
import com.brivavel.analytics.config.Config;
import com.brivavel.analytics.config.Parameters;
import com.brivavel.analytics.model.DBDef;
import com.brivavel.analytics.model.DataDef;
import com.brivavel.analytics.model.LongType;
import com.brivavel.analytics.model.RowColModelSet;
import com.brivavel.analytics.model.TableDef;
import com.brivavel.analytics.model.dim.Dimension;
import com.brivavel.analytics.model.dim.TimeDim;
import com.brivavel.analytics.preprocess.PreProcessor;
import com.brivavel.analytics.server.AnalyticsApplication;
import com.brivavel.analytics.server.DataResource;
import com.brivavel.analytics.server.HttpHelper;
import com.brivavel.analytics.server.ProxyDataResource;
import com.brivavel.analytics.server.RemoteSchemaManager;
import com.brivavel.analytics.server.ResultSetParams;
import com.brivavel.analytics.server.SchemaManager;
import com.brivavel.analytics.server.SchemaManagerImpl;
import com.brivavel.analytics.storage.PurgeResults;
import com.brivavel.util.AProperties;
import com.brivavel.util.EventParser;
import com.brivavel.util.Pair;
import com.brivavel.util.ParseUtils;
import com.brivavel.util.Utils;
import com.sun.jersey.api.client.ClientResponse;
import com.sun.jersey.api.client.UniformInterfaceException;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.URL;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

import jline.ArgumentCompletor;
import jline.Completor;
import jline.ConsoleReader;
import jline.MultiCompletor;
import jline.NullCompletor;
import jline.SimpleCompletor;

import net.minidev.json.JSONArray;
import net.minidev.json.JSONObject;
import net.minidev.json.JSONValue;

import org.antlr.runtime.RecognitionException;
import org.antlr.runtime.Token;
import org.antlr.runtime.tree.CommonTree;
import org.antlr.runtime.tree.CommonTreeAdaptor;
import org.antlr.runtime.tree.TreeAdaptor;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Output goes through the static writer, and both the old commands and the AQL visitor read the
 * static schemaManager, so a second instance redirects and reuses them.
 */
public class Cli {
    /**
     * One formatter per time granularity; getFormatForGroup picks among them and reformat applies
     * them to key cells holding epoch milliseconds, using the JVM default time zone and locale
     * because none is set here.
     */
    private final SimpleDateFormat formatSec = new SimpleDateFormat("HH:mm:ss");
    private final SimpleDateFormat formatMin = new SimpleDateFormat("dd HH:mm");
    private final SimpleDateFormat formatHour = new SimpleDateFormat("dd-MMM HH:00");
    private final SimpleDateFormat formatDay = new SimpleDateFormat("dd-MMM");
    private final SimpleDateFormat formatMonth = new SimpleDateFormat("MMM yyyy");
    private final SimpleDateFormat formatYear = new SimpleDateFormat("yyyy");
    /**
     * Every case conversion for keyword, alias, option and verbosity matching in this class goes
     * through this locale, so matching does not depend on a separate platform default.
     */
    private static final Locale locale = Parameters.locale;

    /**
     * SUCCESS keeps the read loop in run going, ERROR keeps it going only while failOnError is
     * false, and EXIT ends it and makes main exit with status 0.
     */
    public static enum Status { SUCCESS, ERROR, EXIT };

    /**
     * Expects result text shaped as [header, types, row, row, ...] and returns it unchanged if it
     * is not a JSON array, has fewer than two elements, has no key columns, or has no TIME key
     * column whose label names a known unit. Otherwise every row's key array is rebuilt with
     * formatted times. For example, a header key "time(SEC)" typed TIME with a row key of 1000 is
     * printed with the "HH:mm:ss" pattern, and the row's value array is copied across as it is.
     */
    public String reformatTimes(String times) {
    	// A null result, as for text that is not JSON, falls back to returning the original text.
    	Object obj = JSONValue.parse(times);
    	if(obj == null) {
    		return times;
    	} else if(!(obj instanceof JSONArray)) {
    		return times;
    	} else {
	        // Elements 0 and 1 are the header and types arrays; real rows begin at index 2, as the
	        // loop below assumes.
	        JSONArray a = (JSONArray) obj;
	        if(a.size() < 2) {
	        	return times;
	        }
	        
	        JSONArray header = (JSONArray) a.get(0); // [ [time(SEC), country] [sum(count)] ]
	        JSONArray keysHeader = (JSONArray) header.get(0); // [time(SEC), country]
	        
	        JSONArray types = (JSONArray) a.get(1); // [ [TIME, STRING] [COUNTER] ]
	        JSONArray keysTypes = (JSONArray) types.get(0); // [TIME, STRING]
	                
	        // The number of key columns comes from the header, and both the format array and
	        // reformat's loop are sized by it.
	        int keyDims = keysHeader.size(); // Num keys
	        // A null entry means "leave this column as it is"; only TIME columns with a recognised
	        // unit get a formatter.
	        DateFormat[] format = new DateFormat[keyDims]; // Formats for keys
	        if(keyDims == 0)
	        	return times;
	                    
	        // Stays false when no column gets a formatter, in which case the original text is
	        // returned rather than a re-serialised copy.
	        boolean atLeastOne = false; // Does reformatting need to occur?
	
	        for(int index = 0; index < keyDims; index++) {
	            // The declared type, not the label, decides which columns are time columns; the
	            // label only selects the unit.
	            if(keysTypes.get(index).equals("TIME")) {
	                format[index] = getFormatForGroup((String) keysHeader.get(index));
	                if(format[index] != null)
	                    atLeastOne = true;
	            } 
	        }
	                
	        if(!atLeastOne)
	        	return times;             
	        
	        // The header and types arrays are added as the same objects, not copies, ahead of the
	        // rebuilt rows.
	        JSONArray out = new JSONArray();
	
	        // Copy across header and types       
	        out.add(header);
	        out.add(types);
	        
	        // Each row is [keys, values]; only the keys pass through reformat and the values array
	        // is reused unchanged.
	        for (int index = 2; index < a.size(); index++) {           
	        	JSONArray row = (JSONArray) a.get(index);           
	            JSONArray keys = (JSONArray) row.get(0);
	            JSONArray values = (JSONArray) row.get(1);
	            
	            keys = reformat(format, keys);
	            JSONArray newRow = new JSONArray();
	        	newRow.add(keys);
	        	newRow.add(values);
	        	out.add(newRow);
	        }
	
	        // The rebuilt array is serialised again through JsonHelper, so the caller gets text
	        // back in the same shape it passed in.
	        return JsonHelper.json(out,2);
    	}
    }
    
    /**
     * Lower-cases the group label and tests units in the fixed order sec, min, hour, day, month,
     * year, returning the first that appears as a substring. "time(MIN)" yields the "dd HH:mm"
     * formatter and "time(MONTH)" yields "MMM yyyy", while labels naming WEEK or MS match none and
     * give null, so those columns stay numeric.
     */
    private DateFormat getFormatForGroup(String groupString) {
        String lowerGroupString = groupString.toLowerCase(locale);
        DateFormat format = null;
        if(lowerGroupString.contains("sec"))
            format = formatSec;
        else if(lowerGroupString.contains("min"))
            format = formatMin;
        else if(lowerGroupString.contains("hour"))
            format = formatHour;
        else if(lowerGroupString.contains("day"))
            format = formatDay;
        else if(lowerGroupString.contains("month"))
            format = formatMonth;
        else if(lowerGroupString.contains("year"))
            format = formatYear;
        return format;
    }

    /**
     * Walks the key cells up to the number of formatters. Null cells and columns without a
     * formatter pass through unchanged. Integer cells are widened to long, and any other cell is
     * read through its string form as a long, so a non-numeric string cell raises
     * NumberFormatException. The number is taken as milliseconds since the epoch, as
     * java.sql.Date's constructor expects.
     */
    private static JSONArray reformat(DateFormat[] df, JSONArray in) {
    	JSONArray out = new JSONArray();
        for(int i = 0; i < df.length; i++) {  
            Object cell = in.get(i);
            if(df[i] == null || cell == null) {
                out.add(cell);    
             } else {
            	 if(cell instanceof Integer) {
            		 out.add(df[i].format(new java.sql.Date(((Integer)cell).longValue()))); 
            	 } else {
                     out.add(df[i].format(new java.sql.Date(Long.parseLong(cell.toString()))));        
            	 }
             }
        }
        return out;
    }
    
    /**
     * Base of the old-style commands. addCommand fills aliases and sets primaryCommand to the
     * first name an action is registered under. describe and usage render describeParams and
     * describeText, a non-null replacement marks the command as deprecated, and advanced hides it
     * from help unless the advanced flag is set.
     */
    private static abstract class AbstractAction {
        /**
         * Holds every name registered for this action, so matches() and executeOld's exit check
         * accept any of them.
         */
        protected List<String> aliases = new ArrayList<String>();
        protected final String describeParams;
        protected final String describeText;
        /**
         * When set, executeOld prints a deprecation notice naming this AQL prefix and help()
         * leaves the command out of its list.
         */
        protected AntlrAction replacement = null;
        protected boolean advanced = false;
        protected String primaryCommand;

        AbstractAction(String describeParams, String describeText) {
            this.describeParams = describeParams;
            this.describeText = describeText;
        }

        /**
         * Receives the text after the verb, already stripped by executeOld, or null when there was
         * nothing after it.
         */
        public abstract void action(String text) throws IOException;

        /**
         * Writes through the static writer, so usage text lands wherever the writer points at the
         * time, including getResponse's buffer.
         */
        public void describe() {
            Utils.describeCommand(writer, "   ", primaryCommand, describeParams, describeText);
        }

        /**
         * Accepts the verb exactly or in lower case; getInput uses it to spot a bare "help" typed
         * without a terminating semicolon.
         */
        public boolean matches(String verb) {
            if(verb == null) return false;
            return aliases.contains(verb) || aliases.contains(verb.toLowerCase(locale));
        }

        /**
         * Gives text such as "show [name [version]]", which help() uses both as a sort key and as
         * the line it prints.
         */
        public final String usage() {
            return primaryCommand + " " + describeParams;
        }
    }

    /**
     * Splits the command text into a leading table name and the remaining nouns before calling
     * actionTable. For example "events show data.txt" becomes table "events" and nouns "show
     * data.txt"; a single word becomes the table with null nouns.
     */
    public static abstract class AbstractTableAction extends AbstractAction {
        /**
         * When true, a missing table prints usage and throws before actionTable is reached.
         */
        private final boolean tableMandatory;

        public AbstractTableAction(boolean tableMandatory, String describeParams, String describeText, boolean advanced) {
            this(tableMandatory, describeParams, describeText);
            this.advanced = advanced;
        }

        public AbstractTableAction(boolean tableMandatory, String describeParams, String describeText) {
            super(describeParams, describeText);
            this.tableMandatory = tableMandatory;
        }

        public AbstractTableAction(String describeParams, String describeText, boolean advanced) {
            this(describeParams, describeText);
            this.advanced = advanced;
        }

        /**
         * Without an explicit flag the table is optional and actionTable may receive null.
         */
        public AbstractTableAction(String describeParams, String describeText) {
            this(false, describeParams, describeText);
        }

        @Override
        public final void action(String text) throws IOException {
            String table = null;
            String nouns = text;
            if(nouns != null) {
                // A result of zero or below makes the whole text the table name and leaves no
                // further nouns.
                int index = ParseUtils.indexOfWhite(nouns);
                if(index <= 0) {
                    table = nouns;
                    nouns = null;
                } else {
                    table = nouns.substring(0, index);
                    // Skips the single separating character; strip below removes any further
                    // blanks or tabs.
                    nouns = nouns.substring(index + 1);
                }
                // unquote
                table = Utils.strip(table, " \t");
                // The quote removal runs after whitespace stripping so that a quoted name
                // surrounded by spaces still loses its quotes.
                table = ParseUtils.stripQuote(table);
                nouns = Utils.strip(nouns, " \t");
            }
            // Usage is printed before throwing so the user sees the expected parameters.
            if(tableMandatory && table == null) {
                describe();
                throw new IllegalArgumentException("Missing table");
            }
            actionTable(table, nouns);
        }

        public abstract void actionTable(String table, String otherNouns) throws IOException;

        /**
         * Turns a version argument into an Integer: null or "*" give null, which callers read as
         * "all versions". "3" gives 3, while "x" prints usage and raises ParseException with the
         * NumberFormatException as its cause.
         */
        protected Integer getAsInteger(String number) {
            Integer version = null;
            if((number != null) && !number.equals("*")) {
                try {
                    version = Integer.parseInt(number);
                } catch(Exception exn) {
                    describe();
                    throw new ParseException("Could not interpret '" + number + "' as an integer version number", exn);
                }
            }
            return version;
        }
    }

    /**
     * Three output levels that every print check compares against: 0 prints only results, 1 adds
     * normal messages, 2 adds tracing and stack traces.
     */
    public static enum Verbosity {
        //@formatter:off
        LOTS(2, "Lots -- including stack-traces on error"),
        NONE(0, "Nothing but query results"),
        NORMAL(1, "Normal verbosity");
        //@formatter:on

        public int level;
        public final String doc;

        /**
         * Accepts a constant name in any case or a numeric level, and null gives NORMAL. "lots"
         * gives LOTS by name and "1" gives NORMAL through the numeric scan. "5" matches neither
         * and raises IllegalArgumentException listing the names in declaration order.
         */
        public static Verbosity parse(String text) {
            String str = text;
            if(str == null) {
                return NORMAL;
            }
            str = str.toUpperCase(locale);
            Verbosity[] values = Verbosity.values();
            for(Verbosity verbosity : values) {
                String name = verbosity.toString();
                if(name.equals(str)) {
                    return verbosity;
                }
            }
            // The numeric branch runs only after no name matched, and a NumberFormatException just
            // falls through to the final error.
            try {
                int intValue = Integer.parseInt(str);
                for(Verbosity verbosity : values) {
                    int level = verbosity.level;
                    if(level == intValue) {
                        return verbosity;
                    }
                }
            } catch(NumberFormatException exn) {
                // fall through
            }
            throw new IllegalArgumentException("Unknown verbosity level '" + str + "', options are: "
                + Arrays.toString(values));
        }

        Verbosity(int level, String doc) {
            this.level = level;
            this.doc = doc;
        }
    }

    /**
     * Builds a plain CommonTree around each token handed to it by an ANTLR tree construction.
     */
    static final TreeAdaptor adaptor = new CommonTreeAdaptor() {

        @Override
        public Object create(Token payload) {
            return new CommonTree(payload);
        }
    };

    /**
     * Set by setURL to a local DataResource or a ProxyDataResource, depending on the url property.
     */
    private static DataResource dataResource;

    public static DataResource getDataResource() {
        return dataResource;
    }

    private static Logger logger = LoggerFactory.getLogger(Cli.class);

    public static final String PRODUCT_NAME = "Summer";

    /**
     * Every old command and the AQL visitor read this, so setURL must run before the first
     * command; it is shut down when run ends.
     */
    private static SchemaManager schemaManager;

    public static SchemaManager getSchemaManager() {
        return schemaManager;
    }

    /**
     * Built by setURL, either in-process or remote, and shut down at the end of run.
     */
    private static BackfillManager backfillManager = null;

    /**
     * Only a local connection sets this, so COMPACT and PURGE test it for null and refuse to run
     * over a remote connection.
     */
    private static Clean cleaner = null;

    public static BackfillManager getBackfillManager() {
        return backfillManager;
    }

    protected static String tab = "        ";

    /**
     * Set from the "advanced" startup property; when true, help() also lists commands flagged as
     * advanced.
     */
    protected static boolean advanced = false;

    /**
     * Builds properties from the command-line arguments, tunes logging and the startup verbosity,
     * removes the keys that are not config options, then runs the shell. The removals matter
     * because setConfig throws on any key it does not know, which would abort startup.
     */
    public static void main(String[] args) {
        AProperties props = new AProperties(args);
        // Save tonnes of debugging output by default in the CLI
        if(!props.containsKey("debug")) {
            // Without a debug setting, logging defaults to ERROR so the console is not flooded.
            props.setProperty("debug", "ERROR");
        }
        props.setDebug("com.brivavel");
        props.setDebug("com.brivavel.analytics");
        props.setDebug("com");
        props.setDebug("me");
        props.setDebug("Hector.me");
        props.setDebug("org");
        props.setDebug(null);
        // DEBUG or TRACE also raises verbosity: the integer 2 is later read by Verbosity.parse's
        // numeric branch and becomes LOTS.
        String debug = props.getProperty("debug").toUpperCase(locale);
        if("DEBUG".equals(debug) || "TRACE".equals(debug))
            props.setInt("verbosity", 2);
        // Removed so the constructor's setConfig does not reject "debug" as an unknown option.
        props.remove("debug");

        // "advanced" is consumed here and removed for the same reason as "debug".
        if(props.containsKey("advanced")) {
            if(props.getBoolean("advanced")) {
                advanced = true;
            }
            props.remove("advanced");
        }
        try {
            Cli cli = new Cli(props);
            Status status = cli.run();
            // At verbosity NONE nothing is printed and main simply returns; that is why run shuts
            // down the backfill manager, so its threads do not keep the JVM alive.
            if(verbosity.level > 0) {
                if(status == Status.EXIT) {
                    writer.println("goodbye");
                    writer.flush();
                    System.exit(0);
                } else {
                    writer.println("Failing on error");
                    writer.flush();
                    // Exit code 1 is reached when the loop stopped on an error, as happens when
                    // failOnError is true.
                    System.exit(1);
                }
            }
        } catch(Exception exn) {
            // Any failure during construction, such as a bad connection or an unknown config key,
            // is logged and reported as a startup failure with exit code 1.
            String msg = decorateWithError(exn);
            logger.error(msg, exn);
            System.out.println("failed to start: " + exn.getMessage());
            System.exit(1);
        }
    }

    public static String decorateWithError(Exception e) {
        return decorateWithError(e.getMessage());
    }

    /**
     * Prefixes a message for display: "Server error: disk full" becomes "SERVER ERROR: disk full"
     * (14 is the length of "Server error: "), any other text gets "ERROR: ", and null gives
     * "ERROR: null".
     */
    public static String decorateWithError(String msg) {
        if(msg == null) {
            return "ERROR: null";
        }
        String errMsg = msg;
        if(msg.startsWith("Server error: ")) {
            errMsg = "SERVER ERROR: " + msg.substring(14);
        } else {
            errMsg = "ERROR: " + msg;
        }
        return errMsg;
    }

    /**
     * An unchecked wrapper that lets setURL, setConsole and some actions pass IOExceptions up
     * through paths that do not declare them.
     */
    public static class CLIException extends RuntimeException {
        private static final long serialVersionUID = 1L;

        public CLIException(Exception e) {
            super(e);
        }
    }

    /**
     * Connects to storage based on the url property. "local" runs everything in-process: the
     * SchemaManagerImpl singleton, a DataResource, a backfill job store built from the schema
     * storage config, a BackfillManagerImpl and a CleanImpl. Any other value is treated as a
     * server address and uses remote proxies, leaving the cleaner null. Verbosity is parsed
     * straight from the properties because setConfig has not run yet.
     */
    public static void setURL(AProperties props) {
        int verbosityLevel = Verbosity.parse(props.getProperty("verbosity")).level;
        String url = props.getProperty("url", AnalyticsApplication.DEFAULT_URL);
        try {
            if("local".equals(url)) {
                if(verbosityLevel > 0)
                    System.out.println("Connect locally");
                // MEM counters outlive the bird, as on the server (ServiceManager.init)
                JbirdFactory.reUseMemStorage = true;
                schemaManager = SchemaManagerImpl.getInstance();
                // Local queries go directly to the in-process schema manager through this
                // resource.
                dataResource = new DataResource(schemaManager);

                AProperties schemaStorageProperties = AProperties.fromMap(Config.getInstance().schemaStorage);

                BackfillJobStore backfillJobStore = JobStoreFactory.make(schemaStorageProperties);

                // The local backfill manager works over the same schema manager as the shell, with
                // jobs recorded in the store built just above.
                backfillManager = new BackfillManagerImpl(backfillJobStore, 2, schemaManager);
                // The cleaner receives the current writer, which is why the constructor assigns
                // the writer before calling setURL.
                cleaner = new CleanImpl(schemaManager, writer);

            } else {
                if(verbosityLevel > 0)
                    System.out.println("Connect remotely to '" + url + "'");
                // The remote manager is built from the same properties, and its url field feeds
                // the remote backfill manager below.
                schemaManager = new RemoteSchemaManager(props);
                dataResource = new ProxyDataResource((RemoteSchemaManager) schemaManager);
                // Sets up the shared HTTP client from the properties so later remote calls can use
                // it.
                HttpHelper.setHelperClientFromProps(props);

                // A malformed server url raises MalformedURLException, which is an IOException and
                // so is rethrown as CLIException.
                backfillManager = new RemoteBackfillManager(new URL(((RemoteSchemaManager) schemaManager).url));
            }
        } catch(IOException e) {
            throw new CLIException(e);
        }
    }

    /**
     * Maps every alias to its action in sorted order; executeOld looks verbs up here after
     * lower-casing them.
     */
    protected Map<String, AbstractAction> actionMap = new TreeMap<String, AbstractAction>();

    /**
     * Requires a table and a local connection; extra words after the table name are rejected
     * before anything is purged.
     */
    private final AbstractAction COMPACT = new AbstractTableAction(true, "<table>", "Scan through the underlying storage, removing counters that are no longer needed to support the queries in the most up-to-date version of the given table.", true) {
        @Override
        public void actionTable(String tableName, String superfluous) throws IOException {
            // Trailing words are refused rather than ignored, so a mistyped command does no work.
            if(superfluous != null)
                throw new IllegalArgumentException("Superfluous parameters '" + superfluous + "'");
            if(verbosity.level > 1)
                writer.println("purge unnecessary counters from table '" + tableName + "'");
            if(cleaner == null)
                throw new IllegalArgumentException("COMPACT is not available unless connecting directly using 'url=local'");
            PurgeResults results = cleaner.purge(tableName);
            if(verbosity.level > 0)
                writer.println("purged unnecessary rows from table '" + tableName + "' -- " + results);
        }
    };

    /**
     * One permitted value of a config option with its description; toString pads the value to 8
     * characters so help output lines up.
     */
    static class ConfigValue {
        private final String value;
        private final String doc;

        ConfigValue(String value, String doc) {
            this.value = value;
            this.doc = doc;
        }

        public String toString() {
            return StringUtils.rightPad(value, 8) + " " + doc;
        }
    }

    /**
     * A config key with its description and its permitted values, stored upper-cased. validate
     * trims and upper-cases the input first, so " json " and "JSON" are both accepted for _format.
     */
    class ConfigOption {
        private final String key;
        private final String doc;
        private final Map<String, ConfigValue> valueMap = new HashMap<String, ConfigValue>();

        private ConfigOption(String key, String doc, List<ConfigValue> validValues) {
            this.key = key;
            this.doc = doc;
            for(ConfigValue configValue : validValues) {
                valueMap.put(configValue.value.toUpperCase(locale), configValue);
            }
        }

        /**
         * Called by setConfig for every key before the value is stored, so an invalid value leaves
         * the option unchanged and ends the setting with an error.
         */
        private void validate(String value) {
            if(!isValidValue(value)) {
                throw new IllegalArgumentException("Invalid value '" + value + "' for configuration option '" + key
                    + "' -- choices are " + valueMap.keySet());
            }
        }

        private boolean isValidValue(String value) {
            String val = value.trim();
            val = val.toUpperCase(locale);
            return valueMap.containsKey(val);
        }

        /**
         * Lists the key padded to 12 characters, then each permitted value; they come from a
         * HashMap, so their order is not fixed.
         */
        public String toString() {
            StringBuilder sb = new StringBuilder();
            sb.append(StringUtils.rightPad(key, 12)).append(" ").append(doc).append("\n");
            for(ConfigValue configValue : valueMap.values()) {
                sb.append("  - ").append(configValue.toString()).append("\n");
            }
            return sb.toString();
        }
    }

    /**
     * Known option keys mapped to their definitions; setConfig rejects any key missing from this
     * map.
     */
    private final Map<String, ConfigOption> configOptions = new HashMap<String, ConfigOption>();
    /**
     * Current option values: shown by "config" with no argument, read by getResultSetParams, and
     * written by setConfig.
     */
    public final AProperties config = new AProperties();

    /**
     * Registers an option and stores its default upper-cased, so "_format" starts as "JSON" and
     * "failOnError" as "TRUE" or "FALSE"; the constructor later runs setConfig over these defaults
     * to set the matching fields.
     */
    private final void addConfigOption(String key, String doc, String defaultValue, List<ConfigValue> validValues) {
        String value = defaultValue.toUpperCase(locale);
        ConfigOption option = new ConfigOption(key, doc, validValues);
        configOptions.put(option.key, option);
        config.setProperty(option.key, value);
    }

    /**
     * With no argument, prints each current option padded to 13 characters. Otherwise it splits
     * the text on quoted words, and two plain words are joined with '=' so "set verbosity lots"
     * equals "set verbosity=lots". The resulting properties go to setConfig with startup false, so
     * changes are reported from verbosity 1 upwards.
     */
    private final AbstractAction CONFIG = new AbstractAction("<option>=<value>", "Set configuration options.") {
        @Override
        public void action(String kv) {
            if(kv == null) {
                if(verbosity.level > 1)
                    writer.println("Show " + config.size() + " configuration options");
                for(Map.Entry<String, String> entry : config.asMap().entrySet()) {
                    writer.println(StringUtils.rightPad(entry.getKey(), 13) + " : " + entry.getValue());
                }
            } else {
                String[] args = ParseUtils.splitQuoted(kv);
                logger.debug("Got args " + JsonHelper.jsonOneLine(args));
                // The join applies only when neither word already contains '='; anything else is
                // passed to AProperties as written.
                if((args.length == 2) && !args[0].contains("=") && !args[1].contains("=")) {
                    args = new String[] { args[0] + "=" + args[1] };
                }
                AProperties props = new AProperties(args);
                if(verbosity.level > 1) {
                    for(Map.Entry<Object, Object> e : props.entrySet()) {
                        writer.println("set '" + e.getKey() + "' to '" + e.getValue() + "'");
                    }
                }
                setConfig(props, false);
            }
        }
    };

    /**
     * The jline reader for commands; setConsole rebuilds it when verbosity changes, and LOAD
     * replaces it while events are read from stdin.
     */
    protected ConsoleReader console;

    /**
     * Lists database names from the Config singleton and rejects any argument.
     */
    private static final AbstractAction DB_LIST = new AbstractAction("", "List all databases") {
        @Override
        public void action(String superfluous) throws IOException {
            if(superfluous != null)
                throw new IllegalArgumentException("Superfluous parameter '" + superfluous + "'");
            Config config = Config.getInstance();
            Collection<String> dbNames = config.dbNames();
            writer.println("" + dbNames.size() + " databases:");
            for(String db : dbNames) {
                writer.println("   " + db);
            }
        }
    };

    /**
     * A name with no definition prints a message instead of throwing, so the command still ends as
     * a success.
     */
    private final AbstractAction DB_SHOW = new AbstractAction("<db>", "Show the definition of a database") {
        @Override
        public void action(String db) throws IOException {
            if(db == null)
                throw new IllegalArgumentException("Required parameter 'db' missing");
            Config config = Config.getInstance();
            DBDef def = config.getDB(db);
            if(def == null) {
                writer.println("No such database '" + db + "'");
            } else {
                writer.println("Database " + db + ": \n" + def);
            }
        }
    };

    /**
     * Completes database names after a leading "db ". For "db an" it adds every name starting with
     * "an" and returns 3, the length of "db ", as the position where the completion begins.
     */
    private final Completor dbCompletor = new Completor() {
        @Override
        public int complete(String text, int cursor, List clist) {
            // Text without the "db " prefix adds no candidates.
            if(!text.startsWith("db ")) {
                return 0;
            }
            String buffer = text.substring("db ".length());
            Collection<String> dbs = getNames();
            if(buffer == null) {
                clist.addAll(dbs);
                return "db ".length();
            } else {
                if(dbs == null || dbs.isEmpty()) {
                    // no match
                } else {
                    for(String db : dbs) {
                        if(db == null) {
                            continue;
                        }
                        if(db.startsWith(buffer)) {
                            clist.add(db);
                        }
                    }
                }
                return "db ".length();
            }
        }

        private Collection<String> getNames() {
            Config config = Config.getInstance();
            return config.dbNames();
        }
    };

    /**
     * Does nothing when invoked: executeOld checks EXIT's aliases and returns Status.EXIT before
     * any action is looked up.
     */
    private final AbstractAction EXIT = new AbstractAction("", "exit") {
        @Override
        public void action(String superfluous) {
        }
    };

    /**
     * Set through the failOnError option; when true, run stops on the first ERROR and a
     * multi-statement line stops at the first statement that does not succeed.
     */
    protected boolean failOnError = false;

    /**
     * Shows one pre-processor by name, or all of them for no name or "*"; it is reached through
     * SHOW, which passes null as the trailing nouns.
     */
    final AbstractTableAction PREPROCESSOR_SHOW = new AbstractTableAction( //
        "[pre-processor]", //
        "With no parameters or '*', shows all pre-processors; with a name provided, shows only that pre-processor") {
        @Override
        public void actionTable(String procName, String superfluous) throws IOException {
            String processorName = procName;
            if(processorName == null) {
                processorName = "*";
            }
            if(superfluous != null)
                throw new IllegalArgumentException("Superfluous parameter '" + superfluous + "' to show_preprocessor");
            if(verbosity.level > 0) {
                if(processorName.equals("*")) {
                    writer.println("Show all pre-processors");
                } else {
                    writer.println("Show pre-processor '" + processorName + "'");
                }
                writer.println();
            }
            // "*" prints every pre-processor's AQL form; a single name must exist or the call
            // throws before any lookup.
            if(processorName.equals("*")) {
                Collection<PreProcessor> allPreProcessors = schemaManager.getPreProcessors();
                for(PreProcessor p : allPreProcessors) {
                    writer.println(p.toAQLString());
                    writer.println();
                }
            } else {
                if(!schemaManager.containsPreProcessor(processorName)) {
                    throw new IllegalArgumentException("Unknown pre-processor '" + processorName + "'");
                }
                PreProcessor processor = schemaManager.getPreProcessor(processorName);
                writer.println(processor.toAQLString());
            }
        }
    };

    /**
     * Asks the schema manager to write out the table's buffered counters; a table name is
     * mandatory and extra words are refused.
     */
    private final AbstractAction FLUSH = new AbstractTableAction(true, "<table>", "Flush any counters held in state in the named table.") {

        @Override
        public void actionTable(String tableName, String superfluous) throws IOException {
            if(superfluous != null)
                throw new IllegalArgumentException("Superfluous parameters '" + superfluous + "'");
            if(verbosity.level > 1)
                writer.println("flush table '" + tableName + "'");
            schemaManager.flush(tableName);
            if(verbosity.level > 0)
                writer.println("flushed table '" + tableName + "'");
        }
    };

    /**
     * A missing argument lists every command; otherwise help(String) resolves the text against
     * config options, AQL commands and old commands, in that order.
     */
    private final AbstractAction HELP = new AbstractAction("[command]", "Display help for a command, or a list of all commands") {

        @Override
        public void action(String text) {
            String command = Utils.strip(text);
            if(command == null) {
                Cli.this.help();
            } else {
                Cli.this.help(command);
            }
        }
    };

    /**
     * The wrapped command input; the constructor's filter updates atEOF on each single-byte read.
     */
    protected InputStream in;

    /** Set once the input has ended: without a terminal, jline then returns "" instead of null. */
    private boolean atEOF = false;

    /**
     * The argument chooses what to list by prefix: none or "*" lists both, "t" or "tab" lists
     * tables only, and "pro", "pre" or "preprocessors" lists pre-processors only. Anything
     * matching neither raises an error.
     */
    private final AbstractAction LIST_TABLES = new AbstractAction("", "List all table names") {
        @Override
        public void action(String text) throws IOException {
            String choose = text;
            if(choose == null) {
                choose = "*";
            }
            // Because startsWith is tested on the full word, any leading part of "tables" counts,
            // so "ta" selects tables.
            boolean showTables = "*".equals(choose) || "tables".startsWith(choose);
            boolean showPreProcessors = "*".equals(choose) || "pre-processors".startsWith(choose)
                || "processors".startsWith(choose) || "preprocessors".startsWith(choose);
            if(!showTables && !showPreProcessors) {
                throw new IllegalArgumentException("Unknown set of things to list '" + choose + "'");
            }
            if(showTables) {
                Collection<String> tables = schemaManager.listTables();
                if(verbosity.level < 2) {
                    // Below verbosity 2, tables whose names begin with "dashboardProperties" are
                    // taken out of the list before it is counted and printed.
                    removeDashboardProperties(tables);
                }
                if(verbosity.level > 0) {
                    boolean plural = tables.size() != 1;
                    String s = " table" + (plural ? "s" : "") + " found:";
                    writer.println((tables.size()) + s);
                }
                for(String table : tables) {
                    writer.println("  " + table);
                }
            }
            if(showPreProcessors) {
                Collection<String> processors = schemaManager.listPreProcessors();
                if(verbosity.level > 0) {
                    boolean plural = processors.size() != 1;
                    String s = " pre-processor" + (plural ? "s" : "") + " found:";
                    writer.println(processors.size() + s);
                }
                for(String processor : processors) {
                    writer.println("  " + processor);
                }
            }
        }
    };

    /**
     * Collects matching names first and removes them afterwards, because removing from a
     * collection while iterating it with for-each raises ConcurrentModificationException.
     */
    private void removeDashboardProperties(Collection<String> tables) {
        Collection<String> toRemove = new HashSet<String>();
        for(String table : tables) {
            if( table.startsWith("dashboardProperties") )
                toRemove.add(table);
        }
        tables.removeAll(toRemove);
    }

    /**
     * Lists version numbers for one table, or for all tables when the name is missing or "*"; an
     * empty result for a named table is reported as an unknown table.
     */
    private final AbstractAction LIST_VERSIONS = new AbstractTableAction( //
        "[table]", //
        "Show a list of versions of the given table, or all tables it it is ommitted or equal to '*'.") {
        @Override
        public void actionTable(String name, String versionString) throws IOException {
            String tableName = name;
            if(versionString != null) {
                describe();
                throw new IllegalArgumentException("Superfluous parameters '" + versionString + "'");
            }
            // "*" becomes null, which the schema manager's list call here treats as "every table".
            if("*".equals(tableName)) {
                tableName = null;
            }
            Map<String, Collection<Integer>> m = schemaManager.list(tableName, true);
            if(tableName == null) {
                if(m.isEmpty()) {
                    if(verbosity.level > 0)
                        writer.println("No tables found");
                } else {
                    if(verbosity.level > 0)
                        writer.println("Versions for " + m.size() + " table" + ((m.size() > 1) ? "s" : "") + ":");
                    // Pads table names to the longest one so the version lists start in the same
                    // column.
                    int maxLength = maxLength(m.keySet());
                    for(Map.Entry<String, Collection<Integer>> entry : m.entrySet()) {
                        writer.println("  " + StringUtils.rightPad(entry.getKey(), maxLength) + " : "
                            + JsonHelper.jsonOneLine(entry.getValue()));
                    }
                }
            } else {
                Collection<Integer> vlist = m.get(tableName);
                // A named table with no versions is treated as not existing.
                if(vlist == null || vlist.isEmpty()) {
                    throw new IllegalArgumentException("Unknown table '" + tableName + "'");
                }
                writer.println(JsonHelper.jsonOneLine(vlist));
            }
        }
    };

    /**
     * Reads events from a file or stdin and feeds them to a table or pre-processor receiver, with
     * only a local connection supported. actionTable builds a LoadConfig, runs load, and calls
     * tearDown in finally so the console is restored even when a line fails to parse.
     */
    private final AbstractAction LOAD = new AbstractTableAction(true, "<end-point> [show] [since=<version>] < file> [parser]",
        "Load event data from a file (\"-\" == stdin) optionally using a specified event parser"
            + " if 'since=<version>' is specified, then only the difference between the specified 'since' version "
            + "and the current will be updated, and events will"
            + "not be sent to the event store (it is assumed they are already there). "
            + "This is used to backfill after schema migration. " + "if the string 'show' precedes the filename, " + "the"
            + " file will be shown but not loaded -- good for testing event parsers." + "Events can be loaded into "
            + "a pre-processor, so long as the 'since-version' option is not used." + "" + "\n\n"
            + "The acceptable list of event parsers is \"WHITE\", \"JSON_ARRAY\", \"JSON_MAP\"") {

        // Holds one load run: the options parsed from the command text, the resolved receiver and
        // parser, and the reader and line count that tearDown needs afterwards.
        class LoadConfig {
            private String tableName;
            private String target;
            private boolean show;
            private Integer fromVersion;
            private String parserDef;
            private String filename;
            private DataDef types = null;
            private EventReceiver eventReceiver;
            private BufferedReader eventReader;
            private TableDef tableDef = null;
            private EventParser parser;
            private int lineNum = 0;

            // Parse text into configurations
            public LoadConfig(String tableName, String text) throws IOException {
                // The target text starts as the quoted name; setupEventReceiver prefixes it with
                // "table" or "pre-processor".
                this.tableName = tableName;
                this.target = "'" + tableName + "'";
                setup(text);
                setupEventReceiver();
                // The parser is built last because it needs the types that setupEventReceiver
                // resolves, which are null for a pre-processor.
                parser = ParseUtils.makeEventParser(types, parserDef);
            }

            /**
             * Options must appear in a fixed order: "show", then "since=<n>", then the filename,
             * then an optional parser name. "show since=3 events.txt JSON_MAP" sets show, version
             * 3, file "events.txt" and parser JSON_MAP, while a bare filename defaults to the
             * WHITE parser.
             */
            private void setup(String text) {
                String nouns = text;

                // The local check comes first so a remote connection fails before any other option
                // is examined.
                if(!(schemaManager instanceof SchemaManagerImpl)) {
                    throw new IllegalArgumentException("LOAD is not available unless connecting directly using 'url=local'");
                }

                show = false;
                if(nouns != null && nouns.startsWith("show ")) {
                    show = true;
                    nouns = Utils.strip(nouns.substring("show ".length()));
                }

                fromVersion = null;
                if(nouns != null && nouns.startsWith("since=")) {
                    // The version token runs to the first space or to the end of the text, and
                    // whatever follows becomes the remaining nouns or null.
                    int index = nouns.indexOf(' ');
                    if(index == -1)
                        index = nouns.length();
                    String vs = Utils.strip(nouns.substring("since=".length(), index));
                    // With nothing left after the version, nouns become null and the "No filename
                    // provided" check below fires.
                    nouns = index < nouns.length() ? Utils.strip(nouns.substring(index + 1)) : null;
                    if(vs == null)
                        throw new IllegalArgumentException("from version NULL");
                    try {
                        fromVersion = Integer.parseInt(vs);
                    } catch(NumberFormatException exn) {
                        throw new ParseException("Cannot parse from version '" + vs + "' as an integer");
                    }
                }

                if(nouns == null)
                    throw new IllegalArgumentException("No filename provided");

                // This local variable shadows the lineNum field and holds only the position of the
                // first whitespace, which splits the filename from the parser name.
                int lineNum = ParseUtils.indexOfWhite(nouns);
                parserDef = "WHITE";
                if(lineNum < 0) {
                    filename = nouns;
                } else {
                    filename = nouns.substring(0, lineNum);
                    parserDef = nouns.substring(lineNum + 1);
                }
            }

            /**
             * Looks up the receiver by name; a pre-processor gets no types and a table gets the
             * types of its latest definition. With since=, the table (and, for drill-down tables,
             * an id inside each event) is required. The receiver is then swapped for a backfill
             * receiver that fills only the models added since that version.
             */
            private void setupEventReceiver() throws IOException {
                eventReceiver = schemaManager.lookupEventReceiver(tableName);

                if(schemaManager.containsPreProcessor(tableName)) {
                    target = "pre-processor " + target;
                    types = null;
                } else {
                    target = "table " + target;
                    tableDef = schemaManager.getTable(tableName);
                    types = tableDef.types();
                }

                if(fromVersion != null) {
                    // construct a backfill receiver
                    if(tableDef == null) {
                        throw new IllegalArgumentException("Cannot do versioned load on a pre-processor");
                    }
                    if(tableDef.isDrilldown() && tableDef.getPrimaryKeyIndex() < 0) {
                        throw new IllegalArgumentException("Cannot do versioned load on a table with drill-down unless id is specified inside the events.");
                    }

                    CleanImpl cleaner = new CleanImpl(schemaManager);
                    // The cleaner returns the table definition to use together with the row-column
                    // models that exist after fromVersion; only those models are filled.
                    Pair<TableDef, RowColModelSet> tableModels = cleaner.chooseModelsSinceVersion(fromVersion, tableDef);

                    tableDef = tableModels.getKey();
                    RowColModelSet cfSuffixModelsToFill = tableModels.getValue();

                    // Replaces the ordinary receiver, so a versioned load writes only the chosen
                    // models and does not use the receiver looked up above.
                    eventReceiver = JbirdFactory.makeBackfillReceiver(tableDef, cfSuffixModelsToFill);
                }
            }

            /**
             * "-" or "stdin" reads System.in through a filter that reads one byte at a time and
             * reports nothing available, so BufferedReader does not pull in lines meant for the
             * console. Any other name must be an existing, readable file or an IOException is
             * raised.
             */
            private InputStreamReader getInputStream() throws IOException {
                InputStreamReader inputStream = null;
                boolean useStdin = "-".equals(filename) || "stdin".equals(filename);
                if(useStdin) {
                    filename = "stdin";
                    // One byte per read, so that piped commands after the events stay for the
                    // console.
                    inputStream = new InputStreamReader(new FilterInputStream(System.in) {
                        @Override
                        public int read(byte[] b, int off, int len) throws IOException {
                            // Capping each read at one byte means the buffered reader takes bytes
                            // only up to the line it returns, leaving later command lines in
                            // System.in.
                            return super.read(b, off, Math.min(len, 1));
                        }

                        @Override
                        public int available() {
                            // Reporting nothing available keeps readers from assuming more bytes
                            // can be taken without blocking.
                            return 0;
                        }
                    });
                    // The console field is replaced while stdin is in use; tearDown clears it and
                    // calls setConsole to rebuild it on the command input.
                    console = new ConsoleReader(null, writer);
                } else {
                    File file = new File(filename);
                    if(!file.exists()) {
                        throw new IOException("File '" + file + "' does not exist");
                    } else if(!file.canRead()) {
                        throw new IOException("Cannot read '" + file + "'");
                    }
                    inputStream = new FileReader(file);
                }
                return inputStream;
            }

            /*
             * Load the contents of the file, given a file name.
             */
            public int load() throws IOException {
                // With the batch size of 10000, each '#' stands for 1000 events and each ": N
                // events" line for 10000.
                int hashSize = loadBatchSize / 10;
                writer.println((show ? "Show" : "Load") + " events from '" + filename + "' into " + target + ".");
                if(!show)
                    writer.println("Each '#' represents " + hashSize + " events");
                writer.flush();

                eventReader = new BufferedReader(getInputStream());

                String line;
                // Blank lines and lines starting with '#' are skipped, and a line reading exactly
                // "EOF" ends the load early, which lets commands follow the events in the same
                // piped input.
                while((line = eventReader.readLine()) != null) {
                    line = Utils.strip(line);
                    if(line == null || line.startsWith("#"))
                        continue;
                    if(line.equals("EOF"))
                        break;
                    Object event;
                    event = parser.parse(line);
                    // The count covers every parsed line, including those the parser returns as
                    // null, and it is the number reported as loaded.
                    lineNum++;

                    // Show mode, or verbosity 2, echoes each parsed event as one line of JSON
                    // instead of printing progress marks.
                    if(show || verbosity.level > 1) {
                        writer.println("   " + JsonHelper.jsonOneLine(event));
                    } else if(verbosity.level > 0) {
                        if(lineNum % (loadBatchSize / 10) == 0) {
                            writer.print("#");
                            writer.flush();
                        }
                    }
                    // Show mode parses and prints but sends nothing; null events are counted but
                    // not sent.
                    if(event == null || show)
                        continue;
                    // Array events are positional, matching the table's dimension order; any other
                    // event is taken as a name-to-value map.
                    if(event instanceof Object[]) {
                        Object[] arrObj = (Object[]) event;
                        eventReceiver.event(arrObj);
                    } else {
                        @SuppressWarnings("unchecked")
                        Map<String, Object> mapObj = (Map<String, Object>) event;
                        eventReceiver.event(mapObj);
                    }
                    // Every 10000 events the receiver is flushed, so at most one batch is held
                    // before it is submitted.
                    if(lineNum % loadBatchSize == 0) {
                        writer.println(": " + lineNum + " events");
                        writer.flush();
                        // submit the current batch of events
                        eventReceiver.flush();
                    }
                }
                return lineNum;
            }

            /*
             * Cleans up input stream/reader and restores the console's input stream
             */
            private void tearDown(int numLoaded) throws IOException {
                // For stdin the console is rebuilt on the shell's own input; for a file the reader
                // is closed.
                if(filename.equals("stdin")) {
                    console = null;
                    setConsole();
                } else if(eventReader != null)
                    eventReader.close();
                if(!show) {
                    writer.println();
                    // Flush the counters.
                    if(verbosity.level > 1)
                        writer.println("Flushing " + tableName + "...");
                    // The final flush submits the last partial batch; it is skipped in show mode
                    // because nothing was sent.
                    eventReceiver.flush();
                    if(verbosity.level > 1)
                        writer.println("  ... done");
                }
                if(verbosity.level > 0) {
                    if(show) {
                        writer.println("\nShowed " + numLoaded + " events for " + target);
                    } else {
                        writer.println("\nLoaded " + numLoaded + " events into " + target);
                    }
                }
                writer.flush();
            }
        }

        // Events per submitted batch; the progress mark interval is a tenth of it.
        private int loadBatchSize = 10000;

        // Synchronized, so two loads through this action object do not run at once.
        @Override
        public synchronized void actionTable(String tableName, String text) throws IOException {
            LoadConfig loadConfig = new LoadConfig(tableName, text);
            try {
                // Load events into table
                loadConfig.load();
            } finally {
                // Clean up hanging references, after a bad line too, so the console comes back
                loadConfig.tearDown(loadConfig.lineNum);
            }
        }
    };

    /**
     * Prompt shown for continuation lines read by getInput's recursive calls.
     */
    protected String morePrompt = "... ";

    protected OutputStream out;

    /**
     * The sorted first name of each old command, which help() lists and uses to look up each
     * action.
     */
    protected Collection<String> primaryCommands = new TreeSet<String>();

    protected String prompt = "> ";

    /**
     * Set from the semiEnd option: true means a command ends at ';', false means a line ends the
     * command unless it ends in '\'.
     */
    protected boolean semiEnd;

    /**
     * Built fresh from the current config on each call, so "set _format csv" affects the next
     * query. Format and header choice are parsed from their stored names, and the unsplit-rows
     * setting comes from the global compatibility options.
     */
    public ResultSetParams getResultSetParams() {
        ResultSetParams resultSetParams = new ResultSetParams();
        resultSetParams.format = DataResource.QueryFormat.parse(config.getProperty("_format"));
        resultSetParams.showHeaders = DataResource.HeaderChoice.parse(config.getProperty("_headers"));
        resultSetParams.adhoc = config.getBoolean("_adhoc", false);
        resultSetParams.unSplitRows = CompatibilityOptions.unsplitRows;
        resultSetParams.niceTimes = config.getBoolean("_nice_times", false);
        return resultSetParams;
    }

    /**
     * Shows tables and pre-processors together. A name that matches both is shown as both, "*" or
     * no name shows everything, and a version argument is passed only to the table display.
     */
    private final AbstractTableAction SHOW = new AbstractTableAction( //
        "[name [version]]", //
        "With no parameters, shows the most recent version of each table and show all pre-processors;"
            + "with a table or pre-processor provided, shows the definition of that table and/or pre-processor;"
            + "with a version additionally provided, shows the specified version of the given table,"
            + "or all versions if '*' is given.") {
        @Override
        public void actionTable(String tableName, String extra) throws IOException {
            String name = tableName;
            if(name == null) {
                name = "*";
            }
            boolean found = false;
            // Backticks are removed first so a quoted AQL-style name finds the same table or
            // pre-processor.
            name = AQL.stripBackticks(name);
            if("*".equals(name) || schemaManager.containsTable(name)) {
                TABLE_SHOW.actionTable(name, extra);
                found = true;
            }
            if("*".equals(name) || schemaManager.containsPreProcessor(name)) {
                PREPROCESSOR_SHOW.actionTable(name, null);
                found = true;
            }
            // Only when neither a table nor a pre-processor matched is the name reported as
            // missing.
            if(!found) {
                throw new IllegalArgumentException("No such table or pre-processor '" + name + "'");
            }
        }
    };

    /**
     * Drops one version of a table, or every version when the version is left out; the version
     * must be an integer, so "*" raises a ParseException.
     */
    private final AbstractTableAction VERSION_DROP = new AbstractTableAction( //
        true, //
        "<table> [<version>]", //
        "Drop a version of a table, or all versions if the 'version' parameter is missing." + "  Wildcards are not accepted for name.") {
        @Override
        public void actionTable(String tableName, String versionString) throws IOException {
            if(versionString == null) {
                if(verbosity.level > 1)
                    writer.println("drop table '" + tableName + "'");
                // Passing a null version asks the schema manager to drop the whole table.
                schemaManager.dropTable(tableName, null);
                if(verbosity.level > 0)
                    writer.println("dropped table '" + tableName + "'");
            } else {
                try {
                    Integer version = Integer.parseInt(versionString);
                    if(verbosity.level > 1)
                        writer.println("drop version " + version + " of table '" + tableName + "'");
                    schemaManager.dropTable(tableName, version);
                    if(verbosity.level > 0)
                        writer.println("dropped version " + version + " of table '" + tableName + "'");
                } catch(NumberFormatException e) {
                    describe();
                    throw new ParseException("Could not interpret '" + versionString + "' as an integer version number");
                }
            }
        }
    };

    /**
     * An advanced command that prints row-column models as JSON, for every table when the
     * normalised name is "*" and otherwise for one existing table.
     */
    private final AbstractAction TABLE_MODELS = new AbstractTableAction("[table]", "Show the row-col models for one or all tables (if ommitted or equal to '*')", true) {
        @Override
        public void actionTable(String name, String superfluous) throws IOException {
            // The name is normalised through HttpHelper.wildcard before it is compared with "*".
            String tableName = HttpHelper.wildcard(name);
            if(superfluous != null)
                throw new IllegalArgumentException("Superfluous parameters '" + superfluous + "'");
            Object obj;
            if("*".equals(tableName)) {
                obj = schemaManager.allModels();
            } else if(schemaManager.containsTable(tableName)) {
                obj = schemaManager.models(tableName);
            } else {
                throw new IllegalArgumentException("Unknown table '" + tableName + "'");
            }
            if(verbosity.level > 0)
                writer.println("show models for " + tableName);
            String str = JsonHelper.json(obj);
            writer.println(str);
        }
    };

    /**
     * An advanced command that prints the valid where-group patterns as JSON; a name other than
     * "*" must be an existing table.
     */
    private final AbstractAction TABLE_PATTERNS = new AbstractTableAction("[table]", "Show the valid where-group patterns for one or all tables (if ommitted or equal to '*')", true) {
        @Override
        public void actionTable(String name, String superfluous) throws IOException {
            String tableName = HttpHelper.wildcard(name);
            if(superfluous != null)
                throw new IllegalArgumentException("Superfluous parameters '" + superfluous + "'");
            if(!"*".equals(tableName) && !schemaManager.containsTable(tableName)) {
                throw new IllegalArgumentException("Unknown table '" + tableName + "'");
            }
            if(verbosity.level > 0)
                writer.println("show patterns for " + tableName);
            JSONObject x = schemaManager.patterns(tableName);
            String y = JsonHelper.json(x,4);
            writer.println(y);
        }
    };

    /**
     * Shows table definitions in AQL form. No version shows the latest, "*" as the version shows
     * every version, and a number shows that version; the table name "*" applies the choice to
     * every table. Tables named "dashboardProperties..." are hidden below verbosity 2 when all
     * tables are shown.
     */
    private final AbstractTableAction TABLE_SHOW = new AbstractTableAction("[table [version]]",
        "With no parameters, shows the most recent version of each table; "
            + "with a table provided, shows the definition of that table; "
            + "with a version additionally provided, shows the specified version, or all versions if '*' is given.") {

        @Override
        public void actionTable(String name, String versionString) throws IOException {
            String tableName = HttpHelper.wildcard(name);
            // Only a missing version means "latest"; a "*" version is not latest and becomes a
            // null version, meaning every version.
            boolean latestVersion = (versionString == null);
            Integer version = getAsInteger(versionString);
            if(verbosity.level > 1) {
                if(tableName.equals("*")) {
                    if(latestVersion)
                        writer.println("Show the latest version of every table");
                    else
                        writer.println("Show all versions for every table");
                } else {
                    if(latestVersion) {
                        writer.println("Show the latest version of table '" + tableName + "'");
                    } else if(version == null) {
                        writer.println("Show all versions of table '" + tableName + "'");
                    } else
                        writer.println("Show version " + version + " of table '" + tableName + "'");
                }
                writer.println();
            }
            if(tableName.equals("*")) {
                if(latestVersion) {
                    Map<String, TableDef> allTables = schemaManager.getLatestTables();
                    for(TableDef tableDef : allTables.values()) {
                        if( verbosity.level < 2 && tableDef.name.startsWith("dashboardProperties"))
                            continue;
                        writer.println(tableDef.toAQLString());
                        writer.println();
                    }
                } else {
                    // A null version here selects every version of every table; a number selects
                    // that version wherever it exists.
                    Map<String, Map<Integer, TableDef>> allVersionedTables = schemaManager.getTables(tableName, version);
                    for(Map<Integer, TableDef> vMap : allVersionedTables.values()) {
                        for(TableDef tableDef : vMap.values()) {
                            if( verbosity.level < 2 && tableDef.name.startsWith("dashboardProperties"))
                                continue;
                            writer.println("version " + tableDef.version);
                            writer.println(tableDef.toAQLString());
                            writer.println();
                        }
                    }
                }
            } else {
                if(!schemaManager.containsTable(tableName)) {
                    throw new IllegalArgumentException("Unknown table '" + tableName + "'");
                } else if(latestVersion) {
                    TableDef tableDef = schemaManager.getTable(tableName);
                    writer.println(tableDef.toAQLString());
                } else {
                    Map<String, Map<Integer, TableDef>> m = schemaManager.getTables(tableName, version);
                    Map<Integer, TableDef> vMap = m.get(tableName);
                    // No entry for the table means the requested version does not exist, which is
                    // reported with a hint rather than an error.
                    if(vMap == null) {
                        writer.println("No such version.  To see available versions, 'versions " + tableName + "'");
                        return;
                    }
                    for(TableDef tableDef : vMap.values()) {
                        // The "version" label is printed only when several versions appear or all
                        // were asked for; "show t 2" with one match prints just the definition.
                        if((vMap.size() > 1) || (version == null))
                            writer.println("version " + tableDef.version);
                        writer.println(tableDef.toAQLString());
                        writer.println();
                    }
                }
            }
        }

    };

    /**
     * Prints statistics as JSON for one table, or for all when the name is null or "*"; trailing
     * words are rejected only for a named table.
     */
    private final AbstractAction TABLE_STATS = new AbstractTableAction("[table]", "Show the stats for one or all tables (if ommitted or equal to '*')") {

        @Override
        public void actionTable(String tableName, String text) throws IOException {
            String nouns = text;
            try {
                if(tableName == null || tableName.equals("*")) {
                    JSONObject jo = schemaManager.stats(null);
                    writer.println(JsonHelper.json(jo, 2));
                } else if(!schemaManager.containsTable(tableName)) {
                    throw new IllegalArgumentException("Unknown table '" + tableName + "'");
                } else {
                    if(nouns != null) {
                        describe();
                        throw new IllegalArgumentException("Superfluous parameters '" + nouns + "'");
                    }
                    JSONObject jo = schemaManager.stats(tableName);
                    writer.println(JsonHelper.json(jo, 2));
                }
            } catch(IOException e) {
                // IOExceptions from the stats calls are wrapped so they reach complain as
                // CLIException.
                throw new CLIException(e);
            }
        }
    };

    /**
     * Asks a DataExplainer for the range of the named dimension in the table and prints the
     * resulting entry.
     */
    private final AbstractAction TABLE_RANGE = new AbstractTableAction("table [rangeDim]",
        "Show the range of a dimension for a given table") {

        @Override
        public void actionTable(String tableName, String text) throws IOException {
            String nouns = text;
            try {
                Map.Entry range = new DataExplainer(schemaManager).getRange(tableName, text);
                writer.println("range = " + range);
            } catch(IOException e) {
                throw new CLIException(e);
            }
        }
    };

    /**
     * Every AntlrAction constructor appends itself here, parents before their children, in
     * static-field order. The field must be declared before the action constants, or it would
     * still be null when they are built. matchPrefix returns the first match in this order.
     */
    private static final Collection<AntlrAction> ANTLR_ACTIONS = new ArrayList<AntlrAction>();

    /**
     * The syntax line and the description shown by help for a single AQL command.
     */
    private static class CommandHelp {
        private final String command;
        private final String description;

        CommandHelp(String command, String description) {
            this.command = command;
            this.description = description;
        }
    }

    /**
     * One node of a two-level help tree. A parent from the one-argument constructor has a children
     * list and no help, while a leaf has help and a null children list. Ordering, equality and
     * hashing use only the lower-cased prefix, so the "table" children of "create" and "drop"
     * compare equal.
     */
    private static class AntlrAction implements Comparable<AntlrAction> {
        final String prefix;
        final AntlrAction parent;
        final CommandHelp help;
        final List<AntlrAction> children;

        AntlrAction(String prefix) {
            this.prefix = prefix.toLowerCase(locale);
            this.parent = null;
            // Registration in the global list happens inside the constructor, so building an
            // action is enough to make it matchable.
            ANTLR_ACTIONS.add(this);
            this.help = null;
            this.children = new ArrayList<AntlrAction>();
        };

        AntlrAction(AntlrAction parent, String prefix, String command, String description) {
            this.parent = parent;
            this.prefix = prefix.toLowerCase(locale);
            ANTLR_ACTIONS.add(this);
            this.help = new CommandHelp(command, description);
            // Leaves have no children, and help code tests this null to tell leaves from parents.
            this.children = null;
        }

        /**
         * A top-level leaf such as "select": no parent, help text attached.
         */
        AntlrAction(String prefix, String command, String description) {
            this(null, prefix, command, description);
        }

        /**
         * Adds a leaf under this parent and returns the parent, not the child, so calls can be
         * chained when declaring a command family.
         */
        AntlrAction addCommandHelp(String longerPrefix, String command, String description) {
            AntlrAction child = new AntlrAction(this, longerPrefix, command, description);
            this.children.add(child);
            return this;
        }

        /**
         * Gives the full command words: child "table" under "create" yields "create table", while
         * "backfillid" under "backfill" stays "backfillid" because it already starts with the
         * parent's prefix.
         */
        public String concatenated() {
            if((parent != null) && !prefix.startsWith(parent.prefix)) {
                return parent.prefix + " " + prefix;
            } else
                return prefix;
        }

        @Override
        public int compareTo(AntlrAction arg0) {
            return prefix.compareTo(arg0.prefix);
        }

        /**
         * Any two AntlrActions with the same prefix are equal whatever their parents, consistent
         * with compareTo and hashCode.
         */
        public boolean equals(Object other) {
            if(other == null)
                return false;
            if(!(other instanceof AntlrAction))
                return false;
            return compareTo((AntlrAction) other) == 0;
        }

        public int hashCode() {
            return prefix.hashCode();
        }

        public String toString() {
            return toString("");
        }

        /**
         * Parents list each child indented two more spaces; leaves print only their prefix.
         */
        private String toString(String indent) {
            StringBuilder builder = new StringBuilder();
            builder.append(indent).append(prefix);
            if(children != null) {
                for(AntlrAction action : children) {
                    builder.append(action.toString(indent + "  ")).append("\n");
                }
            }
            return builder.toString();
        }

    }

    /**
     * The "create" family: a parent with children for table, cube and the two pre-processor forms,
     * all reachable by help and matchPrefix.
     */
    private static final AntlrAction ANTLR_CREATE = new AntlrAction("create").addCommandHelp("table",
        "CREATE [IDEMPOTENT] TABLE <name>\n   (<dim-def1>, <dim-def2>, ...)\n   [STORAGE <database>]\n"
            + "   [PROPERTIES <option>=<value>, <option>=<value>, ...]",
        "Create a table with the given name, dimensions, database and properties.\n\n"
            + "==Dimensions==\n"
            + "Dimensions are specified via a choice of name and type.  A valid type is one of {TIME, LONG, DOUBLE, PATH, BAG, ENUM, STRING}, "
            + "optionally with bucketing parameters: \"<dim-name> <dim-type>[(<bucket>, <bucket>, ...)]\".  Buckets mean the following:\n"
            + "- TIME: buckets are chosen from {YEAR, MONTH, WEEK, DAY, HOUR, MIN, SEC, MS} "
            + "and must be descending in sequence, e.g. \"t TIME(DAY, MIN)\".  By default TIME means TIME(MONTH, DAY, HOUR, MIN, SEC).\n"
            + "- For numeric dimensions DOUBLE and LONG, buckets refer to efficient units at which to accumulate values to support ranges.  "
            + "Please refer to the documentation for more information.\n"
            + "- PATH: A single character may be provided, and will be used as a delimiting character.  E.g. PATH(.).\n"
            + "- ENUM(<term1>, <term2>, ...) is an enumeration over the named terms, at least one of which is mandatory.\n"
            + "- STRING and BAG are un-parametrized.\n\n" + "==Storage==\n"
            + "Storage must be set to a valid database name.  To list available databases, use the command "
            + "dbs" + ".").addCommandHelp("cube",
        "CREATE CUBE <expr>, ... FROM <table>\n   [WHERE <dim>, ...]\n      [GROUP BY <dim>, ...]",
        "Create a cube on a named table.  The cube is defined by one or more expressions over aggregate functions, restricted on "
            + "zero or more dimensions ('WHERE') and grouped on zero or more dimensions ('GROUP')").addCommandHelp("preprocessor js",
        "CREATE PREPROCESSOR <name> JS FROM '< file>'",
        "- Create a new pre-processor from a file containing a " + "Javascript function.  The function will receive an object as 'event' "
            + "and must call 'emit' with suitable resulting events.").addCommandHelp("preprocessor integrate",
        "CREATE PREPROCESSOR <name> INTEGRATE ON <dest> [<out-dim>=('<query>' / <in-dims>)]+",
        "- To a destination 'dest', send events defined by processing " + "an input event according to the provided 'out-dim' rules. "
            + " Each out dimension is populated using the query specified" + " in which wildcards '?' are substituted with values from"
            + " the associated list of in-dimensions 'in-dims'.  E.g. if" + " events arrive with a user_id field which is the primary key "
            + "of a table containing user data including 'name', and it " + "is required to output events with this name filled in the "
            + "'username' dimension, then use:\n\n" + "      username=('select name from usertable where id='?''/user_id)");

    /**
     * The "drop" family; its "table" child makes "drop table" an AQL prefix, while "drop_version"
     * fails the word-boundary test and stays an old command.
     */
    private static final AntlrAction ANTLR_DROP = new AntlrAction("drop").addCommandHelp("preprocessor",
        "DROP PREPROCESSOR <name>, <name>, ...", "- Drop one or more pre-processors.").addCommandHelp("table",
        "DROP TABLE <table>, <table>, ...", "- Drop the specified tables.  Does not clear events in any associated event store.")
        .addCommandHelp("cube", "DROP CUBE <expr>, ... FROM <table>\n   [WHERE <dim>, ...]\n      [GROUP BY <dim>, ...]",
            "Drop a cube on a named table.  The cube is defined as for "
                + "'create cube'.  Only exactly matching cubes will be dropped.  To drop all "
                + "'where'-'group' combinations for a single aggregate function, use 'drop cubes' instead.").addCommandHelp("cubes",
            "DROP CUBES <expr> FROM <table>", "Drop all cubes for the chosen aggregate exprssion.");

    /**
     * Top-level leaves with a multi-word prefix; "insert into" must appear whole at the start of
     * the text for matchPrefix to treat it as AQL.
     */
    private static final AntlrAction ANTLR_INSERT = new AntlrAction("insert into",
        "INSERT INTO <table> (<dim>, <dim>, ...)\n   VALUES (<value>, <value>, ...), (<value>, <value>, ...), ...",
        "Insert one or more data into the named table.");

    /**
     * A top-level leaf; it is registered before the backfill family, so "select backfillid ..."
     * matches this entry first in matchPrefix.
     */
    private static final AntlrAction ANTLR_SELECT = new AntlrAction("select", "SELECT expr1 [[AS] alias1], expr2 [[AS] alias2], ...\n"
        + "   FROM table-name\n" + "   [WHERE condition1 AND condition2 ...]\n"
        + "   [GROUP BY group-expr1, group-expr2, ...]\n" + "   [HAVING having-condition ...]\n" + "   [LIMIT count [, column]]\n\n"
        + "SELECT arithmetic-expr [[AS] column-alias], ...\n" + "   FROM (subquery) [[AS] table-alias] JOIN (subquery) [[AS] table-alias] JOIN ...\n"
        + "   USING (group-expr, group-expr, ...)\n" + "   [HAVING having-condition ...]", "Select results from a table");

    private static final AntlrAction ANTLR_PIPE = new AntlrAction("pipe", "PIPE ( <query> | <post-query> | ... )", "Perform a compound query; the first query is a normal 'SELECT' query; "
        + "subsequent queries cannot be joins, but are otherwise normal " + "queries (the 'SELECT' keyword is optional).  They must be "
        + "defined over the columns of the output of the preceeding query. "
        + " So, for instance if the first query returns a result set with columns "
        + "'x' and 'COUNT' then these are the dimension names for the next query. "
        + " This can be problematic if the default heading (the 'SELECT' name) "
        + "is not a valid dimension name.  In this case, use an alias on the "
        + "initial select to produce a correctly formatted dimension name.");

    /**
     * A single-entry top-level command whose help text is shown directly when it alone matches.
     */
    private static final AntlrAction ANTLR_TRUNCATE = new AntlrAction("truncate", "TRUNCATE TABLE <table>, <table>, ...",
        "Clear all aggregate data from the named tables.  Also deletes events from any associated event store.");

    /**
     * The "alter table" family, whose children's concatenated forms read "alter table add
     * dimension" and so on.
     */
    private static final AntlrAction ANTLR_ALTER_TABLE = new AntlrAction("alter table").addCommandHelp("add dimension",
        "ALTER TABLE <table> ADD DIMENSION <dim-def>",
        "- Add the specified dimension to the named table.  Dimensions " + "are specified in the same way as for tables, as "
            + "(<name> <type>).").addCommandHelp("drop dimension", "ALTER TABLE <table> DROP DIMENSION <dim-name>",
        "- Drop the named dimension from the named table.").addCommandHelp("rename dimension",
        "ALTER TABLE <table> RENAME DIMENSION <dim-name> TO <new-dim-name>",
        "- Rename the named dimension to have a new name, in the named table.").addCommandHelp("set properties",
        "ALTER TABLE <table> SET PROPERTIES <k1>=<v1>, <k2>=<v2>, ...",
        "- Set the properties of the named table.  These properties are evaluated in sequence, "
            + "so repeated keys will over-write.  These properties over-write existing properties "
            + "with the same names but leave unchanged properties whose names do not appear in the list 'k1', 'k2', ...");

    /**
     * The "backfill" family includes a child named "backfill", whose concatenated form stays
     * "backfill", and a "delete" child, so text starting with "delete" is treated as AQL.
     */
    private static final AntlrAction ANTLR_BACKFILL = new AntlrAction("backfill").addCommandHelp("backfill",
        "BACKFILL <table> [BETWEEN <startTime> AND <endTime>] [SINCE <version1> [UNTIL <version2>]]",
        "- Backfill stored events into <table>. If <startTime> and <endTime> are specified "
            + "then only events with times in that range will be backfilled. If a version range "
            + "is specified then only cubes created between those versions will be backfilled.").addCommandHelp("backfillid",
        "SELECT BACKFILLID FROM BACKFILL", "- List the IDs of all backfill jobs").addCommandHelp("backfillstatus",
        "SELECT BACKFILLSTATUS FROM BACKFILL WHERE BACKFILLID = '<id>'", "- Displays the status of backfill job with ID <id>").addCommandHelp("delete",
        "DELETE FROM BACKFILL WHERE BACKFILLID = '<id>'",
        "- Deletes a backfill job. NB: this does not cancel any ongoing background tasks associated with this job, so is only recommended " + "for cleaning up after a finished backfill job.");

    /**
     * A top-level leaf whose help points users to the backfill help for checking job status.
     */
    private static final AntlrAction ANTLR_CLEAN = new AntlrAction("clean",
        "CLEAN <table> BETWEEN <startTime> AND <endTime> [SINCE <version1> [UNTIL <version2>]]", "- Clean data from cubes created by events with times between " + "<startTime> and <endTime>. Note that the time range specified must be aligned with the largest"
            + " time-bucket defined in the table's time dimension. If a version range is specified " + "then only cubes created between these versions will be cleaned. Returns a backfill job id - "
            + "for information about checking backfill job status, see `help backfill`.");

    /**
     * Static and shared; setConfig replaces it, and every print check and the console setup read
     * it.
     */
    public static Verbosity verbosity = Verbosity.NORMAL;

    /**
     * All shell output goes through this static writer; the constructor sets it and getResponse
     * swaps it out for a while.
     */
    private static PrintWriter writer;

    /**
     * The visitor that runs parsed AQL statements; executeAntlr refreshes it before each statement
     * so it sees current output and options.
     */
    public StatementVisitor statementExecutor;

    public static PrintWriter getWriter() {
        return writer;
    }

    /**
     * An "exec" property becomes the whole command input with a trailing newline, so "exec=show;"
     * runs one command and the following end of input stops the loop. The key is removed so
     * setConfig does not reject it.
     */
    private static InputStream getInputStreamFromProps(AProperties props) {
        String commands = props.getProperty("exec");
        if(commands != null) {
            props.remove("exec");
            return new ByteArrayInputStream((commands + "\n").getBytes());
        } else {
            return System.in;
        }
    }

    public Cli(AProperties props) throws IOException {
        this(getInputStreamFromProps(props), props);
    }

    /**
     * Wraps the input so that each single-byte read records end of input; only read() is
     * overridden, and getInput relies on the flag to tell end of input from an empty line.
     */
    public Cli(InputStream in, AProperties props) throws IOException {
        this.in = new FilterInputStream(in) {
            @Override
            public int read() throws IOException {
                int c = super.read();
                atEOF = (c < 0);
                return c;
            }
        };
        // Output goes to standard output, with the writer set to flush on println.
        this.out = System.out;
        writer = new PrintWriter(this.out, true);
        // The command table is filled before the console is built and before any configuration can
        // print usage.
        addCommands();
        setConsole();
        // Connection comes after the writer is set, because the local cleaner captures the writer.
        setURL(props);
        // Only set properties that have been explicitly set
        props.remove("url");
        // Connection and credential keys are used only by setURL and the remote client and are
        // removed so setConfig does not reject them.
        props.remove("ks");
        props.remove("kspw");
        props.remove("ts");
        props.remove("tspw");
        // The permitted verbosity values are the enum names with their descriptions.
        List<ConfigValue> l = new ArrayList<ConfigValue>();
        for(Verbosity v : Verbosity.values()) {
            l.add(new ConfigValue(v.name(), v.doc));
        }
        addConfigOption("verbosity", "Control how verbose output is", Verbosity.NORMAL.name(), l);
        addConfigOption("_nice_times", "Whether to reformat time results from UTC timestamp to something a bit more human-readable", "false", Arrays.asList(new ConfigValue("true", "reformat"), new ConfigValue("false", "leave time data as timestamps")));
        addConfigOption("semiEnd", "Should lines be terminated with ';' or not", "true", Arrays.asList(new ConfigValue("true",
            "Lines not ending in ';' will wrap to the next line"), new ConfigValue("false",
            "To continue input over multiple lines, end a line with '\\'")));
        // Defaults to failing on error when System.console() is null, as with piped input, and to
        // continuing when a terminal is attached.
        addConfigOption("failOnError", "Whether to exit when there's an error", (System.console() == null) ? "true"
            : "false", Arrays.asList(new ConfigValue("true", "Exit whenever there's an error"), new ConfigValue("false",
            "Keep calm and carry on")));
        DataResource.HeaderChoice[] hc = DataResource.HeaderChoice.values();
        l = new ArrayList<Cli.ConfigValue>();
        for(DataResource.HeaderChoice hcc : hc) {
            l.add(new ConfigValue(hcc.name(), hcc.doc));
        }
        addConfigOption("_headers", "What data to include in results set headers", DataResource.HeaderChoice.ALL.name(), l);
        // The four result formats accepted by the _format option.
        addConfigOption("_format", "Results set format", "json", Arrays.asList(new ConfigValue("json",
            "JSON array of arrays: [ [ [k1, k2], [v1] ], [ [k1', k2'], [v1'] ], ...]"), new ConfigValue("csv",
            "Comma-separated values"), new ConfigValue("html", "HTML table"), new ConfigValue("tabbed",
            "tab-separated tabular form")));

        // Startup properties overlay the defaults, and setConfig with startup true then validates
        // and applies all of them; any unknown key throws out of the constructor.
        this.config.setAll(props);
        setConfig(config, true);
        // The visitor is built last, after config and the connection exist.
        statementExecutor = new CliStatementVisitor(this);
    }

    /**
     * Finds AQL help entries for text. An exact match on a concatenated form returns only that
     * entry; otherwise every entry whose prefix or concatenated form starts with the text is
     * collected. If none do, entries that the text itself starts with are used. "cr" gives
     * "create" and all its children, while "drop table foo" gives "drop" and "drop table".
     */
    private Collection<AntlrAction> getMatchingAntlr(String text) {
        String prefix = text;
        Collection<AntlrAction> actions = new ArrayList<AntlrAction>();
        // Null text yields an empty collection, which help(String) treats as "not an AQL command".
        if(prefix == null)
            return actions;
        prefix = prefix.toLowerCase(locale);
        for(AntlrAction action : ANTLR_ACTIONS) {
            String actionPrefix = action.prefix;
            String concat = action.concatenated();
            if(concat.equals(prefix)) {
                actions.clear();
                actions.add(action);
                // return immediately
                return actions;
            }
            // Both the bare prefix and the concatenated form are tested, so "table" finds every
            // child named "table" and "create t" finds "create table".
            if(actionPrefix.startsWith(prefix) || concat.startsWith(prefix)) {
                actions.add(action);
            }
        }
        // The reverse test runs only when nothing matched forwards, so longer input such as a full
        // statement still finds its command.
        if(actions.isEmpty()) {
            for(AntlrAction action : ANTLR_ACTIONS) {
                if(prefix.startsWith(action.prefix) || prefix.startsWith(action.concatenated())) {
                    actions.add(action);
                }
            }
        }
        return actions;
    }

    /**
     * The first name registered for an action becomes its primary command and goes into the help
     * list; later names are only aliases.
     */
    private void addCommand(String command, AbstractAction action) {
        String primary = action.primaryCommand;
        if(primary == null) {
            action.primaryCommand = command;
            primaryCommands.add(command);
        }
        action.aliases.add(command);
        actionMap.put(command, action);
    }

    /**
     * Registers a command that executeOld flags as deprecated in favour of the given AQL form, and
     * that help() leaves out.
     */
    private void addCommand(String command, AbstractAction action, AntlrAction replacement) {
        addCommand(command, action);
        action.replacement = replacement;
    }

    /**
     * Registration order picks primary names: "exit" over "quit", "help" over "?" and "usage",
     * "config" over "set", and "list" over "list_tables" and "ls".
     */
    private void addCommands() {
        addCommand("exit", EXIT);
        addCommand("quit", EXIT);
        addCommand("help", HELP);
        addCommand("?", HELP);
        addCommand("usage", HELP);
        addCommand("config", CONFIG);
        addCommand("set", CONFIG);
        addCommand("db", DB_SHOW);
        addCommand("dbs", DB_LIST);
        addCommand("load", LOAD);
        addCommand("list", LIST_TABLES);
        addCommand("list_tables", LIST_TABLES);
        addCommand("ls", LIST_TABLES);
        addCommand("versions", LIST_VERSIONS);
        addCommand("show", SHOW);
        addCommand("models", TABLE_MODELS);
        addCommand("patterns", TABLE_PATTERNS);
        addCommand("stats", TABLE_STATS);
        addCommand("flush", FLUSH);
        addCommand("compact", COMPACT);
        addCommand("purge", PURGE);
        addCommand("drop_version", VERSION_DROP);
    }

    /**
     * For a Jersey UniformInterfaceException, prints the response summary and then every line of
     * the response body as "ERROR: ... ". It then prints a stack trace at verbosity 2 or the
     * decorated message otherwise.
     */
    protected void complain(Exception exn) {
        if(exn instanceof UniformInterfaceException) {
            UniformInterfaceException u = (UniformInterfaceException) exn;
            ClientResponse response = u.getResponse();
            InputStream istream = response.getEntityInputStream();
            BufferedReader reader = new BufferedReader(new InputStreamReader(istream));
            String line = null;

            // The response summary is printed before the body lines that follow it.
            writer.println(decorateWithError(Utils.toString(u.getResponse())));

            try {
                while((line = reader.readLine()) != null) {
                    writer.println("ERROR: ... " + line);
                }
                reader.close();
            } catch(IOException exn2) {
                writer.println("ERROR reading error stream! " + exn2.getMessage());
            }
        }
        if(verbosity.level > 1)
            exn.printStackTrace(writer);
        else
            writer.println(decorateWithError(exn));
        // Flushed so the error appears before the next prompt.
        writer.flush();
    }

    /**
     * Returns the first registered action whose prefix starts the lower-cased text as whole words,
     * or null, so "drop_version" does not match "drop". Children are in ANTLR_ACTIONS too, so text
     * starting with "table" or "delete" matches a child entry.
     */
    private AntlrAction matchPrefix(String text) {
        String lc = text.toLowerCase(locale);
        for(AntlrAction action : ANTLR_ACTIONS) {
            // "(?s)" lets ".*" run across newlines, since joined commands may still contain them,
            // and "\b" makes the prefix end on a word boundary.
            if(lc.matches("(?s)" + action.prefix + "\\b.*"))
                return action;
        }
        return null;
    }

    /**
     * Runs a command with all output captured in memory and returns it as lines. The finally block
     * restores the original writer and stream even when the command throws, and exceptions are
     * passed to the caller rather than to complain.
     */
    public List<String> getResponse(String text) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The writer is static, so anything printed by other code while this runs is captured too.
        PrintWriter writerTemp = writer;
        OutputStream outTemp = this.out;
        this.out = out;
        writer = new PrintWriter(out);
        try {
            executeWithExceptions(text);
            // Closing flushes the buffered writer, so the bytes are complete before they are split
            // into lines.
            writer.close();
            InputStream in = new ByteArrayInputStream(out.toByteArray());
            BufferedReader reader = new BufferedReader(new InputStreamReader(in));
            List<String> response = new ArrayList<String>();
            String str = null;
            while((str = reader.readLine()) != null) {
                response.add(str);
            }
            return response;
        } finally {
            this.out = outTemp;
            writer = writerTemp;
        }
    }

    public boolean reportRecognitionException(boolean isAQL, String text, RecognitionException exn) {
        if(!isAQL && (exn.line == 1 && exn.charPositionInLine == 0)) {
            logger.debug("Assume old format silently");
            return false;
        }
        String problem = AQL.reportRecognitionException(text, exn);
        writer.println(problem);
        return true;
    }

    /**
     * Turns any exception into a printed complaint and an ERROR status, so the read loop decides
     * whether to go on.
     */
    public Status execute(String text) {
        try {
            return executeWithExceptions(text);
        } catch(Exception exn) {
            complain(exn);
            return Status.ERROR;
        }
    }

    /**
     * Empty input succeeds at once. The command is parsed as one or more AQL statements run in
     * order, and EXIT, or a failure while failOnError is set, stops the rest. A ParseException
     * caused by a RecognitionException falls back to executeOld for non-AQL text, so "ls tables"
     * runs LIST_TABLES, while a malformed "select ..." returns ERROR.
     */
    public Status executeWithExceptions(String text) throws IOException {
        String command = Utils.strip(text);
        if(command == null)
            return Status.SUCCESS;
        // Whether the text begins with a registered AQL prefix decides between reporting a syntax
        // error and quietly falling back to the old commands.
        AntlrAction antlrAction = matchPrefix(command);
        boolean isAQL = (antlrAction != null);
        try {
            List<AbstractAQLStatement> stmtList = AbstractAQLStatement.parseMulti(command);
            if(stmtList.isEmpty())
                return Status.SUCCESS;
            Status stat = null;

            Iterator<AbstractAQLStatement> it = stmtList.iterator();
            while(it.hasNext()) {
                AbstractAQLStatement stmt = it.next();
                assert stmt != null;
                Status ret = executeAntlr(stmt, command);
                // Later statements are skipped once this returns, with a warning if any were left.
                if(ret == Status.EXIT || (ret != Status.SUCCESS && failOnError)) {
                    if(it.hasNext())
                        warn("Unreachable statement after 'EXIT'");
                    return ret;
                }
                // Once any statement ends in ERROR the combined status stays ERROR; otherwise it
                // follows the latest statement.
                if(stat != Status.ERROR)
                    stat = ret;
            }

            return stat;

        } catch(ParseException exn) {
            // A ParseException raised while running a statement has no RecognitionException cause.
            if(!(exn.getCause() instanceof RecognitionException)) throw exn;
            // Exceptions thrown while a statement runs have no RecognitionException cause and are
            // rethrown above; only real syntax errors reach here.
            if(reportRecognitionException(isAQL, command, (RecognitionException) exn.getCause()))
                complain(exn);
            if(!isAQL) {
                if(verbosity.level > 1)
                    writer.println("Syntax error, trying old syntax.");
                // The whole line, not just the first statement, is handed to the old command
                // parser.
                return executeOld(command);
            } else
                return Status.ERROR;
        }
    }

    /**
     * An ExitStatement ends the shell without reaching the visitor; any other statement is run by
     * the visitor and its output flushed.
     */
    private Status executeAntlr(AbstractAQLStatement stmt, String text) throws IOException {
        if(verbosity.level > 1) {
            writer.println("Execute: " + stmt);
        }
        if(stmt instanceof ExitStatement)
            return Status.EXIT;
        // the visitor takes the Cli's current output and options before each statement
        ((CliStatementVisitor) statementExecutor).refresh();
        stmt.accept(statementExecutor);
        writer.flush();
        return Status.SUCCESS;
    }

    /**
     * Handles "verb nouns" commands: a trailing ';' is dropped and the first word is lower-cased
     * as the verb. "versions mytable;" runs LIST_VERSIONS with nouns "mytable". An unknown verb
     * that looks like an AQL prefix prints help for it before the error.
     */
    public Status executeOld(String text) throws IOException {
        if(text.endsWith(";")) {
            text = text.substring(0, text.length() - 1);
        }
        int index = ParseUtils.indexOfWhite(text);
        if(index < 0)
            index = text.length();
        String verb = Utils.strip(text.substring(0, index));
        verb = (verb == null) ? null : verb.toLowerCase(locale);
        String nouns = Utils.strip(text.substring(index, text.length()));
        // Exit aliases are checked before the map lookup, which is why EXIT's own action body does
        // nothing.
        if(EXIT.aliases.contains(verb)) {
            return Status.EXIT;
        }
        AbstractAction action = actionMap.get(verb);
        if(action == null) {
            AntlrAction antlrAction = matchPrefix(verb);
            if(antlrAction != null) {
                writer.println("Incorrect use of '" + verb + "'");
                help(verb);
            }
            throw new IllegalArgumentException("Unknown command '" + verb + "'");
        }
        // A deprecated command still runs after the notice.
        if(action.replacement != null)
            writer.println("*** '" + action.primaryCommand + "' DEPRECATED -- please use '" + action.replacement.prefix
                + "' ***");
        action.action(nouns);
        return Status.SUCCESS;
    }

    protected String getInput() throws IOException {
        return getInput(prompt, true);
    }

    /**
     * Reads one command, skipping lines that start with '#'. It returns null at end of input,
     * including the empty string jline gives without a terminal once atEOF is set. With semiEnd,
     * lines are joined with spaces until one ends in ';': "select count(*)" then "from t;" gives
     * "select count(*) from t". Without semiEnd, a trailing '\' joins the next line directly.
     */
    protected String getInput(String text, boolean firstLine) throws IOException {
        String prompt = text;
        // At verbosity NONE no prompt is printed, so piped output contains only results.
        if(verbosity == Verbosity.NONE)
            prompt = "";
        String x;
        for(x = null; true; x = null) {
            x = console.readLine(prompt);
            if(x == null || (atEOF && x.isEmpty()))
                return null;
            x = x.trim();
            if(!x.startsWith("#"))
                break;
        }
        // Only a blank first line is returned as is; blank continuation lines keep the recursion
        // reading.
        if(firstLine && x.equals(""))
            return x;

        if(semiEnd) {
            if(x.endsWith(";")) {
                x = x.substring(0, x.length() - 1);
                // Any newlines left in the text are turned into spaces so the parser sees one
                // line.
                return x.replace('\n', ' ');
            } else {
                // A bare "help" without ';' would otherwise wait for more input, so a hint is
                // printed and an empty command returned.
                if(HELP.matches(x)) {
                    writer.println("Commands are terminated by a semicolon.  "
                        + "You probably want to type 'help;' instead.");
                    return "";
                }
                // continue command from next line
                // need to prepend last line with space to handle comments
                String y = getInput(morePrompt, false);
                // At end of input the partial command is returned without its terminator rather
                // than dropped.
                if(y != null)
                    return x + " " + y;
                else
                    return x;
            }
        } else {
            if(x.endsWith("\\")) {
                String y = getInput(morePrompt, false);
                return x.substring(0, x.length() - 1) + (y != null ? y : "");
            } else
                return x;
        }
    }

    /**
     * Builds a sorted map of what to list: top-level AQL leaves by prefix, each AQL parent with
     * its indented children, and each old command's usage unless it is deprecated, or advanced
     * while the advanced flag is off.
     */
    private void help() {
        Map<String, Object> commandSet = new TreeMap<String, Object>();

        for(AntlrAction action : ANTLR_ACTIONS) {
            // Leaves that have a parent are skipped here because they appear under their parent's
            // entry.
            if(action.children == null) {
                if(action.parent == null)
                    commandSet.put(action.prefix, action.prefix);
            } else {
                List<String> cmds = new ArrayList<String>();
                for(AntlrAction child : action.children) {
                    cmds.add("   " + child.prefix);
                }
                commandSet.put(action.prefix, cmds);
            }
        }

        for(String command : primaryCommands) {
            AbstractAction action = actionMap.get(command);
            if((action.replacement == null) && (advanced || (!action.advanced))) {
                commandSet.put(action.usage(), action.usage());
            }
        }
        writer.println("Available commands:\n");
        for(Map.Entry<String, Object> entry : commandSet.entrySet()) {
            String command = entry.getKey();
            writer.println("   " + command);

            Object value = entry.getValue();
            // A List value marks a parent whose children are printed beneath it.
            if(value instanceof List) {
                @SuppressWarnings("unchecked")
                List<String> children = (List<String>) value;
                for(String child : children) {
                    writer.println("   " + child);
                }
            }
        }
        writer.println("");
        writer.flush();
    }

    /**
     * Tries an exact config option key first. Next come AQL matches: with none, the first word is
     * looked up as an old command, and an unknown word prints the full list and throws. Several
     * matches list the choices, with children shown under their parents. A single match prints its
     * help, or each child's help for a parent, wrapped at 80 columns.
     */
    public void help(String text) {
        String command = text;

        for(Map.Entry<String, ConfigOption> entry : configOptions.entrySet()) {
            String key = entry.getKey();
            if(key.equals(command)) {
                ConfigOption co = entry.getValue();
                writer.println(co.toString());
                return;
            }
        }

        // OK it's not a config option
        writer.println();
        Collection<AntlrAction> actions = getMatchingAntlr(command);
        if(actions.isEmpty()) {
            // Only the first word is used for the old-command lookup, so "help load events" shows
            // LOAD's usage.
            int wi = ParseUtils.indexOfWhite(command);
            command = (wi < 0) ? command : command.substring(0, wi);
            AbstractAction action = actionMap.get(command);
            if(action == null) {
                help();
                throw new IllegalArgumentException("Unknown command '" + command + "'");
            }
            helpOldStyle(command);
            writer.println();
        } else if(actions.size() > 1) {
            writer.println("Please choose from:");
            for(AntlrAction action : actions) {
                // A child is listed on its own only when its parent is not also among the matches,
                // which avoids printing it twice.
                if(action.parent == null)
                    writer.println("    " + action.prefix);
                else if(!actions.contains(action.parent))
                    writer.println("    " + action.concatenated());
                if(action.children != null) {
                    for(AntlrAction child : action.children) {
                        writer.println("       " + child.prefix);
                    }
                }
            }
            writer.println();
        } else {
            AntlrAction action = actions.iterator().next();
            // A null help marks a parent; its help comes from its children.
            if(action.help != null) {
                Utils.writeFixedWidth(writer, "   ", action.help.command, 80);
                writer.println();
                Utils.writeFixedWidth(writer, "   ", action.help.description, 80);
                writer.println();
            } else {
                // children are the command helps
                for(AntlrAction child : action.children) {
                    Utils.writeFixedWidth(writer, "   ", child.help.command, 80);
                    writer.println();
                    Utils.writeFixedWidth(writer, "   ", child.help.description, 80);
                    writer.println();
                }
            }
        }
    }

    /**
     * Prints the registered action's parameter and description text.
     */
    private void helpOldStyle(String command) {
        AbstractAction action = actionMap.get(command);
        List<String> aliases = action.aliases;
        action.describe();
    }

    /**
     * Recursively prints the parse tree starting at the specified node
     * 
     * @param t
     *            The root node
     * @param indent
     *            the initial level of indentation to use
     */
    public void printTree(CommonTree t, int indent) {
        // Prints the root only when it has no parent, then each child indented by three spaces per
        // level before recursing into it. With root A, child B and grandchild C at indent 0, it
        // prints "A", "B", "   C".
        if(t != null) {
            // The number passed here only sizes the buffer; the indentation comes from the loop
            // below.
            StringBuffer sb = new StringBuffer(indent);
            if(t.getParent() == null)
                writer.println(sb.toString() + t.toString());
            for(int i = 0; i < indent; i++)
                sb = sb.append("   ");
            for(int i = 0; i < t.getChildCount(); i++) {
                writer.println(sb.toString() + t.getChild(i).toString());
                printTree((CommonTree) t.getChild(i), indent + 1);
            }
        }
    }

    /**
     * Prints a welcome at verbosity 1 or more, then reads and runs commands until EXIT, end of
     * input, or an ERROR while failOnError is set. Both managers are shut down afterwards, and the
     * last status is returned for main's exit code.
     */
    public Status run() throws IOException {
        Status status = Status.SUCCESS;
        if(verbosity.level > 0)
            writer.println("\nWelcome to " + PRODUCT_NAME + "!\nType 'help;' if you're still warming up.\n");
        while((status == Status.SUCCESS) || ((status == Status.ERROR) && !failOnError)) {
            String text = getInput();
            // End of input is treated as a normal exit.
            if(text == null) {
                status = Status.EXIT;
                break;
            }
            status = execute(text);
        }
        schemaManager.shutdown();
        // Its worker threads would otherwise keep the JVM alive at NONE, where main does not exit.
        backfillManager.shutdown();
        return status;
    }

    /**
     * Applies options: verbosity first, then each key is validated and stored, with _format
     * canonicalised and the failOnError and semiEnd fields updated. "set verbosity 2" parses to
     * LOTS and stores "LOTS", which then passes validation. Keys are applied one by one, so an
     * error leaves earlier keys in this call already set.
     */
    private void setConfig(AProperties props, boolean startup) {
        logger.debug("props: {}", props);

        // Verbosity is handled before the loop so that reports in the same call follow the new
        // level, and the console is rebuilt so NONE sends its echo to /dev/null.
        if(props.containsKey("verbosity")) {
            String v = props.getProperty("verbosity");
            verbosity = Verbosity.parse(v);
            // The parsed name replaces the raw text, so a numeric level is stored and validated as
            // its name.
            props.setProperty("verbosity", verbosity.name());
            console = null;
            setConsole();
        }

        // At startup only verbosity 2 reports settings; later changes are reported from verbosity
        // 1 upwards.
        boolean report = ((verbosity.level > 0) && !startup) || (verbosity.level > 1);

        for(String key : props.asMap().keySet()) {
            String value = props.getProperty(key);
            if(configOptions.containsKey(key)) {
                ConfigOption co = configOptions.get(key);
                // Validation runs before any special handling, so an invalid value changes neither
                // the field nor the stored config.
                co.validate(value);
                if("_format".equals(key)) {
                    try {
                        // The stored value becomes the format's canonical text rather than what
                        // was typed.
                        value = DataResource.QueryFormat.parse(value).text;

                        if(report)
                            writer.println("Set format to '" + value + "'");
                    } catch(IllegalArgumentException e) {
                        // Removing the key from the caller's properties keeps the bad value out of
                        // what they hold.
                        props.remove("_format");
                        throw new IllegalArgumentException("Unknown format '" + value + "'");
                    }
                } else if("failOnError".equals(key)) {
                    failOnError = props.getBoolean("failOnError");
                    if(report)
                        writer.println("Set failOnError to " + failOnError);
                } else if("verbosity".equals(key)) {
                    // verbosity has already been changed
                } else if("semiEnd".equals(key)) {
                    semiEnd = props.getBoolean("semiEnd", true);
                    if(report) {
                        if(semiEnd)
                            writer.println("End commands with semi-colon, continue across lines with carriage-return");
                        else
                            writer.println("End commands with carriage-return, continue across lines with \\");
                    }
                } else if("_headers".equals(key)) {
                    if(report)
                        writer.println("Set headers to " + value);
                } else {
                    if(report)
                        writer.println("Set '" + key + "' to '" + value + "'");
                }
                // OK successfully set
                this.config.setProperty(key, value);
            } else {
                // Unknown keys stop the whole call, which is why main and the constructor strip
                // non-option keys first.
                throw new IllegalArgumentException("Unrecognized config option '" + key + "'");
            }
        }
    }

    /**
     * Opened on the first switch to NONE and reused for later consoles.
     */
    private FileWriter nullWriter = null;

    /**
     * At verbosity 1 or more an existing console is kept and a new one is built only when the
     * field is null, writing to the shared writer. At NONE a new console writes to /dev/null, so
     * prompts and echo are hidden. History and the completors are set on whichever console
     * results.
     */
    private void setConsole() {
        try {
            if(verbosity.level > 0) {
                if(console == null) {
                    console = new ConsoleReader(in, writer);
                }
            } else {
                if(nullWriter == null)
                    nullWriter = new FileWriter("/dev/null");
                console = new ConsoleReader(in, nullWriter);
            }
            console.setUseHistory(true);
            // Completors are tried together: table and pre-processor names after drop, truncate,
            // flush, insert and show, keywords after create and select, and table names after
            // FROM.
            console.addCompletor(new MultiCompletor(new Completor[] { simpleTableCompletor, simplePPCompletor,
                createTableCompletor, createCubeCompletor, insertTableCompletor, insertPPCompletor, showCompletor,
                selectCompletor, new SimpleCompletor(new String[] { "exit", "help" }), fromCompletor }));
        } catch(IOException e) {
            throw new CLIException(e);
        }
    }

    /**
     * Completes a table name after the first "FROM" in the line, in any case, and adds whole lines
     * as candidates, so it returns 0 as the start position. "select count(*) from us" offers
     * "select count(*) from users" when such a table exists.
     */
    private Completor fromCompletor = new Completor() {

        @Override
        public int complete(String buffer, int cursor, List candidates) {
            if(buffer == null)
                return 0;
            String upper = buffer.toUpperCase(locale);
            int lastIndex = upper.indexOf("FROM");
            if(lastIndex < 0)
                return 0;
            // 5 skips the four letters of FROM and the space after them.
            lastIndex += 5;
            // When the line ends just after "FROM", a space is appended so the substring below
            // stays within bounds and the table prefix is empty.
            if(lastIndex > upper.length()) {
                buffer = buffer + " ";
            }
            String tableStart = buffer.substring(lastIndex);
            List<String> tableCompletions = new ArrayList<String>();
            EntityCompletor.TABLES.complete(tableStart, 0, tableCompletions);
            if(!tableCompletions.isEmpty()) {
                // Everything up to the table position is kept and put in front of each completion.
                String prefix = buffer.substring(0, lastIndex);
                for(String table : tableCompletions) {
                    candidates.add(prefix + table);
                }
            }
            return 0;
        }

    };

    /**
     * Completes table names in "drop|truncate|flush table <name>" and in "drop table if exists
     * <name>".
     */
    private Completor simpleTableCompletor = new MultiCompletor(new Completor[] { //
    new ArgumentCompletor(new Completor[] { new SimpleCompletor(new String[] { "drop", "truncate", "flush" }),
        new SimpleCompletor(new String[] { "table" }), EntityCompletor.TABLES, }),
        new ArgumentCompletor(new Completor[] { new SimpleCompletor(new String[] { "drop" }),
            new SimpleCompletor(new String[] { "table" }), new SimpleCompletor(new String[] { "if" }),
            new SimpleCompletor(new String[] { "exists" }), EntityCompletor.TABLES }) });
    private Completor simplePPCompletor = new MultiCompletor(new Completor[] {
        new ArgumentCompletor(new Completor[] { new SimpleCompletor(new String[] { "drop" }),
            new SimpleCompletor(new String[] { "preprocessor" }), EntityCompletor.PREPROCESSORS }),
        new ArgumentCompletor(new Completor[] { new SimpleCompletor(new String[] { "drop" }),
            new SimpleCompletor(new String[] { "preprocessor" }), new SimpleCompletor(new String[] { "if" }),
            new SimpleCompletor(new String[] { "exists" }), EntityCompletor.PREPROCESSORS }) });
    /**
     * After "create table" or "create preprocessor", the NullCompletor offers nothing for the name
     * being invented.
     */
    private Completor createTableCompletor = new ArgumentCompletor(new Completor[] {
        new SimpleCompletor(new String[] { "create" }), new SimpleCompletor(new String[] { "table", "preprocessor" }),
        new NullCompletor() });
    /**
     * Aggregate names in both cases, plus "*", offered after select and in cube definitions.
     */
    private static Completor aggregateCompletor = new SimpleCompletor(new String[] { "COUNT", "SUM", "AVG", "STDDEV",
        "VAR", "COVAR", "CORR", "LAST", "count", "sum", "avg", "stddev", "var", "covar", "corr", "last", "*" });
    private Completor createCubeCompletor = new ArgumentCompletor(new Completor[] {
        new SimpleCompletor(new String[] { "create", "drop" }), new SimpleCompletor(new String[] { "cube" }),
        new SimpleCompletor(new String[] { "select" }), aggregateCompletor, new NullCompletor() });
    private Completor selectCompletor = new ArgumentCompletor(
        new Completor[] { new SimpleCompletor(new String[] { "select" }), aggregateCompletor, new NullCompletor() });
    /**
     * Completes the table after "insert into", then the "values" keyword.
     */
    private Completor insertTableCompletor = new ArgumentCompletor(new Completor[] {
        new SimpleCompletor(new String[] { "insert" }), new SimpleCompletor(new String[] { "into" }),
        EntityCompletor.TABLES, new SimpleCompletor(new String[] { "values" }), new NullCompletor() });
    private Completor insertPPCompletor = new ArgumentCompletor(new Completor[] {
        new SimpleCompletor(new String[] { "insert" }), new SimpleCompletor(new String[] { "into" }),
        EntityCompletor.PREPROCESSORS, new NullCompletor() });
    /**
     * "show" completes against both tables and pre-processors, matching what SHOW accepts.
     */
    private Completor showCompletor = new ArgumentCompletor(new Completor[] {
        new SimpleCompletor(new String[] { "show" }), EntityCompletor.BOTH, new NullCompletor() });

    /**
     * Goes through the full action, so "t 3" is split into table t and version 3.
     */
    public void showTable(String tableName) throws IOException {
        TABLE_SHOW.action(tableName);
    }

    public void report(String message) {
        writer.println(message);
    }

    public OutputStream getOutputStream() {
        return out;
    }

    /**
     * Prefixes the message so warnings stand out from results.
     */
    public void warn(String message) {
        writer.println("WARNING: " + message);
    }

    /**
     * Exposes the numeric level: 0 for NONE, 1 for NORMAL, 2 for LOTS.
     */
    public int getVerbosity() {
        return verbosity.level;
    }

    /**
     * Takes "<max-time> <bucket> [<time-dim>]" after the table and uses the named time dimension
     * or the table's first one. The bucket name is looked up in that dimension's buckets and the
     * entry one step coarser is the one passed to purgeOld. The coarsest bucket is refused, and
     * only a local connection can run it.
     */
    private final AbstractAction PURGE = new AbstractTableAction(true, "<table> <max-time> <time-bucket> [<time-dim>]",
        "Scan through the underlying storage, removing counters that are older than the given 'max-time', optionally using the specified time dimension (if ommitted "
            + "we use the first time dimension found)."
            + " The time bucket refers to the granularity of data that will be removed."
            + " For example, if 'SEC' is chosen, then after the purge, queries grouped at 'SEC' granularity will return no results"
            + " older than the given 'max-time'.") {
        @Override
        public void actionTable(String tableName, String params) throws IOException {
            // The table must exist before any parameters are read.
            TableDef tableDef = schemaManager.getTable(tableName);
            if(tableDef == null)
                throw new IllegalArgumentException("No such table '" + tableName + "'");
            if(params == null)
                throw new IllegalArgumentException("Must specify a max time up to which to purge");

            // Quoted words stay together, so a time value containing spaces can be given in
            // quotes.
            String[] s = ParseUtils.splitQuotedOnSpaces(params);
            // Fewer than two words means the bucket is missing; more than three is refused below.
            if(s.length <= 1)
                throw new IllegalArgumentException("Must specify time bucket");

            if(s.length > 3)
                throw new IllegalArgumentException("Illegal extra parameters");

            int timeIndex = -1;
            Dimension<?, ?>[] dims = tableDef.types().dims;
            // A third word selects the time dimension by name; otherwise the first time dimension
            // found is used.
            if(s.length == 3) {
                String timeDimName = s[2];
                timeIndex = tableDef.types().indexOf(timeDimName);
            } else {
                timeIndex = tableDef.types().timeIndex(true);
            }

            if(verbosity.level > 1)
                writer.println("Use time dimension '" + dims[timeIndex].name() + "'");
            TimeDim timeDim = (TimeDim) dims[timeIndex];
            int index = -1;
            // The bucket name is upper-cased so "min" matches "MIN".
            String bucketId = s[1].toUpperCase(locale);
            // With TIME(DAY, HOUR, MIN) and bucket "min", the loop stops at index 2; the decrement
            // below makes it 1, so HOUR is what purgeOld receives.
            for(int i = 0; i < timeDim.buckets.length; i++) {
                if(timeDim.buckets[i].bucketId.equals(bucketId)) {
                    index = i;
                    break;
                }
            }

            if(index < 0) {
                throw new IllegalArgumentException("Unknown bucket '" + bucketId + "', choices are "
                    + Arrays.toString(timeDim.buckets));
            } else if(--index < 0) {
                throw new IllegalArgumentException("Deleting largest granularity bucket not supported");
            }

            // The bucket id sent to the cleaner is the one at the decremented index.
            bucketId = timeDim.buckets[index].bucketId;
            String timeString = s[0];
            // The max time is parsed by the time dimension itself and then tagged with the chosen
            // bucket before purging.
            LongType time = timeDim.parse(timeString);
            time.setBucketId(bucketId);
            if(verbosity.level > 1)
                writer.println("purge old counters from table '" + tableName + "' time granularity = '" + bucketId
                    + "', time < " + time);
            // The cleaner check comes after all parsing, so argument errors are reported first
            // even over a remote connection.
            if(cleaner == null)
                throw new IllegalArgumentException("PURGE is not available unless connecting directly using 'url=local'");
            PurgeResults results = cleaner.purgeOld(tableName, timeDim, bucketId, time);
            if(verbosity.level > 0)
                writer.println("purged old rows from table '" + tableName + "' -- " + results);

        }
    };

    /**
     * Gives the length of the longest non-null string: ["a", "abc"] gives 3, and null or an empty
     * collection gives 0, which LIST_VERSIONS uses as its padding width.
     */
    public static int maxLength(Collection<String> strings) {
        int max = 0;
        if(strings != null) {
            for(String s : strings) {
                if(s != null)
                    max = Math.max(max, s.length());
            }
        }
        return max;
    }
}
