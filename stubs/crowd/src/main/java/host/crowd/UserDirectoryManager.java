// Host-side directory and application manager (plays the identity server host's DirectoryManager and ApplicationManager) over a UserDirectory.
package host.crowd;

import com.atlassian.crowd.embedded.api.Directory;
import com.atlassian.crowd.embedded.api.Group;
import com.atlassian.crowd.exception.ApplicationNotFoundException;
import com.atlassian.crowd.exception.DirectoryNotFoundException;
import com.atlassian.crowd.manager.application.ApplicationManager;
import com.atlassian.crowd.manager.directory.DirectoryManager;
import com.atlassian.crowd.model.application.Application;
import com.atlassian.crowd.model.application.ApplicationDirectoryMapping;
import com.atlassian.crowd.search.query.entity.EntityQuery;

import host.DirectoryCrowdService;
import host.UserDirectory;

import java.util.ArrayList;
import java.util.List;

/**
 * The directories are those the users of the {@link UserDirectory} are in, with ids 1, 2, ... in
 * name order. The host knows one application, {@value #APPLICATION_NAME}, which takes its users
 * from every directory.
 */
public class UserDirectoryManager implements DirectoryManager, ApplicationManager {

    public static final String APPLICATION_NAME = "crowd";

    private final UserDirectory users;

    public UserDirectoryManager(UserDirectory users) {
        this.users = users;
    }

    private List<Directory> findAllDirectories() {
        List<Directory> directories = new ArrayList<>();
        List<String> names = users.getDirectoryNames();
        for (int i = 0; i < names.size(); i++) {
            // Ids follow each name's position in the list, so they shift whenever a directory
            // appears in or vanishes from the users file, unlike the host, whose directory ids are
            // stored and stay the same.
            directories.add(new HostDirectory(i + 1L, names.get(i)));
        }
        return directories;
    }

    @Override
    public Directory findDirectoryByName(String name) throws DirectoryNotFoundException {
        for (Directory directory : findAllDirectories()) {
            if (directory.getName().equalsIgnoreCase(name)) {
                return directory;
            }
        }
        throw new DirectoryNotFoundException(name);
    }

    @Override
    public <T> List<T> searchUsers(long directoryId, EntityQuery<T> query) throws DirectoryNotFoundException {
        return search(directoryId, query);
    }

    @Override
    public <T> List<T> searchGroups(long directoryId, EntityQuery<T> query) throws DirectoryNotFoundException {
        return search(directoryId, query);
    }

    @Override
    public Application findByName(String name) throws ApplicationNotFoundException {
        if (!APPLICATION_NAME.equals(name)) {
            throw new ApplicationNotFoundException(name);
        }
        return findAll().get(0);
    }

    @Override
    public List<Application> findAll() {
        List<ApplicationDirectoryMapping> mappings = new ArrayList<>();
        for (Directory directory : findAllDirectories()) {
            mappings.add(() -> directory);
        }
        return List.of(new Application() {
            @Override
            public String getName() {
                return APPLICATION_NAME;
            }

            @Override
            public List<ApplicationDirectoryMapping> getApplicationDirectoryMappings() {
                return mappings;
            }
        });
    }

    /** Runs the search on the users of the directory and the groups they name, paged as the query asks. */
    private <T> List<T> search(long directoryId, EntityQuery<T> query) throws DirectoryNotFoundException {
        List<Directory> directories = findAllDirectories();
        if (directoryId < 1 || directoryId > directories.size()) {
            throw new DirectoryNotFoundException(String.valueOf(directoryId));
        }
        String name = directories.get((int) directoryId - 1).getName();
        List<UserDirectory.Account> members = new ArrayList<>();
        List<Group> groups = new ArrayList<>();
        for (UserDirectory.Account account : users.getUsers()) {
            if (account.getDirectoryName().equals(name)) {
                members.add(account);
            }
        }
        for (Group group : users.getGroups()) {
            if (members.stream().anyMatch(m -> m.getGroupNames().stream().anyMatch(group.getName()::equalsIgnoreCase))) {
                groups.add(group);
            }
        }
        return DirectoryCrowdService.search(query, members, groups);
    }

    /** A directory of the host. */
    private record HostDirectory(Long getId, String getName) implements Directory {

        @Override
        public String toString() {
            return getName;
        }
    }
}
