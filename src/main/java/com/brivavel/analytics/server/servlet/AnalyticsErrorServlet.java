/*
 * Answers every request routed to it, whatever the HTTP method, with the same fixed message and a
 * content length taken from that message.
 */
package com.brivavel.analytics.server.servlet;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Used to generate a generic error message.
 *  
 */
public class AnalyticsErrorServlet extends HttpServlet {

  public static final String GENERIC_ERR_MSG = "Internal server error, see https headers for msg and analytics logs for details";

  /**
   * Computed once from the plain ASCII message, so the character count matches the number of bytes
   * written.
   */
  private static final int errMsgLength = GENERIC_ERR_MSG.length();
  @Override
  protected void service(HttpServletRequest request,
      HttpServletResponse response) throws IOException, ServletException {
    
    PrintWriter writer = response.getWriter();
    writer.write(GENERIC_ERR_MSG);
    response.setContentLength(errMsgLength);
  }
}
