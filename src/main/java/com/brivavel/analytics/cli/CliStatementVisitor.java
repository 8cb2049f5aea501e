package com.brivavel.analytics.cli;

import com.brivavel.analytics.aql.statement.AbstractAlterTableStatement;
import com.brivavel.analytics.aql.statement.AbstractCreatePreProcessorStatement;
import com.brivavel.analytics.aql.statement.AbstractQueryStatement;
import com.brivavel.analytics.aql.statement.BackFillDataStatement;
import com.brivavel.analytics.aql.statement.BackfillCommandStatement;
import com.brivavel.analytics.aql.statement.BaseStatementVisitor;
import com.brivavel.analytics.aql.statement.CleanDataStatement;
import com.brivavel.analytics.aql.statement.CreateCubeStatement;
import com.brivavel.analytics.aql.statement.CreateTableStatement;
import com.brivavel.analytics.aql.statement.DropCubeStatement;
import com.brivavel.analytics.aql.statement.DropCubesStatement;
import com.brivavel.analytics.aql.statement.DropPreProcessorStatement;
import com.brivavel.analytics.aql.statement.DropTableStatement;
import com.brivavel.analytics.aql.statement.ExitStatement;
import com.brivavel.analytics.aql.statement.InsertStatement;
import com.brivavel.analytics.aql.statement.TruncateTableStatement;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.Writer;

/**
 * Runs AQL statements for the Cli. Before each statement it takes the Cli's current output stream,
 * result-set options and verbosity, since 'set' and Cli.getResponse change them between
 * statements. Messages go to whatever Cli.getWriter() is at the time of writing.
 */
public class CliStatementVisitor extends BaseStatementVisitor {

    private final Cli cli;

    public CliStatementVisitor(Cli cli) {
        super(Cli.getDataResource(), Cli.getSchemaManager(), Cli.getBackfillManager(), new PrintWriter(new Writer() {
            @Override
            public void write(char[] cbuf, int off, int len) {
                Cli.getWriter().write(cbuf, off, len);
            }

            @Override
            public void flush() {
                Cli.getWriter().flush();
            }

            @Override
            public void close() {
            }
        }));
        this.cli = cli;
    }

    private void refresh() {
        setOutputStream(cli.getOutputStream());
        setResultSetParams(cli.getResultSetParams());
        setVerbosity(cli.getVerbosity());
    }

    /** Ends the results written to out with a newline, then flushes both outputs. */
    private void endOutput() throws IOException {
        out.write('\n');
        out.flush();
        writer.flush();
    }

    @Override
    public void visit(CleanDataStatement stmt) throws IOException {
        refresh();
        super.visit(stmt);
        writer.flush();
    }

    @Override
    public void visit(BackFillDataStatement stmt) throws IOException {
        refresh();
        super.visit(stmt);
        writer.flush();
    }

    @Override
    public void visit(BackfillCommandStatement stmt) throws IOException {
        refresh();
        super.visit(stmt);
        writer.flush();
    }

    @Override
    public void visit(DropCubeStatement stmt) throws IOException {
        refresh();
        super.visit(stmt);
        writer.flush();
    }

    @Override
    public void visit(DropCubesStatement stmt) throws IOException {
        refresh();
        super.visit(stmt);
        writer.flush();
    }

    @Override
    public void visit(AbstractAlterTableStatement.AlterTableAddColumn stmt) throws IOException {
        refresh();
        super.visit(stmt);
        writer.flush();
    }

    @Override
    public void visit(AbstractAlterTableStatement.AlterTableDropColumn stmt) throws IOException {
        refresh();
        super.visit(stmt);
        writer.flush();
    }

    @Override
    public void visit(AbstractAlterTableStatement.AlterTableRenameColumn stmt) throws IOException {
        refresh();
        super.visit(stmt);
        writer.flush();
    }

    @Override
    public void visit(AbstractAlterTableStatement.AlterTableSetProperty stmt) throws IOException {
        refresh();
        super.visit(stmt);
        writer.flush();
    }

    @Override
    public void visit(AbstractCreatePreProcessorStatement stmt) throws IOException {
        refresh();
        super.visit(stmt);
        writer.flush();
    }

    @Override
    public void visit(CreateTableStatement stmt) throws IOException {
        refresh();
        super.visit(stmt);
        writer.flush();
    }

    @Override
    public void visit(CreateCubeStatement stmt) throws IOException {
        refresh();
        super.visit(stmt);
        writer.flush();
    }

    @Override
    public void visit(DropPreProcessorStatement stmt) throws IOException {
        refresh();
        super.visit(stmt);
        writer.flush();
    }

    @Override
    public void visit(DropTableStatement stmt) throws IOException {
        refresh();
        super.visit(stmt);
        writer.flush();
    }

    @Override
    public void visit(InsertStatement stmt) throws IOException {
        refresh();
        super.visit(stmt);
        endOutput();
    }

    @Override
    public void visit(AbstractQueryStatement stmt) throws IOException {
        refresh();
        super.visit(stmt);
        endOutput();
    }

    @Override
    public void visit(TruncateTableStatement stmt) throws IOException {
        refresh();
        super.visit(stmt);
        writer.flush();
    }

    /** The Cli ends its loop on EXIT itself, so there is nothing to do here. */
    @Override
    public void visit(ExitStatement stmt) throws IOException {
    }
}
