/*
 * Ties ServiceManager to the servlet container lifecycle, building the services and the
 * distributed server when the web application starts and releasing them when it stops.
 */
package com.brivavel.analytics.server;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

/**
 * A servlet version of {@link ServiceManager}
 * 
 */
public class ServletServiceManager extends ServiceManager implements ServletContextListener {

    @Override
    public void contextInitialized(ServletContextEvent arg0) {
        init();
        startDistributed();
    }

    @Override
    public void contextDestroyed(ServletContextEvent arg0) {
        destroy();
        stopDistributed();
    }
}
