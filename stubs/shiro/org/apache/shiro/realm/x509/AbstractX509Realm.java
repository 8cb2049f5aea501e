/*
 * Stand-in for Shiro's abstract X.509 realm: no served Shiro jar holds the x509 packages.
 * Written from the project's callers (server.security.X509Realm).
 */
package org.apache.shiro.realm.x509;

import org.apache.shiro.authc.AuthenticationInfo;
import org.apache.shiro.authc.AuthenticationToken;
import org.apache.shiro.authc.x509.X509AuthenticationInfo;
import org.apache.shiro.authc.x509.X509AuthenticationToken;
import org.apache.shiro.realm.AuthorizingRealm;

/**
 * A realm that authenticates X.509 certificate tokens; subclasses look up the account.
 */
public abstract class AbstractX509Realm extends AuthorizingRealm {

  @Override
  protected AuthenticationInfo doGetAuthenticationInfo(AuthenticationToken token) {
    return doGetX509AuthenticationInfo((X509AuthenticationToken) token);
  }

  protected abstract X509AuthenticationInfo doGetX509AuthenticationInfo(X509AuthenticationToken token);
}
