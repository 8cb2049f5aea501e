/*
 * Serves an HTTP GET on the config path that reports server settings as one JSON string: the read,
 * write and schema-change permission flags, a nested version object, and one boolean per
 * compatibility option. The object is rebuilt from Config.getInstance() on every request, with no
 * state kept between calls.
 */
package com.brivavel.analytics.server;

import com.brivavel.analytics.config.CompatibilityOptions;
import com.brivavel.analytics.config.Config;
import com.brivavel.analytics.config.Version;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

import net.minidev.json.JSONObject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path(ConfigResource.PATH)
public class ConfigResource extends TableResource {
  private static final Logger logger = LoggerFactory.getLogger(ConfigResource.class);

  public static final String PATH = "config";

  @GET
  @Produces(MediaType.APPLICATION_JSON)
  public String getProperties() {
    logger.debug("describe config");
    try {
      Config config = Config.getInstance();
      JSONObject ret = new JSONObject();
      ret.put("permit_writes", config.permitWrites);
      ret.put("permit_reads", config.permitReads);
      ret.put("permit_schema_change", config.permitSchemaChange);
      JSONObject version = new JSONObject();
      version.put("name", Version.name);
      version.put("hg", Version.hg);
      version.put("date", Version.date);
      ret.put("version", version);
      // An option missing from the config is reported as false, so every known option always
      // appears in the response.
      for (String option : CompatibilityOptions.options) {
        ret.put(option, config.getPropertyBoolean(option, false));
      }
      return ret.toJSONString();
    }
    catch (Exception exn) {
      // Any failure is passed to the inherited wrap with the JSON media type, and its result is
      // thrown.
      throw wrap(exn, MediaType.APPLICATION_JSON_TYPE);
    }
  }

}
