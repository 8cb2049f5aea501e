/*
 * Carries out parsed AQL statements against the schema manager, the backfill manager and the data
 * resource, with one visit method for each statement type. Each method first asks SecurityUtils to
 * authorize a permission (schema-read, schema-write, table-read or table-write) and then either
 * changes the schema, starts or inspects backfill jobs, or streams data. Text for the user goes to
 * the PrintWriter and is controlled by verbosity: above 1 each step is echoed, above 0 it is
 * confirmed. Query and insert results go to the OutputStream instead. That stream, and for queries
 * the ResultSetParams, must be set through the setters before those statements are visited.
 */
package com.brivavel.analytics.aql.statement;

import com.brivavel.analytics.backfill.BackfillJob;
import com.brivavel.analytics.backfill.BackfillJobStore;
import com.brivavel.analytics.backfill.BackfillManager;
import com.brivavel.analytics.backfill.ProcessEventsWorkItem;
import com.brivavel.analytics.backfill.WorkItem;
import com.brivavel.analytics.es.EventStoreFactory;
import com.brivavel.analytics.model.TableDef;
import com.brivavel.analytics.model.dim.TimeDim;
import com.brivavel.analytics.preprocess.PreProcessor;
import com.brivavel.analytics.preprocess.PreProcessorFactory;
import com.brivavel.analytics.server.DataResource;
import com.brivavel.analytics.server.ResultSetParams;
import com.brivavel.analytics.server.SchemaManager;
import com.brivavel.util.Pair;
import com.brivavel.util.SecurityUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import net.minidev.json.JSONObject;

