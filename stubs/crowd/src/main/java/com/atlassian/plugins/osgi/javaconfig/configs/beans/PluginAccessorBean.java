// Stand-in for the host's Spring bean that gives access to the installed plugins; imported by the add-on's Spring configuration.
package com.atlassian.plugins.osgi.javaconfig.configs.beans;

/**
 * Imported by the add-on's configuration. Nothing in the add-on looks up other plugins, so this
 * bean does no work.
 */
public class PluginAccessorBean {
}
