package com.brivavel.analytics.server;

import com.brivavel.analytics.ParseException;
import com.brivavel.analytics.aql.statement.AbstractAQLStatement;
import com.brivavel.analytics.aql.statement.AbstractQueryStatement;
import com.brivavel.analytics.aql.statement.BaseStatementVisitor;
import com.brivavel.analytics.backfill.BackfillManager;
import com.brivavel.util.Utils;
import com.google.common.io.NullOutputStream;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.util.List;

import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.StreamingOutput;
import javax.ws.rs.core.UriInfo;

import net.minidev.json.JSONValue;

@Path(AQLResource.PATH)
public class AQLResource extends TableResource {
	public static final String PATH = "aql";

	private final DataResource dataResource;
	private final BackfillManager backfillManager;

	// Discards the visitor's writer output; results are written to the
	// OutputStream set on the visitor instead.
	private static final PrintWriter nullWriter = new PrintWriter(new NullOutputStream());

	public AQLResource() {
		dataResource = new DataResource(schemaManager);
		backfillManager = ServiceManager.getBackfillManager();
	}

	/**
	 * Utility function to pretty-print query header to OutputStream. This is used to put the output into array format
	 * or add a simple header
	 * 
	 * @param out
	 *            The OutputStream to write to
	 * @param params
	 *            The Result-set parameters
	 * @throws IOException
	 */
	private void printHeader(OutputStream out, ResultSetParams params) throws IOException {
		// In single-statement mode the visitor's output is sent without any wrapper.
		if (!params.allowMulti)
			return;
		switch (params.format) {
		case JSON:
			out.write("[".getBytes("utf-8"));
			break;
		case HTML:
			out.write("<html><body>\n".getBytes("utf-8"));
			break;
		}
	}

	/**
	 * Utility function to pretty-print individual query to OutputStream. This is used to put the output into array
	 * format or add a simple header
	 * 
	 * @param out
	 *            The OutputStream to write to
	 * @param params
	 *            The Result-set parameters
	 * @param aql
	 *            The given query string
	 * @param first
	 *            First event?
	 * @throws IOException
	 */
	private void printDataHeader(OutputStream out, ResultSetParams params, String aql, boolean first)
			throws IOException {
		if (!params.allowMulti)
			return;
		switch (params.format) {
		case JSON:
			// Every entry except the first is preceded by a comma, keeping the JSON array valid.
			if (!first)
				out.write(',');
			out.write("\n\t{\n".getBytes("utf-8"));
			out.write(("\t\t\"query\":" + "\"" + JSONValue.escape(aql) + "\",\n").getBytes("utf-8"));
			// The "results" value is left open; the visitor writes it, and printStatus then closes
			// the object.
			out.write(("\t\t\"results\":").getBytes("utf-8"));
			break;
		case HTML:
			out.write(("<h1>" + escapeHtml(aql) + "</h1>\n").getBytes("utf-8"));
			break;
		}
	}

	/**
	 * Pretty-print the status of the query that has executed
	 * 
	 * @param out
	 *            The OutputStream to write to
	 * @param params
	 *            The Result-set parameters
	 * @param status
	 *            Success or error
	 * @param errorMsg
	 *            Error message, or null if there was none
	 * @throws IOException
	 */
	private void printStatus(OutputStreamWrapper out, ResultSetParams params, String status, String errorMsg)
			throws IOException {
		if (!params.allowMulti)
			return;
		StringBuilder b = new StringBuilder();
		switch (params.format) {
		case JSON:
			// Nothing was written since reset(), so "[]" is emitted to give "results" a value. For
			// example, a statement with no output gives "results":[],"status":"Success".
			if (!out.isModified()) {
				b.append("[]");
			} else if (errorMsg != null) {
				// When output was already written and the statement failed, "\n]" is appended
				// before the status fields.
				b.append("\n]");
			}
			b.append(",\n");
			b.append("\t\t\"status\":").append("\"").append(status).append("\"");
			if (errorMsg != null) {
				b.append(",\n");
				b.append("\t\t\"error\":").append("\"").append(JSONValue.escape(errorMsg)).append("\"\n");
			} else {
				b.append("\n");
			}
			b.append("\t}");
			break;
		case HTML:
			b.append("<h2>").append(status).append("</h2>\n");
			if (errorMsg != null) {
				b.append("<pre>").append(escapeHtml(errorMsg)).append("</pre>\n");
			}
			break;
		}
		out.write(b.toString().getBytes("utf-8"));
	}

