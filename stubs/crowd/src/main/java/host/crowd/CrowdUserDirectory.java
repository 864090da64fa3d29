// Stand-in for the identity server host's user directories: its users, groups, directories and its own application.
package host.crowd;

import com.atlassian.crowd.embedded.api.CrowdService;
import com.atlassian.crowd.embedded.api.Directory;
import com.atlassian.crowd.embedded.api.Group;
import com.atlassian.crowd.embedded.api.Query;
import com.atlassian.crowd.embedded.api.User;
import com.atlassian.crowd.event.group.GroupCreatedEvent;
import com.atlassian.crowd.event.group.GroupDeletedEvent;
import com.atlassian.crowd.event.group.GroupMembershipCreatedEvent;
import com.atlassian.crowd.event.group.GroupMembershipDeletedEvent;
import com.atlassian.crowd.event.user.UserCreatedEvent;
import com.atlassian.crowd.event.user.UserRenamedEvent;
import com.atlassian.crowd.event.user.UsersDeletedEvent;
import com.atlassian.crowd.exception.ApplicationNotFoundException;
import com.atlassian.crowd.exception.DirectoryNotFoundException;
import com.atlassian.crowd.manager.application.ApplicationManager;
import com.atlassian.crowd.manager.directory.DirectoryManager;
import com.atlassian.crowd.model.application.Application;
import com.atlassian.crowd.model.application.ApplicationDirectoryMapping;
import com.atlassian.crowd.search.EntityDescriptor;
import com.atlassian.crowd.search.query.entity.EntityQuery;
import com.atlassian.crowd.search.query.entity.restriction.BooleanRestriction;
import com.atlassian.crowd.search.query.entity.restriction.PropertyRestriction;
import com.atlassian.crowd.search.query.entity.restriction.SearchRestriction;
import com.atlassian.crowd.search.query.membership.MembershipQuery;
import com.atlassian.sal.api.user.UserKey;
import com.atlassian.sal.api.user.UserProfile;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * The host's users, groups and directories, read from a plain file with one user a line:
 * {@code username | password | full name | e-mail | directory | admin (yes/no) | groups}. A group
 * belongs to the directory of the first user that names it. Each change publishes the host's event
 * for it to the listener given at construction. The host's one application, "crowd", is mapped to
 * every directory.
 */
public class CrowdUserDirectory implements CrowdService, DirectoryManager, ApplicationManager {

    /** The name of the host's own application. */
    public static final String APPLICATION_NAME = "crowd";

    private final Map<String, HostUser> users = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    private final Map<String, HostGroup> groups = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    private final Map<String, HostDirectory> directories = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    private final Consumer<Object> events;

    /**
     * Reads the users file; nothing is published while reading.
     *
     * @param file   the users file
     * @param events receives each event of a later change
     */
    public CrowdUserDirectory(Reader file, Consumer<Object> events) throws IOException {
        for (String line : new BufferedReader(file).lines().map(String::trim).collect(Collectors.toList())) {
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            String[] field = line.split("\\s*\\|\\s*", -1);
            HostUser user = newUser(field[0], field[1], field[2], field[3], field[4], "yes".equalsIgnoreCase(field[5]));
            for (String group : field[6].split("\\s*,\\s*")) {
                if (!group.isEmpty()) {
                    groups.computeIfAbsent(group, name -> new HostGroup(name, user.directory)).members.add(user.name);
                }
            }
        }
        this.events = events;
    }

    /** Returns the user of that name and password, or null. */
    public HostUser authenticate(String username, String password) {
        HostUser user = username == null ? null : users.get(username);
        return user != null && user.password.equals(password) ? user : null;
    }

    /** Returns the user of that name, or null. */
    public HostUser getUser(String username) {
        return username == null ? null : users.get(username);
    }

    /** Returns the number of users. */
    public int getUserCount() {
        return users.size();
    }

    /** Returns the names of the groups the user belongs to. */
    public List<String> getGroupNames(String username) {
        return groups.values().stream().filter(group -> group.members.contains(username))
                .map(Group::getName).collect(Collectors.toList());
    }

    /** Adds a user to a directory; publishes UserCreatedEvent. */
    public void addUser(String username, String password, String fullName, String email, String directory, boolean admin) {
        HostUser user = newUser(username, password, fullName, email, directory, admin);
        events.accept(new UserCreatedEvent(user.directory, user));
    }

