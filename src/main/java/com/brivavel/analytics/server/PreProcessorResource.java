/*
 * Exposes pre-processor definitions over REST under the preprocessor path: listing, fetching,
 * creating and dropping them through the inherited schemaManager, and feeding uploaded zip
 * archives through one of them. Each handler calls SecurityUtils.authorize before it touches
 * schemaManager. Reads need schema-read, changes need schema-write, and uploads need table-write.
 * Failures become HTTP errors through the inherited wrap helpers. The upload handler flattens each
 * zip entry of each multipart part into one text line and passes the lines in order to the chosen
 * PreProcessor's process method, timing the work with a LatencyTracker that is deleted in a
 * finally block.
 */
package com.brivavel.analytics.server;

import com.brivavel.analytics.JsonHelper;
import com.brivavel.analytics.preprocess.PreProcessor;
import com.brivavel.analytics.preprocess.PreProcessorFactory;
import com.brivavel.util.SecurityUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.zip.ZipInputStream;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.UriInfo;

import net.minidev.json.JSONObject;
import net.minidev.json.JSONValue;

import org.apache.shiro.authz.AuthorizationException;
import org.apache.wink.common.model.multipart.InMultiPart;
import org.apache.wink.common.model.multipart.InPart;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path(PreProcessorResource.PATH)
public class PreProcessorResource extends TableResource {
  private static Logger logger = LoggerFactory.getLogger(PreProcessorResource.class);
  /**
   * Path segment for this resource; RemoteSchemaManager builds its pre-processor URLs from the
   * same constant, so its requests reach these routes.
   */
  public static final String PATH = "preprocessor";

  
  @GET
  @Produces(MediaType.APPLICATION_JSON)
  public String getPreProcessors() throws AuthorizationException {
    logger.info("get all pre-processors");
    try {
      SecurityUtils.authorize("schema-read");
      // A newline is appended so the JSON body ends with a line break.
      return JsonHelper.json(schemaManager.getPreProcessors()) + "\n";
    } 
    catch (Exception e) {
      throw wrap(e, MediaType.APPLICATION_JSON_TYPE);
    }
  }

  @GET
  @Path("/*/list")
  @Produces(MediaType.APPLICATION_JSON)
  public String listPreProcessors() throws AuthorizationException {
    logger.info("list all pre-processors");
    try {
      SecurityUtils.authorize("schema-read");
      return JsonHelper.json(schemaManager.listPreProcessors()) + "\n";
    } 
    catch (Exception e) {
      throw wrap(e, MediaType.APPLICATION_JSON_TYPE);
    }
  }
  

  /** Fetch a single pre-processor definition by name */
  @GET
  @Path("/{preprocessor}")
  @Produces(MediaType.APPLICATION_JSON)
  public String getPreProcessor(@PathParam("preprocessor") String preprocessorName) throws AuthorizationException {
    logger.info("get pre-processor '{}'", preprocessorName);
    // The name goes through checkPreProcessor before the caller's permission is checked.
    checkPreProcessor(preprocessorName);

    try {
      SecurityUtils.authorize("schema-read");
      return JsonHelper.json(schemaManager.getPreProcessor(preprocessorName)) + "\n";
    } 
    catch (Exception e) {
      throw wrap(e, MediaType.APPLICATION_JSON_TYPE);
    }
  }


  @POST
  @Path("/{preprocessor}")
  public void newPreProcessor(@PathParam("preprocessor") String preprocessorName, String preprocessorDefJSON) throws AuthorizationException {
    try {
      SecurityUtils.authorize("schema-write");
      // An existing name is refused with a bad-request error, so creation never replaces a stored
      // definition.
      if (schemaManager.containsPreProcessor(preprocessorName))
        throw HttpHelper.badRequest(null, "pre-processor '" + preprocessorName + "' already exists.");
    } catch (IOException | AuthorizationException exn) {
      throw wrap(exn, exn.getMessage());
    }
    try {
      // The body must parse to a JSON object; the path name overwrites any name field in it, so
      // the stored pre-processor always takes the name from the path.
      JSONObject json = (JSONObject) JSONValue.parseWithException(preprocessorDefJSON);
      json.put("name", preprocessorName);
      logger.info("make pre-processor {}", json);
      // The factory builds the PreProcessor from the JSON with access to schemaManager, and only a
      // successful build is stored.
      PreProcessor preprocessor = PreProcessorFactory.makeFromJSON(schemaManager, json);
      schemaManager.putPreProcessor(preprocessor);
    } catch (Exception e) {
      throw wrap(e);
    }
  }

