/*
 * Double-dispatch callback for AQL statements. A statement's accept calls the visit overload
 * matching its own type, so an implementation supplies one handler per statement kind. Every
 * handler may throw IOException, which accept passes on. With no overload for JoinStatement,
 * JoinStatement.accept reaches the overload for one of its supertypes.
 */
package com.brivavel.analytics.aql.statement;

import java.io.IOException;

public interface StatementVisitor
{
    void visit(CleanDataStatement statement) throws IOException;
    void visit(BackFillDataStatement statement) throws IOException;
    void visit(BackfillCommandStatement statement) throws IOException;
    void visit(DropCubeStatement statement) throws IOException;
    void visit(DropCubesStatement statement) throws IOException;
    /**
     * Each nested alter-table kind has its own overload, so adding, dropping and renaming a column
     * and setting a property are handled apart.
     */
    void visit(AbstractAlterTableStatement.AlterTableAddColumn statement) throws IOException;
    void visit(AbstractAlterTableStatement.AlterTableDropColumn statement) throws IOException;
    void visit(AbstractAlterTableStatement.AlterTableRenameColumn statement) throws IOException;
    void visit(AbstractAlterTableStatement.AlterTableSetProperty statement) throws IOException;
    void visit(AbstractCreatePreProcessorStatement statement) throws IOException;
    void visit(CreateTableStatement statement) throws IOException;
    void visit(CreateCubeStatement statement) throws IOException;
    void visit(DropPreProcessorStatement statement) throws IOException;
    void visit(DropTableStatement statement) throws IOException;
    void visit(InsertStatement statement) throws IOException;
    /**
     * A single entry covers query statements; there are no separate overloads for select, join or
     * pipe statements, so implementations must tell them apart themselves.
     */
    void visit(AbstractQueryStatement statement) throws IOException;
    void visit(TruncateTableStatement statement) throws IOException;
    void visit(ExitStatement statement) throws IOException;
}
