/*
 * Authenticates any X.509 token by wrapping its principal and certificate with no further checks
 * here, and authorizes by looking up each principal's lowercased name in a map that
 * setCertificateRoles fills. Subject keys and role names are both stored in lower case. As a
 * result, subject matching ignores case, while role checks must use lowercase role names.
 */
package com.brivavel.analytics.server.security;

import java.security.Principal;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.shiro.authc.x509.X509AuthenticationInfo;
import org.apache.shiro.authc.x509.X509AuthenticationToken;
import org.apache.shiro.authz.AuthorizationInfo;
import org.apache.shiro.authz.SimpleAuthorizationInfo;
import org.apache.shiro.realm.x509.AbstractX509Realm;
import org.apache.shiro.subject.PrincipalCollection;

public class X509Realm extends AbstractX509Realm {

  /**
   * Keyed by lowercased certificate subject; each value is that subject's set of lowercased roles.
   */
  Map<String, Set<String>> subjectToRoles = new HashMap<String, Set<String>>();

  @Override
  protected X509AuthenticationInfo doGetX509AuthenticationInfo(
      X509AuthenticationToken token) {
    return new X509AuthenticationInfo(token.getPrincipal(), token
        .getX509Certificate(), Collections.<String>emptySet(), getClass()
        .getSimpleName());
  }

  @Override
  protected AuthorizationInfo doGetAuthorizationInfo(PrincipalCollection principals) {
    Set<String> roles = new HashSet<String>();
    for (Object p : principals) {      
      final Principal principal = (Principal) p;
      // The lookup ignores case because setCertificateRoles lowercased the keys; each principal
      // must be a java.security.Principal, or the cast above throws ClassCastException.
      Set<String> principalRoles = subjectToRoles.get(principal.getName().toLowerCase());
      if (principalRoles != null) {
        roles.addAll(principalRoles);
      }
    }
    return new SimpleAuthorizationInfo(roles);
  }
  
  @Override
  public Class getAuthenticationTokenClass() {
    return X509AuthenticationToken.class;
  }
  
  /**
   * Example: the entry "CN=Reports" -> " Admin, User " stores key "cn=reports" with roles
   * {"admin","user"}; a later key that differs only in case replaces the earlier roles.
   */
  public void setCertificateRoles(Map<String,String> certRoles) {
    for (Map.Entry<String,String> e: certRoles.entrySet()) {
      String subject = e.getKey().toLowerCase();
      // Spaces around the commas are dropped, so "admin, user" yields "admin" and "user".
      Set<String> roles = new HashSet<String>(Arrays.asList(e.getValue().toLowerCase().trim().split("\\s*,\\s*")));
      subjectToRoles.put(subject,roles);
    }
  }
}
