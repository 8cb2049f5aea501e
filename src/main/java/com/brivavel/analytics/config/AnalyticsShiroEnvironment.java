/*
 * Points Shiro at the shiro.ini file inside the configured base directory, in place of its default
 * INI locations.
 */
package com.brivavel.analytics.config;

import java.io.File;

import org.apache.shiro.web.env.IniWebEnvironment;

public class AnalyticsShiroEnvironment extends IniWebEnvironment {
    @Override
    public String[] getConfigLocations() {
        String shiroConfigPath = new File(Config.getConfigPath(), "shiro.ini").toURI().toString();
        return new String[]{shiroConfigPath};
    }
}
