// Host-side user directory (plays the hosts' own user stores): users, passwords, groups and directories read from a plain text file.
package host;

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
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * The users of a stand-in host. The file has one user a line, fields separated by {@code |}:
 * <pre>
 * # username | password | full name | e-mail | groups | flags | directory
 * admin | secret | Ada Admin | admin@localhost | admins, users | admin | Internal Directory
 * </pre>
 * Groups are comma-separated; flags are {@code admin} and {@code inactive}; groups, flags and
 * directory may be left out (the directory is then {@value #DEFAULT_DIRECTORY}). Blank lines and
 * lines starting with # are skipped. Names are looked up ignoring case; lists are in name order.
 */
public class UserDirectory {

    public static final String DEFAULT_DIRECTORY = "Internal Directory";

    private final Map<String, Account> users = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    private final Map<String, DirectoryGroup> groups = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

    public UserDirectory(List<String> lines) {
        for (String line : lines) {
            if (line.isBlank() || line.trim().startsWith("#")) {
                continue;
            }
            String[] fields = line.split("\\|", -1);
            if (fields.length < 4) {
                throw new IllegalArgumentException("A user line needs at least 4 fields: " + line);
            }
            List<String> flags = list(field(fields, 5));
            String directory = field(fields, 6).isEmpty() ? DEFAULT_DIRECTORY : field(fields, 6);
            Account account = new Account(field(fields, 0), field(fields, 1), field(fields, 2), field(fields, 3),
                    list(field(fields, 4)), flags.contains("admin"), !flags.contains("inactive"), directory);
            users.put(account.getName(), account);
            for (String group : account.getGroupNames()) {
                groups.putIfAbsent(group, new DirectoryGroup(group));
            }
        }
    }

    /** Reads the directory from a file. */
    public static UserDirectory read(Path file) throws IOException {
        return new UserDirectory(Files.readAllLines(file, StandardCharsets.UTF_8));
    }

    /** Returns the named user, or null. */
    public Account getUser(String name) {
        return name == null ? null : users.get(name);
    }

    /** Returns the active user whose password matches, or null. */
    public Account authenticate(String name, String password) {
        Account account = getUser(name);
        return account != null && account.isActive() && account.password.equals(password) ? account : null;
    }

    public List<Account> getUsers() {
        return new ArrayList<>(users.values());
    }

    /** Returns the named group, or null. */
    public Group getGroup(String name) {
        return name == null ? null : groups.get(name);
    }

    public List<Group> getGroups() {
        return new ArrayList<>(groups.values());
    }

    /** Returns the members of the named group. */
    public List<Account> getMembers(String group) {
        List<Account> members = new ArrayList<>();
        for (Account account : users.values()) {
            if (account.getGroupNames().stream().anyMatch(group::equalsIgnoreCase)) {
                members.add(account);
            }
        }
        return members;
    }

    /** Returns the names of the directories the users are in. */
    public List<String> getDirectoryNames() {
        return users.values().stream().map(Account::getDirectoryName).distinct()
                .sorted(Comparator.naturalOrder()).toList();
    }

    private static String field(String[] fields, int index) {
        return index < fields.length ? fields[index].trim() : "";
    }

    private static List<String> list(String field) {
        return Arrays.stream(field.split(",")).map(String::trim).filter(s -> !s.isEmpty()).toList();
    }

    /** A user of the directory. */
    public static final class Account implements User, UserProfile {

        private final String name;
        private final String password;
        private final String fullName;
        private final String email;
        private final List<String> groupNames;
        private final boolean admin;
        private final boolean active;
        private final String directoryName;

        private Account(String name, String password, String fullName, String email, List<String> groupNames,
                        boolean admin, boolean active, String directoryName) {
            this.name = name;
            this.password = password;
            this.fullName = fullName;
            this.email = email;
            this.groupNames = groupNames;
            this.admin = admin;
            this.active = active;
            this.directoryName = directoryName;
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
        public boolean isActive() {
            return active;
        }

        public boolean isAdmin() {
            return admin;
        }

        public List<String> getGroupNames() {
            return groupNames;
        }

        public String getDirectoryName() {
            return directoryName;
        }

        @Override
        public String toString() {
            return name;
        }
    }

    /** A group named by the users of the directory. */
    public static final class DirectoryGroup implements Group {

        private final String name;

        private DirectoryGroup(String name) {
            this.name = name;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public String toString() {
            return name;
        }
    }
}