  @PUT
  @Path("/{preprocessor}")
  public void putPreProcessor(@PathParam("preprocessor") String preprocessorName, String preprocessorDefJSON) throws AuthorizationException {
    // PUT runs the same code as POST, so it also refuses a name that already exists.
    newPreProcessor(preprocessorName, preprocessorDefJSON);
  }

  /** Drop a pre-processor */
  @DELETE
  @Path("/{preprocessor}")
  public void dropPreProcessor(@PathParam("preprocessor") String preprocessorName) throws AuthorizationException {
    checkPreProcessor(preprocessorName);
    
    try {
      SecurityUtils.authorize("schema-write");
      schemaManager.dropPreProcessor(preprocessorName);
    } catch (Exception e) {
      throw wrap(e);
    }
  }
  
  
  /**
   *  Process some raw data through a pre-processor
   *  
   *  */
   
  @Path("/{preprocessor}/zip")
  @POST
  @Consumes(MediaType.MULTIPART_FORM_DATA)  
  public String uploadFiles(@PathParam("preprocessor") String preprocessorName,
      @Context UriInfo uriInfo, InMultiPart inMultiPart) throws IOException, AuthorizationException {
    try {
      SecurityUtils.authorize("table-write");
    }
    catch (AuthorizationException exn) {
      throw wrap(exn, MediaType.APPLICATION_JSON_TYPE);
    }
    // Profiling starts only when the query string carries _profile=1; the report returned at the
    // end comes from LatencyTracker.current().
    if (uriInfo != null && "1".equals(uriInfo.getQueryParameters().getFirst("_profile"))) LatencyTracker.createTracker();
    LatencyTracker.current().pushState("uploading zip file into preprocessor %s", preprocessorName);
    try {
  
      // An unknown pre-processor gives 404 before any upload data is read.
      if (!schemaManager.containsPreProcessor(preprocessorName))
        throw HttpHelper.notFound("No such pre-processor '" + preprocessorName + "'");
      
      PreProcessor preprocessor = null;
      try {
        preprocessor = schemaManager.getPreProcessor(preprocessorName);
      }
      catch (Exception e) {
        // Build failures are reported as internal errors that carry the cause's message.
        throw HttpHelper.internalError(e, "Creating pre-processor '" + preprocessorName +  "': " + e.getMessage());
      }
      int parts = 0;
      int entries = 0;
      // sb gathers the text of all parts and entries, one output line per zip entry.
      StringBuilder sb = new StringBuilder();
      // Each zip entry becomes one line, its own lines joined by spaces
      while (inMultiPart.hasNext()) {
        InPart part = inMultiPart.next();
        java.io.InputStream is = part.getInputStream();
        ZipInputStream zis = new ZipInputStream(is);
        while (zis.getNextEntry() != null) { 
          // Reading zis yields only the current entry's bytes, so readLine stops at the entry's
          // end; closing this reader would also close zis and end the entry loop. Decoding uses
          // the platform default charset.
          BufferedReader r = new BufferedReader(new InputStreamReader(zis));
          String l = null;
          while( (l = r.readLine()) != null) {
              sb.append(l).append(" ");  
          }
          if (sb.length() > 0) {
            // Turns the last trailing space into a newline: lines 'a' and 'b' give 'a b ' and then
            // 'a b\n'.
            sb.setLength(sb.length() - 1);
            sb.append("\n");
          }
          entries++;
        }
        // The part's stream is closed once all its entries are read; parts and entries are only
        // counted for the log line below.
        is.close();
        parts++;
      }
      logger.info("Got a {} part {} entry request for pre-processor {}, length={}", parts, entries, preprocessorName, sb.length());
      String s = sb.toString();
      try {
        // String.split drops the trailing empty string left by the final newline, so 'a b\nc\n'
        // yields two lines; with no text at all it yields a single empty line.
        for (String line : s.split("\n")) {
          preprocessor.process(line);
        }
      } catch (Exception e) {
        throw wrap(e);
      }
      return LatencyTracker.current().report();
    } finally {
      // Runs on every exit from the try, including errors, so the tracker created above does not
      // outlive the request.
      LatencyTracker.deleteTracker();
    }
  }
  
  
}
