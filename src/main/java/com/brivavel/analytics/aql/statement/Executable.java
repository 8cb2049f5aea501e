/*
 * Lets a statement hand itself to a StatementVisitor.
 */
package com.brivavel.analytics.aql.statement;

import java.io.IOException;

public interface Executable {

  void accept(StatementVisitor v) throws IOException;
    
}
