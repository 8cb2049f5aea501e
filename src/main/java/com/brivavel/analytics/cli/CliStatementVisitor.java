package com.brivavel.analytics.cli;

import com.brivavel.analytics.aql.statement.AbstractQueryStatement;
import com.brivavel.analytics.aql.statement.BaseStatementVisitor;
import com.brivavel.analytics.aql.statement.ExitStatement;
import com.brivavel.analytics.aql.statement.InsertStatement;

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

    /** Called by the Cli before it hands each statement to this visitor, which it flushes after. */
    void refresh() {
        setOutputStream(cli.getOutputStream());
        setResultSetParams(cli.getResultSetParams());
        setVerbosity(cli.getVerbosity());
    }

    /** Ends the results written to out with a newline. */
    private void endOutput() throws IOException {
        out.write('\n');
        out.flush();
    }

    @Override
    public void visit(InsertStatement stmt) throws IOException {
        super.visit(stmt);
        endOutput();
    }

    @Override
    public void visit(AbstractQueryStatement stmt) throws IOException {
        super.visit(stmt);
        endOutput();
    }

    /** The Cli ends its loop on EXIT itself, so there is nothing to do here. */
    @Override
    public void visit(ExitStatement stmt) throws IOException {
    }
}
