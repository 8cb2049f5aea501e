/*
 * Stand-in for Shiro's X.509 authentication token: no served Shiro jar holds the x509 packages.
 * Written from the project's callers (server.security.X509Realm) and the stand-in filter.
 */
package org.apache.shiro.authc.x509;

import java.security.cert.X509Certificate;

import javax.security.auth.x500.X500Principal;

import org.apache.shiro.authc.HostAuthenticationToken;

/**
 * A client certificate chain presented over TLS. The principal is the subject of the first
 * certificate, the credentials are that certificate.
 */
public class X509AuthenticationToken implements HostAuthenticationToken {

  private final X509Certificate[] chain;
  private final String host;

  public X509AuthenticationToken(X509Certificate[] chain, String host) {
    this.chain = chain;
    this.host = host;
  }

  public X509Certificate getX509Certificate() {
    return chain[0];
  }

  @Override
  public X500Principal getPrincipal() {
    return chain[0].getSubjectX500Principal();
  }

  @Override
  public Object getCredentials() {
    return chain[0];
  }

  @Override
  public String getHost() {
    return host;
  }
}