	/**
	 * Utility function to print format dependent footer
	 * 
	 * @param out
	 *            The OutputStream to write to
	 * @param params
	 *            The Result-set parameters
	 * @throws IOException
	 */
	private void printFooter(OutputStream out, ResultSetParams params) throws IOException {
		if (!params.allowMulti)
			return;
		switch (params.format) {
		case JSON:
			out.write("\n]\n".getBytes("utf-8"));
			break;
		case HTML:
			out.write("</body></html>\n".getBytes("utf-8"));
			break;
		}
	}

	// Escapes text so it can be embedded in HTML output
	private static String escapeHtml(String s) {
		if (s == null)
			return null;
		// "&" is replaced first so the entities added afterwards are not escaped again.
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	/**
	 * Utility method to execute a query or queries.
	 * 
	 * @param q
	 *            Query in AQL
	 * @param params
	 *            Result format/parameters
	 * @param method
	 *            HTTP method type
	 * @return Response streaming the results
	 */
	protected Response execute(String q, final ResultSetParams params, final HttpHelper.Method method) {
		final String aql = Utils.strip(q);
		// Input that strips to null gives an empty 200 response without parsing.
		if (aql == null)
			return Response.ok().build();
		final List<AbstractAQLStatement> stmtList;
		try {
			stmtList = AbstractAQLStatement.parseMulti(aql);
		} catch (ParseException exn) {
			// Parse errors are raised before streaming starts, so they reach the client as a
			// wrapped error and not as part of the body.
			throw wrap(exn, params.format.toMediaType());
		}

		// Check for not-allowed queries
		if (!params.allowMulti && stmtList.size() > 1) {
			throw wrap(new UnsupportedOperationException("Multiple queries are disabled, enable with allowMulti=true"));
		}
		// This is checked from the flag alone, so allowMulti with CSV or TSV fails even for a
		// single statement.
		if (params.allowMulti && params.format != DataResource.QueryFormat.HTML
				&& params.format != DataResource.QueryFormat.JSON) {
			throw wrap(new UnsupportedOperationException(
					"Multiple queries are only available for HTML and JSON output formats"));
		}

		// Visitor that runs each statement
		final BaseStatementVisitor visitor = new BaseStatementVisitor(dataResource, schemaManager, backfillManager,
				nullWriter);

		visitor.setResultSetParams(params);
		visitor.setVerbosity(0);

		// The statements run only when the response body is written. Exceptions in single mode
		// surface during streaming, not from execute().
		final StreamingOutput stream = new StreamingOutput() {
			public void write(OutputStream os) throws java.io.IOException, javax.ws.rs.WebApplicationException {
				// We track whether the OutputStream has been modified, as this affects formatting of output for JSON
				// etc.
				OutputStreamWrapper out = new OutputStreamWrapper(os);
				visitor.setOutputStream(out);
				printHeader(out, params);
				boolean first = true;
				for (AbstractAQLStatement stmt : stmtList) {
					if (params.profileQuery)
						LatencyTracker.createTracker(params.format);
					LatencyTracker.current().pushState("Running AQL statement", new Object[0]);
					printDataHeader(out, params, stmt.toAQLString(), first);
					first = false;
					// This clears the flag set by the header bytes, so isModified() in printStatus
					// reflects only this statement's output.
					out.reset();
					// Test for illegal GET query
					if (method == HttpHelper.Method.GET && !(stmt instanceof AbstractQueryStatement)) {
						if (!params.allowMulti)
							throw HttpHelper.badRequest("No modifications allowed within GET method, use POST instead", params.format.toMediaType());
						printStatus(out, params, "Not acceptable",
								"No modifications allowed within GET method, use POST instead");
						continue;
					}

					try {
						stmt.accept(visitor);
					} catch (Exception exn) {
						// If we are in single query mode throw the exception
						// to the client
						if (!params.allowMulti)
							throw wrap(exn, params.format.toMediaType());
						else {
							printStatus(out, params, "Error", exn.getMessage());
						}
						// On break, printFooter still runs, so the multi-query output is closed.
						if (params.failOnError)
							break;
						// This skips the "Success" status that would otherwise follow the error
						// status.
						continue;
					} finally {
						// This runs even when the catch rethrows or breaks, so every pushed state
						// is popped and the tracker is removed. current() is used whether or not
						// profileQuery created a tracker.
						LatencyTracker.current().popState();
						LatencyTracker.deleteTracker();
					}
					printStatus(out, params, "Success", null);
				}
				printFooter(out, params);
			}
		};
		return Response.ok(stream).build();

	}

	protected ResultSetParams makeParams(DataResource.QueryFormat format, final UriInfo uriInfo) {
		ResultSetParams params = new ResultSetParams();
		try {
			params = ResultSetParams.extractAndMake(DataResource.getParamsFromUriInfo(uriInfo));
		} catch (UnsupportedEncodingException e) {
			throw wrap(e);
		}

		// Set query format if dictated by the request
		if (format != null)
			params.format = format;
		return params;
	}

	@GET
	@Produces("text/html")
	public Response getHTML(@QueryParam("q") String q, @Context final UriInfo uriInfo) {
		return execute(q, makeParams(DataResource.QueryFormat.HTML, uriInfo), HttpHelper.Method.GET);
	}

	@GET
	@Produces("application/json")
	public Response getJSON(@QueryParam("q") String q, @Context final UriInfo uriInfo) {
		return execute(q, makeParams(DataResource.QueryFormat.JSON, uriInfo), HttpHelper.Method.GET);
	}

	@GET
	@Produces({ "text/tab-separated-values", "text/tsv", "text/plain" })
	public Response getTSV(@QueryParam("q") String q, @Context final UriInfo uriInfo) {
		return execute(q, makeParams(DataResource.QueryFormat.TABBED, uriInfo), HttpHelper.Method.GET);
	}

	@GET
	@Produces("text/csv")
	public Response getCSV(@QueryParam("q") String q, @Context final UriInfo uriInfo) {
		return execute(q, makeParams(DataResource.QueryFormat.CSV, uriInfo), HttpHelper.Method.GET);
	}

	@POST
	@Produces("text/html")
	public Response postHTML(String q, @Context final UriInfo uriInfo) {
		return execute(q, makeParams(DataResource.QueryFormat.HTML, uriInfo), HttpHelper.Method.POST);
	}

	@POST
	@Produces("application/json")
	public Response postJSON(String q, @Context final UriInfo uriInfo) {
		return execute(q, makeParams(DataResource.QueryFormat.JSON, uriInfo), HttpHelper.Method.POST);
	}

	@POST
	@Produces("text/tab-separated-values")
	public Response postTSV(String q, @Context final UriInfo uriInfo) {
		return execute(q, makeParams(DataResource.QueryFormat.TABBED, uriInfo), HttpHelper.Method.POST);
	}

	@POST
	@Produces("text/csv")
	public Response postCSV(String q, @Context final UriInfo uriInfo) {
		return execute(q, makeParams(DataResource.QueryFormat.CSV, uriInfo), HttpHelper.Method.POST);
	}

	/**
	 * This counts bytes written since the last reset(). Zero-length writes leave the flag
	 * unchanged.
	 */
	protected class OutputStreamWrapper extends OutputStream {

		private final OutputStream out;

		public void reset() {
			modified = false;
		}

		private boolean modified = false;

		public boolean isModified() {
			return modified;
		}

		public OutputStreamWrapper(OutputStream out) {
			this.out = out;
		}

		@Override
		public void write(int b) throws IOException {
			out.write(b);
			modified = true;
		}

		@Override
		public void write(byte[] b) throws IOException {
			out.write(b);
			if (b.length > 0)
				modified = true;
		}

		@Override
		public void write(byte[] b, int off, int len) throws IOException {
			out.write(b, off, len);
			if (len > 0)
				modified = true;
		}
	}

}
