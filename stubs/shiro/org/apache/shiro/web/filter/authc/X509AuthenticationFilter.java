/*
 * Stand-in for Shiro's X.509 authentication filter: no served Shiro jar holds it.
 * Written for the shipped shiro.ini, from the project's callers (server.security.X509Realm).
 */
package org.apache.shiro.web.filter.authc;

import java.io.IOException;
import java.security.cert.X509Certificate;

import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletResponse;

import org.apache.shiro.authc.AuthenticationException;
import org.apache.shiro.authc.AuthenticationToken;
import org.apache.shiro.authc.x509.X509AuthenticationToken;
import org.apache.shiro.web.util.WebUtils;

/**
 * Logs in the subject with the client certificate chain the container puts in the request
 * attribute {@value #CERTIFICATE_ATTRIBUTE}. A request without a certificate goes on
 * unauthenticated, so it holds no roles.
 */
public class X509AuthenticationFilter extends AuthenticatingFilter {

  public static final String CERTIFICATE_ATTRIBUTE = "javax.servlet.request.X509Certificate";

  @Override
  protected AuthenticationToken createToken(ServletRequest request, ServletResponse response) {
    return new X509AuthenticationToken((X509Certificate[]) request.getAttribute(CERTIFICATE_ATTRIBUTE),
        getHost(request));
  }

  @Override
  protected boolean onAccessDenied(ServletRequest request, ServletResponse response) throws Exception {
    if (request.getAttribute(CERTIFICATE_ATTRIBUTE) == null) {
      return true;
    }
    return executeLogin(request, response);
  }

  @Override
  protected boolean onLoginFailure(AuthenticationToken token, AuthenticationException e,
      ServletRequest request, ServletResponse response) {
    try {
      WebUtils.toHttp(response).sendError(HttpServletResponse.SC_UNAUTHORIZED, e.getMessage());
    } catch (IOException ioe) {
      throw new AuthenticationException(ioe);
    }
    return false;
  }
}
