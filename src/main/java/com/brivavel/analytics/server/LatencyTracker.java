/*
 * Times nested sections of work per thread and renders them as a report. createTracker registers
 * an enabled tracker under the current thread id, and current() returns it, or a shared disabled
 * dummy whose push and pop calls do nothing. Each pushState opens a timed State on a stack and
 * also records it, in push order, in a flat list; popState closes the innermost one. report closes
 * anything still open, then renders every recorded state as a nested JSON tree or as indented
 * text, optionally wrapped for HTML, with times relative to the tracker's creation.
 */
package com.brivavel.analytics.server;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Stack;
import java.util.concurrent.ConcurrentHashMap;

import net.minidev.json.JSONArray;
import net.minidev.json.JSONObject;

public class LatencyTracker {
    /** One tracker for each thread, keyed by thread id. */
    private static final ConcurrentHashMap<Long, LatencyTracker> latencyTrackers = new ConcurrentHashMap<>();
    /**
     * Disabled, so it never records states and code without a registered tracker can call
     * current() without a null check; its report is empty text because its format is null and its
     * list is empty.
     */
    private static LatencyTracker dummy = new LatencyTracker(false, null);

    public static LatencyTracker createTracker() {
        return createTracker(null);
    }

    /**
     * A null format yields the plain-text report; a tracker already registered for this thread id
     * is replaced.
     */
    public static LatencyTracker createTracker(DataResource.QueryFormat format) {
        LatencyTracker lt = new LatencyTracker(true, format);
        //TODO: we should check for collisions on this?
        latencyTrackers.put(Thread.currentThread().getId(), lt);
        return lt;
    }

    public static void deleteTracker() {
        Long id = Thread.currentThread().getId();
        // Expects every pushed state to have been popped; this is checked only when assertions are
        // enabled.
        assert latencyTrackers.get(id) == null || (latencyTrackers.get(id).stack.size() == 0);
        latencyTrackers.remove(id);
    }

    public static LatencyTracker current() {
        LatencyTracker lt = latencyTrackers.get(Thread.currentThread().getId());
        if (lt == null) return dummy;
        return lt;
    }

    private final DataResource.QueryFormat format;
    private final boolean enabled;

    private static class State {
        private String name;
        /**
         * Stack size when pushed, so 0 for a top-level section; report uses it to find the parent.
         */
        public final int depth;
        public final long startTime;
        /**
         * Stays 0 until end() runs.
         */
        public long endTime;

        public State(String name, int depth) {
            this.name = name;
            this.depth = depth;
            this.startTime = System.currentTimeMillis();
        }

        public void end() {
            this.endTime = System.currentTimeMillis();
        }

        public void appendMessage(String msg) {
            name += ": " + msg;
        }
    }

    private Stack<State> stack = new Stack<>();
    /**
     * Kept in push order, so each parent precedes its children, which both report layouts rely on.
     */
    private ArrayList<State> states = new ArrayList<>();
    private long startTime;

    private LatencyTracker(boolean enabled, DataResource.QueryFormat format) {
        this.enabled = enabled;
        startTime = System.currentTimeMillis();
        this.format = format;
    }

    public void report(OutputStream output) throws IOException {
        try {
            output.write(report().getBytes("utf-8"));
        } catch (UnsupportedEncodingException e) {
            throw new ServerException(e);
        }
    }

    public String report() {
        // Closes open sections so none is reported with an unset end time.
        while (!stack.empty())
            popState();
        if (format == DataResource.QueryFormat.JSON) {
            Stack<JSONObject> objStack = new Stack<>();
            JSONArray ret = new JSONArray();
            for (State state : states) {
                JSONObject jobj = new JSONObject();
                jobj.put("startTime", state.startTime - startTime);
                jobj.put("time", state.endTime - state.startTime);
                jobj.put("comment", state.name);
                // Placeholder, replaced by an array when the first child arrives.
                jobj.put("children", null);
                // Trims to the parent's level: for depths 0,1,1,0, the second depth-1 state pops
                // its sibling and nests under the depth-0 state, and the last depth-0 state
                // empties the stack and becomes a new root.
                while (objStack.size() > state.depth)
                    objStack.pop();
                if (objStack.isEmpty()) {
                    ret.add(jobj);
                }
                else {
                    JSONObject parent = objStack.peek();
                    JSONArray children = (JSONArray) parent.get("children");
                    if(children == null) {
                        children = new JSONArray();
                        parent.put("children", children);
                    }
                    children.add(jobj);
                }
                objStack.push(jobj);
            }
            return ret.toJSONString();
        }
        StringBuilder sb = new StringBuilder();
        if (format == DataResource.QueryFormat.HTML)
            sb.append("<pre>");
        for (State st : states) {
            for (int i = 0; i < st.depth; i++)
                sb.append('\t');
            // A section starting 5 msec after the tracker and running 12 msec prints as "[t=5] (12
            // msec) name".
            String line = String.format("[t=%d] (%d msec) %s\n", st.startTime - startTime, st.endTime - st.startTime, st.name);
            sb.append(line);
        }
        if (format == DataResource.QueryFormat.HTML)
            sb.append("</pre>\n");
        return sb.toString();
    }

    public void pushState(String fmtStr, Object... args) {
        if (!enabled)
            return;
        State st = new State(String.format(fmtStr, args), stack.size());
        stack.add(st);
        states.add(st);
    }

    /**
     * Pieces are joined with no separator and passed as a "%s" argument, so a '%' in them is not
     * read as a format specifier.
     */
    public void pushState(Object... parameters) {
        if (!enabled) return;
        StringBuilder sb = new StringBuilder();
        for (Object o : parameters)
            sb.append(o);
        pushState("%s", sb.toString());
    }

    public void popState() {
        popState("");
    }

    public void popState(String msg) {
        if (!enabled)
            return;
        State st = stack.pop();
        if (st != null) {
            st.end();
            // An empty message leaves the name unchanged; otherwise it is appended after ": ".
            if (!msg.isEmpty())
                st.appendMessage(msg);
        }
    }

}
