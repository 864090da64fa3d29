// Stand-in for the identity server host's user directories as they change: the users file is read again and the host's user and group events are published.
package host.crowd;

import com.atlassian.crowd.embedded.api.Group;
import com.atlassian.crowd.event.group.GroupCreatedEvent;
import com.atlassian.crowd.event.group.GroupDeletedEvent;
import com.atlassian.crowd.event.group.GroupMembershipCreatedEvent;
import com.atlassian.crowd.event.group.GroupMembershipDeletedEvent;
import com.atlassian.crowd.event.user.UserCreatedEvent;
import com.atlassian.crowd.event.user.UsersDeletedEvent;
import com.atlassian.crowd.exception.DirectoryNotFoundException;

import host.UserDirectory;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The users of the users file (format of {@link UserDirectory}). The file is checked every second;
 * when its text has changed it is read again, and each change is published: GroupCreatedEvent (in
 * the directory of the group's first member), UserCreatedEvent, GroupMembershipCreatedEvent (new
 * users' memberships too), GroupMembershipDeletedEvent of users that stay, UsersDeletedEvent,
 * GroupDeletedEvent.
 */
public class CrowdUserDirectory extends UserDirectory {

    private static final Log LOGGER = LogFactory.getLog(CrowdUserDirectory.class);

    private final Path file;
    private final Consumer<Object> events;
    private final ScheduledExecutorService watch = Executors.newSingleThreadScheduledExecutor(task -> {
        Thread thread = new Thread(task, "crowd-users-file");
        thread.setDaemon(true);
        return thread;
    });
    private List<String> lines;
    private volatile UserDirectory current;

    /**
     * Reads the file and watches it.
     *
     * @param file   the users file
     * @param events receives the event of each later change
     */
    public CrowdUserDirectory(Path file, Consumer<Object> events) throws IOException {
        super(List.of());
        this.file = file;
        this.events = events;
        lines = Files.readAllLines(file, StandardCharsets.UTF_8);
        current = new UserDirectory(lines);
        watch.scheduleWithFixedDelay(this::reload, 1, 1, TimeUnit.SECONDS);
    }

    /** Reads the file again if its text has changed, and publishes the changes. */
    public synchronized void reload() {
        try {
            List<String> read = Files.readAllLines(file, StandardCharsets.UTF_8);
            if (read.equals(lines)) {
                return;
            }
            lines = read;
            UserDirectory old = current;
            current = new UserDirectory(read);
            publishChanges(old, current);
        } catch (IOException | DirectoryNotFoundException | RuntimeException e) {
            LOGGER.error("Users file " + file + " not read", e);
        }
    }

    /** Stops watching the file. */
    public void close() {
        watch.shutdownNow();
    }

    private void publishChanges(UserDirectory old, UserDirectory now) throws DirectoryNotFoundException {
        UserDirectoryManager oldDirectories = new UserDirectoryManager(old);
        UserDirectoryManager newDirectories = new UserDirectoryManager(now);
        for (Group group : now.getGroups()) {
            if (old.getGroup(group.getName()) == null) {
                String directory = now.getMembers(group.getName()).get(0).getDirectoryName();
                events.accept(new GroupCreatedEvent(newDirectories.findDirectoryByName(directory), group));
            }
        }
        for (Account user : now.getUsers()) {
            if (old.getUser(user.getName()) == null) {
                events.accept(new UserCreatedEvent(newDirectories.findDirectoryByName(user.getDirectoryName()), user));
            }
        }
        for (Account user : now.getUsers()) {
            for (String group : user.getGroupNames()) {
                if (!isMember(old, user.getName(), group)) {
                    events.accept(new GroupMembershipCreatedEvent(user.getName(), group));
                }
            }
        }
        for (Account user : old.getUsers()) {
            for (String group : user.getGroupNames()) {
                if (now.getUser(user.getName()) != null && !isMember(now, user.getName(), group)) {
                    events.accept(new GroupMembershipDeletedEvent(user.getName(), group));
                }
            }
        }
        for (Account user : old.getUsers()) {
            if (now.getUser(user.getName()) == null) {
                events.accept(new UsersDeletedEvent(oldDirectories.findDirectoryByName(user.getDirectoryName()),
                        List.of(user.getName())));
            }
        }
        for (Group group : old.getGroups()) {
            if (now.getGroup(group.getName()) == null) {
                events.accept(new GroupDeletedEvent(group.getName()));
            }
        }
    }

    private static boolean isMember(UserDirectory directory, String username, String group) {
        Account user = directory.getUser(username);
        return user != null && user.getGroupNames().stream().anyMatch(group::equalsIgnoreCase);
    }

    @Override
    public Account getUser(String name) {
        return current.getUser(name);
    }

    @Override
    public Account authenticate(String name, String password) {
        return current.authenticate(name, password);
    }

    @Override
    public List<Account> getUsers() {
        return current.getUsers();
    }

    @Override
    public Group getGroup(String name) {
        return current.getGroup(name);
    }

    @Override
    public List<Group> getGroups() {
        return current.getGroups();
    }

    @Override
    public List<Account> getMembers(String group) {
        return current.getMembers(group);
    }

    @Override
    public List<String> getDirectoryNames() {
        return current.getDirectoryNames();
    }
}