    /** Renames a user, keeping its groups; publishes UserRenamedEvent. */
    public void renameUser(String oldUsername, String newUsername) {
        HostUser old = users.remove(oldUsername);
        HostUser user = newUser(newUsername, old.password, old.fullName, old.email, old.directory.name, old.admin);
        groups.values().stream().filter(group -> group.members.remove(old.name)).forEach(group -> group.members.add(newUsername));
        events.accept(new UserRenamedEvent(user, old.name));
    }

    /** Removes a user and its memberships; publishes UsersDeletedEvent. */
    public void removeUser(String username) {
        HostUser user = users.remove(username);
        groups.values().forEach(group -> group.members.remove(user.name));
        events.accept(new UsersDeletedEvent(user.directory, List.of(user.name)));
    }

    /** Adds a group to a directory; publishes GroupCreatedEvent. */
    public void addGroup(String groupName, String directory) {
        HostGroup group = new HostGroup(groupName, directories.get(directory));
        groups.put(groupName, group);
        events.accept(new GroupCreatedEvent(group.directory, group));
    }

    /** Removes a group; publishes GroupDeletedEvent. */
    public void removeGroup(String groupName) {
        groups.remove(groupName);
        events.accept(new GroupDeletedEvent(groupName));
    }

    /** Puts a user into a group; publishes GroupMembershipCreatedEvent. */
    public void addMembership(String username, String groupName) {
        groups.get(groupName).members.add(username);
        events.accept(new GroupMembershipCreatedEvent(username, groupName));
    }

    /** Takes a user out of a group; publishes GroupMembershipDeletedEvent. */
    public void removeMembership(String username, String groupName) {
        groups.get(groupName).members.remove(username);
        events.accept(new GroupMembershipDeletedEvent(username, groupName));
    }

    /**
     * Searches users or groups by a restriction on their properties (CONTAINS, ignoring case), or
     * the members or groups of a named entity; returns the entities or, for a String search, their
     * names, sorted by name.
     */
    @Override
    public <T> Iterable<T> search(Query<T> query) {
        if (query instanceof MembershipQuery) {
            MembershipQuery<T> membership = (MembershipQuery<T>) query;
            String name = membership.getEntityNameToMatch();
            Stream<? extends Named> found = membership.isFindChildren()
                    ? (membership.getEntityToReturn().getEntityType() == EntityDescriptor.Type.USER && groups.containsKey(name)
                            ? groups.get(name).members.stream().map(users::get) : Stream.empty())
                    : groups.values().stream().filter(group -> group.members.contains(name));
            return page(found, query);
        }
        return search(((EntityQuery<T>) query), users.values().stream(), groups.values().stream());
    }

    @Override
    public List<Directory> findAllDirectories() {
        return new ArrayList<>(directories.values());
    }

    @Override
    public Directory findDirectoryByName(String name) throws DirectoryNotFoundException {
        HostDirectory directory = directories.get(name);
        if (directory == null) {
            throw new DirectoryNotFoundException(name);
        }
        return directory;
    }

    @Override
    public <T> List<T> searchUsers(long directoryId, EntityQuery<T> query) throws DirectoryNotFoundException {
        HostDirectory directory = findDirectory(directoryId);
        return search(query, users.values().stream().filter(user -> user.directory == directory), Stream.empty());
    }

    @Override
    public <T> List<T> searchGroups(long directoryId, EntityQuery<T> query) throws DirectoryNotFoundException {
        HostDirectory directory = findDirectory(directoryId);
        return search(query, Stream.empty(), groups.values().stream().filter(group -> group.directory == directory));
    }

    @Override
    public Application findByName(String name) throws ApplicationNotFoundException {
        if (!APPLICATION_NAME.equalsIgnoreCase(name)) {
            throw new ApplicationNotFoundException(name);
        }
        return new Application() {
            @Override
            public String getName() {
                return APPLICATION_NAME;
            }

            @Override
            public List<ApplicationDirectoryMapping> getApplicationDirectoryMappings() {
                return directories.values().stream().map(directory -> (ApplicationDirectoryMapping) () -> directory)
                        .collect(Collectors.toList());
            }
        };
    }

