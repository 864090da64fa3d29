// Stand-in for the identity server host's directory manager: directories and the users and groups in each.
package com.atlassian.crowd.manager.directory;

import com.atlassian.crowd.embedded.api.Directory;
import com.atlassian.crowd.exception.DirectoryNotFoundException;
import com.atlassian.crowd.search.query.entity.EntityQuery;

import java.util.List;

/**
 * Looks up the host's directories and searches the users and groups of one directory.
 */
public interface DirectoryManager {

    Directory findDirectoryByName(String name) throws DirectoryNotFoundException;

    /** Runs a user search (EntityDescriptor.user()) on the users of one directory. */
    <T> List<T> searchUsers(long directoryId, EntityQuery<T> query) throws DirectoryNotFoundException;

    /** Runs a group search (EntityDescriptor.group()) on the groups of one directory. */
    <T> List<T> searchGroups(long directoryId, EntityQuery<T> query) throws DirectoryNotFoundException;
}
