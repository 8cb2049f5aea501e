/*
 * Stand-in for Shiro's X.509 authentication info: no served Shiro jar holds the x509 packages.
 * Written from the project's callers (server.security.X509Realm).
 */
package org.apache.shiro.authc.x509;

import java.security.cert.X509Certificate;
import java.util.Set;

import org.apache.shiro.authc.SimpleAuthenticationInfo;

/**
 * Account data of a certificate: the certificate is the credential, so the default credentials
 * matcher accepts a token carrying an equal certificate.
 */
public class X509AuthenticationInfo extends SimpleAuthenticationInfo {

  /**
   * @param grantedIssuers issuers the account accepts; the project passes an empty set and
   *          nothing reads it
   */
  public X509AuthenticationInfo(Object principal, X509Certificate certificate, Set<?> grantedIssuers,
      String realmName) {
    super(principal, certificate, realmName);
  }
}
