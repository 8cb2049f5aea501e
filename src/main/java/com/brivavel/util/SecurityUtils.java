/*
 * Gates access by role with Apache Shiro: when Config's roleSecurity is off every call passes,
 * otherwise the current subject lacking the role gets an AuthorizationException.
 */
package com.brivavel.util;

import com.brivavel.analytics.config.Config;

import org.apache.shiro.authz.AuthorizationException;
import org.apache.shiro.subject.Subject;

public class SecurityUtils {

  public static void authorize(String requiredRole) throws AuthorizationException {
    if (!Config.getInstance().roleSecurity)
      return; // authorization disabled
    Subject currentUser = org.apache.shiro.SecurityUtils.getSubject();
    if (!currentUser.hasRole(requiredRole))
      throw new AuthorizationException("Current User is not permitted to access this resource");
  }
}
