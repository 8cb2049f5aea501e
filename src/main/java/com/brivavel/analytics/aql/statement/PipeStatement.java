/*
 * Wraps a first select and an ordered list of post-process stages, printed as "PIPE (" then the
 * select, then the stages separated by spaces, then ")". Stages are added with addPostProcess.
 * getPostProcessing returns the live list, so anything a caller adds to it also changes the
 * printed output.
 */
package com.brivavel.analytics.aql.statement;

import com.brivavel.analytics.aql.AQL;

import java.util.ArrayList;
import java.util.List;

/**
 * A wrapper for a select statement and a list of post-process statements that
 * run after it, printed with the <code>PIPE</code> syntax.
 */
public class PipeStatement extends AbstractQueryStatement
{
	private AbstractSelectStatement firstSelect;
	private List<PostProcessStatement> postProcess = new ArrayList<PostProcessStatement>();
	
	public PipeStatement(AbstractSelectStatement stmt)
	{
		this.firstSelect = stmt;
	}
	
	public void addPostProcess(PostProcessStatement stmt)
	{
		postProcess.add(stmt);
	}

	@Override
	public String toAQLString()
	{
		StringBuilder builder = new StringBuilder();
		builder.append("PIPE (");
	    builder.append(firstSelect.toAQLString());
	    
	    // Without stages the separating space is skipped, giving "PIPE (" plus the select text
	    // plus ")".
	    if (!postProcess.isEmpty()) 
	    	builder.append(" ").append(AQL.joinAQL(postProcess, " "));
	        
	    builder.append(")"); 
	    
	    return builder.toString();	}

	public AbstractSelectStatement getFirstSelect()
	{
		return firstSelect;
	}

	public List<PostProcessStatement> getPostProcessing()
	{
		return postProcess;
	}

}