    @Override
    public List<Application> findAll() {
        try {
            return List.of(findByName(APPLICATION_NAME));
        } catch (ApplicationNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private HostUser newUser(String username, String password, String fullName, String email, String directory,
                             boolean admin) {
        HostDirectory home = directories.computeIfAbsent(directory, name -> new HostDirectory(directories.size() + 1L, name));
        HostUser user = new HostUser(username, password, fullName, email, home, admin);
        users.put(username, user);
        return user;
    }

    private HostDirectory findDirectory(long directoryId) throws DirectoryNotFoundException {
        return directories.values().stream().filter(directory -> directory.id == directoryId).findFirst()
                .orElseThrow(() -> new DirectoryNotFoundException(String.valueOf(directoryId)));
    }

    private <T> List<T> search(EntityQuery<T> query, Stream<HostUser> userStream, Stream<HostGroup> groupStream) {
        Stream<? extends Named> found = query.getEntityDescriptor().getEntityType() == EntityDescriptor.Type.USER
                ? userStream : groupStream;
        return page(found.filter(entity -> matches(entity, query.getSearchRestriction())), query);
    }

    @SuppressWarnings("unchecked")
    private <T> List<T> page(Stream<? extends Named> found, Query<T> query) {
        Function<Named, Object> result = query.getReturnType() == String.class ? Named::getName : entity -> entity;
        return (List<T>) found.sorted(Comparator.comparing(Named::getName, String.CASE_INSENSITIVE_ORDER))
                .skip(query.getStartIndex())
                .limit(query.getMaxResults() < 0 ? Long.MAX_VALUE : query.getMaxResults())
                .map(result).collect(Collectors.toList());
    }

    private static boolean matches(Named entity, SearchRestriction restriction) {
        if (restriction == null) {
            return true;
        }
        if (restriction instanceof BooleanRestriction) {
            BooleanRestriction combined = (BooleanRestriction) restriction;
            Stream<SearchRestriction> parts = combined.getRestrictions().stream();
            return combined.getBooleanLogic() == BooleanRestriction.BooleanLogic.AND
                    ? parts.allMatch(part -> matches(entity, part)) : parts.anyMatch(part -> matches(entity, part));
        }
        PropertyRestriction<?> property = (PropertyRestriction<?>) restriction;
        String value = entity.getProperty(property.getProperty().getPropertyName());
        return value != null && value.toLowerCase(Locale.ROOT)
                .contains(String.valueOf(property.getValue()).toLowerCase(Locale.ROOT));
    }

    /** What users and groups have in common: a name and searchable properties. */
    private interface Named {
        String getName();

        String getProperty(String propertyName);
    }

    /** A directory of the host. */
    private static final class HostDirectory implements Directory {
        private final long id;
        private final String name;

        private HostDirectory(long id, String name) {
            this.id = id;
            this.name = name;
        }

        @Override
        public Long getId() {
            return id;
        }

        @Override
        public String getName() {
            return name;
        }
    }

    /** A user of the host; also its profile. */
    public static final class HostUser implements User, UserProfile, Named {
        private final String name;
        private final String password;
        private final String fullName;
        private final String email;
        private final HostDirectory directory;
        private final boolean admin;

        private HostUser(String name, String password, String fullName, String email, HostDirectory directory,
                         boolean admin) {
            this.name = name;
            this.password = password;
            this.fullName = fullName;
            this.email = email;
            this.directory = directory;
            this.admin = admin;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public String getEmailAddress() {
            return email;
        }

        @Override
        public boolean isActive() {
            return true;
        }

        @Override
        public UserKey getUserKey() {
            return new UserKey(name);
        }

        @Override
        public String getUsername() {
            return name;
        }

        @Override
        public String getEmail() {
            return email;
        }

        @Override
        public String getFullName() {
            return fullName;
        }

        public boolean isAdmin() {
            return admin;
        }

        @Override
        public String getProperty(String propertyName) {
            switch (propertyName) {
                case "name":
                    return name;
                case "email":
                    return email;
                case "firstName":
                    return fullName.split(" ")[0];
                case "lastName":
                    return fullName.substring(fullName.indexOf(' ') + 1);
                default:
                    return fullName;
            }
        }
    }

    /** A group of the host. */
    private static final class HostGroup implements Group, Named {
        private final String name;
        private final HostDirectory directory;
        private final Set<String> members = new LinkedHashSet<>();

        private HostGroup(String name, HostDirectory directory) {
            this.name = name;
            this.directory = directory;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public String getProperty(String propertyName) {
            return name;
        }
    }
}
