// Stands in for the build server host's user manager and global permissions, over the host's user directory.
package host.bamboo;

import com.atlassian.bamboo.security.BambooPermissionManager;
import com.atlassian.bamboo.user.BambooUser;
import com.atlassian.bamboo.user.BambooUserManager;
import com.atlassian.crowd.embedded.api.Group;

import host.UserDirectory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

/**
 * The host's users and groups as the user manager gives them, and its admins: the directory's admin users
 * administer the whole host; no group grants admin rights.
 */
public class BambooUsers implements BambooUserManager, BambooPermissionManager {

    private final UserDirectory directory;

    public BambooUsers(UserDirectory directory) {
        this.directory = directory;
    }

    @Override
    public BambooUser getBambooUser(String username) {
        UserDirectory.Account account = directory.getUser(username);
        return account == null ? null : new BambooUser() {
            @Override
            public String getName() {
                return account.getName();
            }

            @Override
            public String getEmail() {
                return account.getEmail();
            }

            @Override
            public boolean isEnabled() {
                return account.isActive();
            }
        };
    }

    @Override
    public Group getGroup(String groupName) {
        return directory.getGroup(groupName);
    }

    @Override
    public List<String> getMemberNamesAsList(Group group) {
        return group == null ? new ArrayList<>()
                : directory.getMembers(group.getName()).stream().map(UserDirectory.Account::getName).collect(Collectors.toList());
    }

    @Override
    public List<String> getGroupNamesAsList(BambooUser user) {
        UserDirectory.Account account = user == null ? null : directory.getUser(user.getName());
        return account == null ? new ArrayList<>() : new ArrayList<>(account.getGroupNames());
    }

    @Override
    public Collection<String> getAdminUsers() {
        return directory.getUsers().stream().filter(UserDirectory.Account::isAdmin).map(UserDirectory.Account::getName)
                .collect(Collectors.toList());
    }

    @Override
    public Collection<String> getAdminGroups() {
        // Always empty in this stub, unlike Bamboo, which returns the groups granted the global
        // admin permission; here only users flagged admin in the directory count as admins.
        return new ArrayList<>();
    }

    @Override
    public boolean isAdmin(String username) {
        UserDirectory.Account account = directory.getUser(username);
        return account != null && account.isAdmin();
    }

    @Override
    public boolean isSystemAdmin(String username) {
        // Gives the same answer as isAdmin in this stub, while Bamboo checks the separate system
        // admin permission.
        return isAdmin(username);
    }
}
