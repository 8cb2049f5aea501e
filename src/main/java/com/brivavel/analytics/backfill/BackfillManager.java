package com.brivavel.analytics.backfill;

import com.brivavel.util.Pair;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Set;

public interface BackfillManager {
	/**
	 * Status of one job: the job itself plus its work items grouped by state.
	 */
	public static class BackfillStatus {
		public final BackfillJob job;
		public final Map<BackfillJobStore.WorkItemState,List<Pair<String,WorkItem>>> workItemStatus;
		public BackfillStatus(BackfillJob job, Map<BackfillJobStore.WorkItemState,List<Pair<String,WorkItem>>> workItemStatus) {
			this.job = job;
			this.workItemStatus = workItemStatus;
		}
	}
	/**
	 * Add a new backfill job for the workers to pick up and return its ID,
	 * or null if there is nothing to backfill.
	 */
   String create(String tableName, long start, long end, int baseVersion, int targetVersion) throws IOException; 
   Set<String> list() throws IOException;
   void remove(String jobId) throws IOException;
   void shutdown();
   BackfillStatus getStatus(String jobId) throws IOException;   
   /**
    * Queues a job that cleans versions (baseVersion,targetVersion] between start and end, and
    * returns its ID.
    */
   String clean(String tableName, long start, long end, int baseVersion, int targetVersion, boolean force) throws IOException; 
}