import org.apache.commons.lang.StringUtils;
import org.apache.shiro.authz.AuthorizationException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BaseStatementVisitor implements StatementVisitor {

    protected final DataResource dataResource;
    protected final SchemaManager schemaManager;
    protected final BackfillManager backfillManager;
    protected final PrintWriter writer;

    /**
     * Set after construction through the setters. out is needed by insert and query, and
     * resultSetParams only by query. Both are checked for null at the start of those visits, so
     * they can be left unset when only schema or backfill statements are run.
     */
    protected OutputStream out;
    protected ResultSetParams resultSetParams;
    protected int verbosity;

    public void setOutputStream(OutputStream outputStream) {
        this.out = outputStream;
    }

    public void setResultSetParams(ResultSetParams resultSetParams) {
        this.resultSetParams = resultSetParams;
    }

    public void setVerbosity(int verbosity) {
        this.verbosity = verbosity;
    }

    private static Logger logger = LoggerFactory.getLogger(BaseStatementVisitor.class);

    public BaseStatementVisitor(DataResource dataResource, SchemaManager schemaManager, BackfillManager backfillManager, PrintWriter writer) {
        this.dataResource = dataResource;
        this.schemaManager = schemaManager;
        this.backfillManager = backfillManager;
        this.writer = writer;
    }

    @Override
    public void visit(CleanDataStatement stmt) throws IOException {
        SecurityUtils.authorize("table-write");

        // A missing bound widens the range to all time: no minimum becomes 0, and no maximum
        // becomes Long.MAX_VALUE.
        long minTime = TimeDim.parseWithDefault(stmt.minTime, 0L);
        long maxTime = TimeDim.parseWithDefault(stmt.maxTime, Long.MAX_VALUE);

        // A missing base version is sent as -1. A missing target version falls back to the table's
        // current version, so the table must already exist when no target is given.
        String id = backfillManager.clean(stmt.tableName, minTime, maxTime,
                stmt.baseVersion == null ? -1 : stmt.baseVersion,
                stmt.targetVersion == null ? schemaManager.getTable(stmt.tableName).version : stmt.targetVersion,
                stmt.forced);
        writer.println("Started clean with id " + id);
    }

    @Override
    public void visit(BackFillDataStatement stmt) throws IOException {
        SecurityUtils.authorize("table-write");

        long minTime = TimeDim.parseWithDefault(stmt.minTime, 0L);
        long maxTime = TimeDim.parseWithDefault(stmt.maxTime, Long.MAX_VALUE);

        String id = backfillManager.create(stmt.tableName, minTime, maxTime,
                stmt.baseVersion == null ? -1 : stmt.baseVersion,
                stmt.targetVersion == null ? schemaManager.getTable(stmt.tableName).version : stmt.targetVersion);
        // The backfill manager gives back a null or empty id when there is nothing in range, and
        // no job is reported in that case.
        if (id == null || id.isEmpty()) {
            writer.println("No events to backfill");
        } else {
            writer.println("Started backfill with id " + id);
        }
    }

    @Override
    public void visit(BackfillCommandStatement stmt) throws IOException {
        // Permissions are checked inside each case, because listing and status only need
        // schema-read while deleting needs schema-write.
        switch (stmt.cmd) {
            case LIST:
                SecurityUtils.authorize("schema-read");
                for (String id : backfillManager.list()) {
                    writer.println(id);
                }
                break;
            case STATUS:
                SecurityUtils.authorize("schema-read");
                BackfillManager.BackfillStatus status = backfillManager.getStatus(stmt.id);
                // An unknown id comes back as a status with a null job. It is turned into an
                // IllegalArgumentException before anything is printed.
                if (status.job == null)
                    throw new IllegalArgumentException("No such backfill job '" + stmt.id + "'");
                writer.println("job:");
                printJob(writer, status.job);
                printWorkItems(writer, status.workItemStatus);
                break;
            case DELETE:
                SecurityUtils.authorize("schema-write");
                backfillManager.remove(stmt.id);
                break;
        }

    }

    @Override
    public void visit(DropCubeStatement stmt) throws IOException {
        SecurityUtils.authorize("schema-write");
        CubeDefinition cube = stmt.cube;
        String name = cube.tableName;

        // The wheres and groups are put into one pair, first and value. A part that the cube
        // leaves null stays unset in the pair, and the same pair is used for every select removed
        // below.
        Pair<Collection<String>, Collection<String>> whereGroup = new Pair<Collection<String>, Collection<String>>();
        if (cube.wheres != null) {
            whereGroup.setFst(cube.wheres);
        }
        if (cube.groups != null) {
            whereGroup.setValue(cube.groups);
        }

        if (verbosity > 1) {
            writer.println(stmt.toAQLString());
        }
        // Each select expression of the cube is removed one at a time, so if one removal fails,
        // the ones before it have already been removed.
        for (SelectExpression select : cube.selects) {
            schemaManager.alterTableRemoveQuery(name, select, whereGroup);
        }
    }

    @Override
    public void visit(DropCubesStatement stmt) throws IOException {
        SecurityUtils.authorize("schema-write");
        String name = stmt.tableName;

        if (verbosity > 1) {
            writer.println(stmt.toAQLString());
        }

        // Unlike DROP CUBE, no where/group pair is passed here; null goes in its place.
        schemaManager.alterTableRemoveQuery(name, stmt.select, null);
    }

    @Override
    public void visit(AbstractAlterTableStatement.AlterTableAddColumn stmt) throws IOException {
        SecurityUtils.authorize("schema-write");
        schemaManager.alterTableAddDimension(stmt.tableName, stmt.dimDef.toAQLString(), null);
    }

    @Override
    public void visit(AbstractAlterTableStatement.AlterTableDropColumn stmt) throws IOException {
        SecurityUtils.authorize("schema-write");
        schemaManager.alterTableDropDimension(stmt.tableName, stmt.dimName);
    }

    @Override
    public void visit(AbstractAlterTableStatement.AlterTableRenameColumn stmt) throws IOException {
        SecurityUtils.authorize("schema-write");
        schemaManager.alterTableRenameDimension(stmt.tableName, stmt.dimFrom, stmt.dimTo);
    }

    @Override
    public void visit(AbstractAlterTableStatement.AlterTableSetProperty stmt) throws IOException {
        SecurityUtils.authorize("schema-write");
        schemaManager.alterTableSetProperties(stmt.tableName, stmt.props);
    }

    @Override
    public void visit(AbstractCreatePreProcessorStatement stmt) throws IOException {
        SecurityUtils.authorize("schema-write");
        // dispatch on preprocessor type
        PreProcessor processor = PreProcessorFactory.makeFromStatement(schemaManager, stmt);
        schemaManager.putPreProcessor(processor);
    }

    @Override
    public void visit(CreateTableStatement stmt) throws IOException {
        SecurityUtils.authorize("schema-write");
        String tableName = stmt.tableName;
        // Creating a table is not idempotent: a name that already exists causes an exception, and
        // the stored definition is left unchanged.
        if (schemaManager.containsTable(tableName)) {
            throw new IllegalArgumentException("Cannot create table '" + tableName + "', it already exists");
        }
        else { // create new tableDef
            TableDef tableDef = TableDef.fromAQL(stmt);
            schemaManager.putTable(tableDef);
        }
    }

    @Override
    public void visit(CreateCubeStatement stmt) throws IOException {
        SecurityUtils.authorize("schema-write");
        CubeDefinition cube = stmt.cubeDef;
        schemaManager.alterTableAddQuery(cube);
    }

    @Override
    public void visit(DropPreProcessorStatement stmt) throws IOException {
        SecurityUtils.authorize("schema-write");
        for (String name : stmt.names) {
            if (verbosity > 1) {
                writer.println("drop preprocessor '" + name + "'" + (stmt.ifExists ? " if exists" : ""));
            }
            // With IF EXISTS a missing pre-processor is skipped and the loop moves to the next
            // name. Without it, the drop is attempted anyway.
            if (stmt.ifExists && !schemaManager.containsPreProcessor(name)) {
                writer.println("  ... pre-processor does not exist, so ignore.");
                continue;
            }
            schemaManager.dropPreProcessor(name);
            if (verbosity > 0) {
                writer.println("dropped pre-processor '"+ name + "'");
            }
        }
    }

    @Override
    public void visit(DropTableStatement stmt) throws IOException {
        SecurityUtils.authorize("schema-write");
        for (String name : stmt.names) {
            if (verbosity > 1) {
                writer.println("drop table '" + name + "'" + (stmt.ifExists ? " if exists" : ""));
            }
            if (stmt.ifExists && !schemaManager.containsTable(name)) {
                writer.println("  ... table does not exist, so ignore.");
                continue;
            }
            // Tables are dropped one by one in the order given. A failure stops the loop, so
            // earlier names are already gone and later ones are untouched.
            schemaManager.dropTable(name, null);
            if (verbosity > 0) {
                writer.println("dropped table '"+ name + "'");
            }
            // This is reached only after dropTable returns without an exception, so a failed drop
            // leaves the factory's entry for the name in place.
            EventStoreFactory.forget(name);
        }
    }

    @Override
    public void visit(InsertStatement stmt) throws IOException {
        SecurityUtils.authorize("table-write");
        if (out == null) {
            throw new NullPointerException("outputStream must be set before using StatementVisitor");
        }
        TableDef table = schemaManager.getTable(stmt.table);
        // If the table does not exist, null is passed instead of the column types, and the values
        // are converted without type information.
        List<JSONObject> events = stmt.values.toJson(table == null ? null : table.types());
        // The rows are joined with "\n" into a body of one JSON object per line, encoded as UTF-8,
        // and then streamed to the data resource as the request body.
        byte[] eventBytes = StringUtils.join(events, "\n").getBytes("UTF-8");
        try {
            // Whatever string the data resource returns for the put is written to the output
            // stream as UTF-8 bytes.
            out.write(dataResource.put(stmt.table, null, new ByteArrayInputStream(eventBytes)).getBytes("UTF-8"));
        }
        catch (AuthorizationException e) {
            throw new IOException(e);
        }
    }

    @Override
    public void visit(AbstractQueryStatement stmt) throws IOException {
        SecurityUtils.authorize("table-read");
        if (resultSetParams == null) {
            throw new NullPointerException("resultSetParams must be set before using StatementVisitor");
        }
        if (out == null) {
            throw new NullPointerException("outputStream must be set before using StatementVisitor");
        }

        // An ad-hoc query is first tried as a real-time query. It falls back to ad-hoc only when
        // the real-time attempt throws one of the three exceptions caught below.
        if (resultSetParams.adhoc) {
            // first try realtime
            resultSetParams = new ResultSetParams(resultSetParams);
            resultSetParams.adhoc = false;
            try {
                logger.info("Execute query '{}' resultSetParams = {}", stmt, resultSetParams);
                dataResource.queryStmtParams(stmt, resultSetParams, out);
                return;
            } catch (IllegalArgumentException exn) {
                explainBadQuery(exn);
            } catch (IOException exn) {
                explainBadQuery(exn);
            } catch (AuthorizationException e) {
                explainBadQuery(e);
            } finally {
                // The flag is restored whether the real-time query succeeded or failed, so the
                // stored params still say ad-hoc when this visitor is used again.
                resultSetParams.adhoc = true;
            }
            // The reason for the fallback is flushed to the user before the ad-hoc results start
            // on the separate output stream.
            writer.flush();
            resultSetParams.adhoc = true;
        }

        // run with the current params (ad-hoc if the real-time attempt failed)
        logger.info("Execute query '{}' resultSetParams = {}", stmt, resultSetParams);
        try {
            // This runs for every non-ad-hoc query, and for ad-hoc queries only after the
            // real-time attempt failed.
            dataResource.queryStmtParams(stmt, resultSetParams, out);
        }
        catch (AuthorizationException e) {
            throw new IOException(e);
        }
    }

    @Override
    public void visit(TruncateTableStatement stmt) throws IOException {
        SecurityUtils.authorize("table-write");
        // Each table is checked just before it is truncated. A missing table throws, but the
        // tables listed before it have already been truncated.
        for (String tableName : stmt.tableNames) {
            if (verbosity > 1) {
                writer.println("truncate table '" + tableName + "'");
            }
            if (schemaManager.containsTable(tableName)) {
                schemaManager.truncate(tableName);
                if (verbosity > 0) {
                    writer.println("truncated table '" + tableName + "'");
                }
            } else {
                throw new IllegalArgumentException("No such table '" + tableName + "'");
            }
        }
    }

    @Override
    public void visit(ExitStatement stmt) throws IOException {
        // EXIT always throws here; callers that support exiting have to handle that statement
        // before it reaches this visitor.
        throw new UnsupportedOperationException("Exit statement is not supported in this context");
    }

    /**
     * The four states are always printed in the fixed order PENDING, RUNNING, FINISHED, ERROR. A
     * state missing from the map prints only its heading.
     */
    private void printWorkItems(PrintWriter writer, Map<BackfillJobStore.WorkItemState, List<Pair<String, WorkItem>>> workItemStatus) {
        writer.println("PENDING: ");
        printItemList(writer, workItemStatus.get(BackfillJobStore.WorkItemState.PENDING));
        writer.println("RUNNING: ");
        printItemList(writer, workItemStatus.get(BackfillJobStore.WorkItemState.RUNNING));
        writer.println("FINISHED: ");
        printItemList(writer, workItemStatus.get(BackfillJobStore.WorkItemState.FINISHED));
        writer.println("ERROR: ");
        printItemList(writer, workItemStatus.get(BackfillJobStore.WorkItemState.ERROR));
    }

    private void printItemList(PrintWriter writer, List<Pair<String, WorkItem>> items) {
        if (items == null) return;
        for (Pair<String, WorkItem> item : items) {
            writer.println(String.format("    %s:", item.getKey()));
            printWorkItem(writer, item.getValue());
        }
    }

    private void printWorkItem(PrintWriter writer, WorkItem item) {
        // Any work item other than a ProcessEventsWorkItem is reported as "clean".
        writer.println(String.format("        type: %s", item instanceof ProcessEventsWorkItem ? "backfill" : "clean"));
        writer.println(String.format("        versions: %s", item.getTargetVersions().toString()));
        writer.println(String.format("        startTime: %d", item.getStartTime()));
        writer.println(String.format("        endTime: %d", item.getEndTime()));
        writer.println(String.format("        cleanOnError: %b", item.isCleanOnError()));
        writer.println(String.format("        retries remaining: %d", item.getRetries()));
    }

    private void printJob(PrintWriter writer, BackfillJob job) {
        writer.println(String.format("    id: %s", job.id));
        writer.println(String.format("    table: %s", job.tableName));
        writer.println(String.format("    startTime: %d", job.startTime));
        writer.println(String.format("    endTime: %d", job.endTime));
        writer.println(String.format("    baseVersion: %d", job.baseVersion));
        writer.println(String.format("    targetVersion: %d", job.targetVersion));
    }

    /**
     * Error messages that start with "Server error" are shortened to the text after the first
     * colon and the space that follows it. For example, "Server error: unknown dim x" becomes
     * "unknown dim x".
     */
    private void explainBadQuery(Exception exn) {
        String reason = exn.getMessage();
        if (reason != null && reason.startsWith("Server error")) {
            reason = reason.substring(reason.indexOf(':') + 2);
        }
        writer.println("Real-time query failed, try ad-hoc: "+reason);
    }
}
