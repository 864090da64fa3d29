// Stand-in for the link between an application of the identity server host and one of its directories.
package com.atlassian.crowd.model.application;

import com.atlassian.crowd.embedded.api.Directory;

/**
 * A directory an application takes its users from.
 */
public interface ApplicationDirectoryMapping {

    Directory getDirectory();
}
