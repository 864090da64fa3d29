// Stand-in for an application known to the identity server host.
package com.atlassian.crowd.model.application;

import java.util.List;

/**
 * An application and the directories it takes its users from.
 */
public interface Application {

    String getName();

    List<ApplicationDirectoryMapping> getApplicationDirectoryMappings();
}
