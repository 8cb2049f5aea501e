/*
 * Implements the backfill manager as an HTTP client of a remote server: each operation builds a
 * path under "data" relative to the base URL and calls HttpHelper. create and clean send a POST
 * with query parameters and read the new job's id from the JSON reply. getStatus fetches one job
 * and rebuilds the BackfillJob and its work items, grouped by state, from JSON; remove sends
 * DELETE, and list returns the keys of the job listing object. Apart from the base URL no state is
 * kept, so shutdown has nothing to release.
 */
package com.brivavel.analytics.backfill;

import com.brivavel.analytics.ParseException;
import com.brivavel.analytics.server.HttpHelper;
import com.brivavel.util.Pair;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import net.minidev.json.JSONArray;
import net.minidev.json.JSONObject;
import net.minidev.json.JSONValue;

public class RemoteBackfillManager implements BackfillManager
{
    /**
     * Paths are resolved with new URL(base, path), so a base path ending in "/api/" keeps "api"
     * before "data", while one ending in "/api" has "api" replaced.
     */
    private final URL baseUrl;
    
    public RemoteBackfillManager(URL baseUrl)
    {
        this.baseUrl = baseUrl;
    }

    @Override
    public String create(String tableName, long startTime, long endTime, int baseVersion, int targetVersion) throws IOException
    {
        // Example: table "t", times 100 to 200 and versions 1 to 2 give
        // "data/t/backfill?start=100&end=200&from=1&to=2".
        String path = String.format("%s/%s/backfill?start=%d&end=%d&from=%d&to=%d", "data", tableName, startTime, endTime, baseVersion, targetVersion);
        URL url = new URL(baseUrl, path);
    
        // Sends no body, with JSON content and accept types; the finally block below closes the
        // reply stream even when parsing fails.
        InputStream response = HttpHelper.post(url, "application/json", "application/json", null);
        try
        {
            JSONObject idObj = (JSONObject) JSONValue.parse(response);
            // The reply must be a JSON object holding a string "id"; any other shape makes the
            // cast throw ClassCastException.
            return (String) idObj.get("id");
        }
        finally
        {
            response.close();
        }
    }

    @Override
    public BackfillStatus getStatus(String id) throws IOException
    {
        String path = String.format("%s/backfill/%s", "data", id);
        URL url = new URL(baseUrl, path);
        JSONObject statusObj = HttpHelper.getJSONObject(url);
        BackfillJob job = jobFromJson((JSONObject) statusObj.get("job"));
        // We have to pass through the job ID, because the get work items API has a slightly 
        // unfortunate format. This is ok, because everything is tagged with the same job id.
        Map<BackfillJobStore.WorkItemState, List<Pair<String, WorkItem>>>  workItemStatus = workItemsFromJson(job.id, (JSONObject) statusObj.get("workItems"));
        return new BackfillStatus(job, workItemStatus);
    }

    private Map<BackfillJobStore.WorkItemState, List<Pair<String, WorkItem>>> workItemsFromJson(String jobId, JSONObject object)
    {
        // A TreeMap keeps the states in the enum's declaration order.
        Map<BackfillJobStore.WorkItemState, List<Pair<String, WorkItem>>> workItems = new TreeMap<BackfillJobStore.WorkItemState, List<Pair<String, WorkItem>>>(); 
        for (Map.Entry<String, Object> entry : object.entrySet())
        {
            // Each key must exactly match a WorkItemState constant name, or valueOf throws
            // IllegalArgumentException.
            BackfillJobStore.WorkItemState state = BackfillJobStore.WorkItemState.valueOf(entry.getKey());
            JSONArray itemArray = (JSONArray) entry.getValue();
            List<Pair<String, WorkItem>> items = new ArrayList<Pair<String, WorkItem>>();
            for (Object obj : itemArray)
            {
                JSONObject pair = (JSONObject) obj;
                @SuppressWarnings("unchecked")
                Map.Entry<String, Object> first = pair.entrySet().iterator().next();
                items.add(new Pair<String, WorkItem>(first.getKey(), workItemFromJson(jobId, (JSONObject) first.getValue())));
            }
            workItems.put(state, items);
        }
        return workItems;
    }

    private WorkItem workItemFromJson(String jobId, JSONObject object)
    {
        String type = (String) object.get("type");
        // Numbers are parsed from their toString form, which works whether the JSON parser
        // produced Integer, Long or a numeric string.
        long startTime = Long.parseLong(object.get("startTime").toString());
        long endTime = Long.parseLong(object.get("endTime").toString());
        // Both flags are read for every item, though each constructor takes only one of them; a
        // missing flag unboxes null and throws NullPointerException.
        boolean isCleanOnError = (Boolean) object.get("isCleanOnError");
        boolean isBackfill = (Boolean) object.get("isBackfill");
        int retries = Integer.parseInt(object.get("retries").toString());
        JSONArray versions = (JSONArray) object.get("versions");
        List<Integer> targetVersions = new ArrayList<Integer>();
        for (Object obj : versions)
        {
            targetVersions.add(Integer.parseInt(obj.toString()));
        }
        // "backfill" builds a ProcessEventsWorkItem, which takes the clean-on-error flag; "clean"
        // builds a CleanupWorkItem, which takes isBackfill instead; any other type fails with
        // ParseException.
        if ("backfill".equals(type))
        {
            return new ProcessEventsWorkItem(jobId, startTime, endTime, targetVersions, isCleanOnError, retries);
        }
        else if ("clean".equals(type))
        {
            return new CleanupWorkItem(jobId, startTime, endTime, targetVersions, isBackfill, retries);
        }
        else
        {
            throw new ParseException("unknown backfill work item type: " + type);
        }
    }

    private BackfillJob jobFromJson(JSONObject object)
    {
        String id = (String) object.get("id");
        String table = (String) object.get("table");
        long startTime = Long.parseLong(object.get("startTime").toString());
        long endTime = Long.parseLong(object.get("endTime").toString());
        int baseVersion = Integer.parseInt(object.get("baseVersion").toString());
        int targetVersion = Integer.parseInt(object.get("targetVersion").toString());
        return new BackfillJob(id, table, startTime, endTime, baseVersion, targetVersion);
    }

    @Override
    public void remove(String jobId) throws IOException
    {
        String path = String.format("%s/backfill/%s", "data", jobId);
        URL url = new URL(baseUrl, path);
        HttpHelper.delete(url);
    }

    @Override
    public void shutdown()
    {
        // Do nothing
    }

    @Override
    public Set<String> list() throws IOException
    {
        String path = String.format("%s/backfill", "data");
        URL url = new URL(baseUrl, path);
        JSONObject jobListObj = HttpHelper.getJSONObject(url);
        // Job ids are the keys of the returned object; their values are not read.
        return jobListObj.keySet();
    }

    @Override
    public String clean(String tableName, long startTime, long endTime, int baseVersion, int targetVersion, boolean forced) throws IOException
    {
        // Same request shape as create plus a forced flag, which %b writes as "true" or "false".
        String path = String.format("%s/%s/clean?start=%d&end=%d&from=%d&to=%d&forced=%b", "data", tableName, startTime, endTime, baseVersion, targetVersion, forced);
        URL url = new URL(baseUrl, path);
    
        InputStream response = HttpHelper.post(url, "application/json", "application/json", null);
        try
        {
            JSONObject idObj = (JSONObject) JSONValue.parse(response);
            return (String) idObj.get("id");
        }
        finally
        {
            response.close();
        }
    }

}
