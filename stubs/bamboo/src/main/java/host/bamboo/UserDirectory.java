// Stands in for the build server host's user directory, user manager and global permissions: users, groups
// and admins read from a plain users file (see stubs/bamboo/users.txt).
package host.bamboo;

import com.atlassian.bamboo.security.BambooPermissionManager;
import com.atlassian.bamboo.user.BambooUser;
import com.atlassian.bamboo.user.BambooUserManager;
import com.atlassian.crowd.embedded.api.Group;
import com.atlassian.crowd.embedded.api.User;
import com.atlassian.sal.api.user.UserKey;
import com.atlassian.sal.api.user.UserProfile;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.stream.Collectors;

/**
 * The host's users, read once from a file with one user a line:
 * {@code username:password:full name:e-mail:group,group:admin}. Lines starting with # are comments.
 * An admin administers the whole host.
 */
public class UserDirectory implements BambooUserManager, BambooPermissionManager {

    private final Map<String, HostUser> users = new TreeMap<>();

    public UserDirectory(Path usersFile) throws IOException {
        for (String line : Files.readAllLines(usersFile, StandardCharsets.UTF_8)) {
            if (line.isBlank() || line.startsWith("#")) {
                continue;
            }
            String[] field = line.split(":", -1);
            if (field.length != 6) {
                throw new IOException("Expected 6 fields separated by ':' in " + usersFile + ": " + line);
            }
            List<String> groups = Arrays.stream(field[4].split(",")).map(String::trim)
                    .filter(group -> !group.isEmpty()).collect(Collectors.toList());
            users.put(field[0], new HostUser(field[0], field[1], field[2], field[3], groups, Boolean.parseBoolean(field[5])));
        }
    }

    /** Returns the named user when the password is right, else null. */
    public HostUser authenticate(String username, String password) {
        HostUser user = users.get(username);
        return user != null && user.password.equals(password) ? user : null;
    }

    /** Returns the named user, or null. */
    public HostUser getUser(String username) {
        return username == null ? null : users.get(username);
    }

    public Collection<HostUser> getUsers() {
        return Collections.unmodifiableCollection(users.values());
    }

    /** Returns the names of every group, in name order. */
    public List<String> getGroupNames() {
        return new ArrayList<>(users.values().stream().flatMap(user -> user.groups.stream())
                .collect(Collectors.toCollection(TreeSet::new)));
    }

    @Override
    public BambooUser getBambooUser(String username) {
        return getUser(username);
    }

    @Override
    public Group getGroup(String groupName) {
        return getGroupNames().contains(groupName) ? new HostGroup(groupName) : null;
    }

    @Override
    public List<String> getMemberNamesAsList(Group group) {
        return group == null ? new ArrayList<>() : users.values().stream()
                .filter(user -> user.groups.contains(group.getName())).map(HostUser::getName).collect(Collectors.toList());
    }

    @Override
    public List<String> getGroupNamesAsList(BambooUser user) {
        return user == null || getUser(user.getName()) == null ? new ArrayList<>() : new ArrayList<>(getUser(user.getName()).groups);
    }

    @Override
    public Collection<String> getAdminUsers() {
        return users.values().stream().filter(user -> user.admin).map(HostUser::getName).collect(Collectors.toList());
    }

    /** The host grants admin rights to users, not groups. */
    @Override
    public Collection<String> getAdminGroups() {
        return new ArrayList<>();
    }

    @Override
    public boolean isAdmin(String username) {
        HostUser user = getUser(username);
        return user != null && user.admin;
    }

    @Override
    public boolean isSystemAdmin(String username) {
        return isAdmin(username);
    }

    /** A user of the host, seen through each of the host's user types. */
    public static final class HostUser implements BambooUser, User, UserProfile {
        private final String name;
        private final String password;
        private final String fullName;
        private final String email;
        private final List<String> groups;
        private final boolean admin;

        HostUser(String name, String password, String fullName, String email, List<String> groups, boolean admin) {
            this.name = name;
            this.password = password;
            this.fullName = fullName;
            this.email = email;
            this.groups = Collections.unmodifiableList(groups);
            this.admin = admin;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public String getUsername() {
            return name;
        }

        @Override
        public UserKey getUserKey() {
            return new UserKey(name);
        }

        @Override
        public String getFullName() {
            return fullName;
        }

        @Override
        public String getEmail() {
            return email;
        }

        @Override
        public String getEmailAddress() {
            return email;
        }

        @Override
        public boolean isEnabled() {
            return true;
        }

        @Override
        public boolean isActive() {
            return true;
        }

        public List<String> getGroups() {
            return groups;
        }

        public boolean isAdmin() {
            return admin;
        }
    }

    /** A group of the host. */
    public static final class HostGroup implements Group {
        private final String name;

        HostGroup(String name) {
            this.name = name;
        }

        @Override
        public String getName() {
            return name;
        }
    }
}
