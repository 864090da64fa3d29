// Stand-in for the host's Spring bean that makes plugin modules; imported by the add-on's Spring configuration.
package com.atlassian.plugins.osgi.javaconfig.configs.beans;

/**
 * Imported by the add-on's configuration. The host start creates the add-on's modules itself, so
 * this bean does no work.
 */
public class ModuleFactoryBean {
}
