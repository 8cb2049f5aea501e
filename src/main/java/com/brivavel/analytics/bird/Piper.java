/*
 * Runs a pipe statement: the first select goes through DataResource, then each post-processing
 * stage loads the previous results into a fresh in-memory bird and queries it with that stage's
 * statement. Intermediate stages use internal parameters that request all headers, and only the
 * last stage uses the caller's parameters. Each stage derives its table schema from the incoming
 * results. It filters rows with the stage's where clause while ingesting, and drops the in-memory
 * storages in a finally block.
 */
package com.brivavel.analytics.bird;

import com.brivavel.analytics.Queryable;
import com.brivavel.analytics.ResultsRow;
import com.brivavel.analytics.ResultsSet;
import com.brivavel.analytics.aql.statement.AbstractBooleanCondition;
import com.brivavel.analytics.aql.statement.CubeDefinition;
import com.brivavel.analytics.aql.statement.Group;
import com.brivavel.analytics.aql.statement.PipeStatement;
import com.brivavel.analytics.aql.statement.PostProcessStatement;
import com.brivavel.analytics.constraint.Constraint;
import com.brivavel.analytics.model.Component;
import com.brivavel.analytics.model.DBDef;
import com.brivavel.analytics.model.DataDef;
import com.brivavel.analytics.model.GroupOrder;
import com.brivavel.analytics.model.Key;
import com.brivavel.analytics.model.ModelGroup;
import com.brivavel.analytics.model.TableDef;
import com.brivavel.analytics.model.dim.AbstractRangeDim;
import com.brivavel.analytics.model.dim.Dimension;
import com.brivavel.analytics.server.AbstractSchemaManager;
import com.brivavel.analytics.server.DataResource;
import com.brivavel.analytics.server.ResultSetParams;
import com.brivavel.analytics.server.SchemaManagerImpl;
import com.brivavel.util.AProperties;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.shiro.authz.AuthorizationException;

public class Piper {

	private DataResource dataResource;
	/**
	 * Static, so every Piper draws from one counter and each temporary table name is distinct,
	 * e.g. postProcess_1, postProcess_2.
	 */
	private static AtomicLong sequence = new AtomicLong(0);

	public Piper(DataResource dataResource) {
		this.dataResource = dataResource;
	}

	public ResultsSet query(PipeStatement pipe, ResultSetParams resultSetParams) throws IOException {

		ResultSetParams internalParams = new ResultSetParams(DataResource.HeaderChoice.ALL,false);
		List<PostProcessStatement> postProcess = pipe.getPostProcessing();

		ResultsSet results;

        try {
            // Authorization failures are rethrown as IOException, the only checked exception this
            // method declares.
            results = this.dataResource.queryStmtIterator(pipe.getFirstSelect(), internalParams);
        } catch ( AuthorizationException exn ) {
            throw new IOException(exn);
        } 

		// Runs every stage except the last; the pipe needs at least one post-processing stage,
		// otherwise get(-1) below throws IndexOutOfBoundsException.
		for (int i=0; i<postProcess.size()-1; i++) {
			PostProcessStatement post = postProcess.get(i);
			results = postProcess(results, post, internalParams);
		}
		PostProcessStatement post = postProcess.get(postProcess.size() - 1);

		// Only the final stage produces output shaped by the caller's parameters.
		results = postProcess(results, post, resultSetParams);

		return results;
	}

	private ResultsSet postProcess(
			ResultsSet results,
			PostProcessStatement postProcess,
			ResultSetParams resultSetParams) throws IOException {

		String tableName = "postProcess_" + sequence.incrementAndGet();
		// Column types for the temporary table come from the incoming results and this stage's
		// groups.
		DataDef types = results.asDataDef(tableName, postProcess.getGroups());

        // make and ingest to an in-memory bird, and query. Return results
        AProperties props = new AProperties();
        props.setBoolean("drill", false);
        props.setBoolean("store", false);
        props.setBoolean("internal_postprocess", true);

        // The where clause is applied once as a row filter during ingest and then cleared on the
        // statement, so the query on the bird does not apply it again.
        Constraint<Key> whereCons = getIngestFilter(types, postProcess);
        postProcess.setWhere(null);

        CubeDefinition cube = postProcess.cube();
        Collection<CubeDefinition> cubes = Arrays.asList(new CubeDefinition[] {cube});
        // MEM storage keeps the stage's data in memory only.
        TableDef table = TableDef.makeTable(tableName, DBDef.createForStorage("pipe", JbirdFactory.StorageType.MEM), types, cubes, props);
        MultiQueryBird bird = (MultiQueryBird) JbirdFactory.make(table);
        ResultsSet nextResults;
        try {
        
        while (results.hasNext()) {
            ResultsRow row = results.next();
            Key key = row.asKey(types);
            // Rows failing the filter are never sent to the bird.
            if (whereCons.apply(key))
            	bird.event(row.asArray());
        }

        AbstractSchemaManager.QueryConfig queryConfig = new AbstractSchemaManager.QueryConfig(table, postProcess);
        Queryable queryable = SchemaManagerImpl.wrapWithPostProcessing(bird, queryConfig);
        // Runs inside try so the storages are dropped even if ingest or the query throws.
        nextResults = queryable.query(postProcess);
        } finally {
            // Storages are cached as "table_suffix", one per base aggregate.
            for (String cfSuffix : table.suffixToAggTemplateMap.keySet())
                JbirdFactory.dropMemStorage(tableName + "_" + cfSuffix);
        }

        return nextResults;
	}

	/**
	 * Builds the per-row filter used during ingest: one constraint per dimension from the where
	 * clause, combined so a key passes only if every dimension's constraint accepts it.
	 */
	public static Constraint<Key> getIngestFilter(DataDef types, PostProcessStatement postProcess) {

		// Splits the where clause into one condition per dimension, indexed like types.dims.
		AbstractBooleanCondition[] whereArr = MultiQueryBird.splitOnDimension(types, postProcess.getWhere());

		List<Group> groups = postProcess.getGroups();
		GroupOrder groupOrder = types.repackageGroups(groups);

        for (int i=0; i<types.length; i++) {
        	Dimension dim = types.dims[i];
	        // Range dimensions get their condition adjusted through ensureHistGroupApplied using
	        // the group parsed for that column.
	        if (dim instanceof AbstractRangeDim) {
	        	ModelGroup modelGroup = dim.parseGroup(groupOrder.groupsArray[i]);
	            whereArr[i] = ScanBird.ensureHistGroupApplied(dim, whereArr[i], modelGroup);
	        }
        }
        
        Constraint<Component>[] dimSlices = ScanBird.getDimensionConstraints(types.dims, whereArr);
        return ScanBird.conjunction(dimSlices);
	}
}
