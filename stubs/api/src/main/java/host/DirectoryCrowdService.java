// Host-side user directory service (plays the host's crowd embedded CrowdService): searches a UserDirectory.
package host;

import com.atlassian.crowd.embedded.api.CrowdService;
import com.atlassian.crowd.embedded.api.Group;
import com.atlassian.crowd.embedded.api.Query;
import com.atlassian.crowd.search.EntityDescriptor;
import com.atlassian.crowd.search.query.entity.EntityQuery;
import com.atlassian.crowd.search.query.entity.restriction.BooleanRestriction;
import com.atlassian.crowd.search.query.entity.restriction.PropertyRestriction;
import com.atlassian.crowd.search.query.entity.restriction.SearchRestriction;
import com.atlassian.crowd.search.query.membership.MembershipQuery;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Answers user and group searches and membership searches (the groups of a user, the users of a
 * group) from a {@link UserDirectory}, in name order and paged as the query asks.
 */
public class DirectoryCrowdService implements CrowdService {

    private final UserDirectory directory;

    public DirectoryCrowdService(UserDirectory directory) {
        this.directory = directory;
    }

    @Override
    public <T> Iterable<T> search(Query<T> query) {
        if (query instanceof MembershipQuery) {
            return page(query, memberships((MembershipQuery<T>) query));
        }
        return search((EntityQuery<T>) query, directory.getUsers(), directory.getGroups());
    }

    /** Runs an entity search on the given users and groups (for example those of one directory). */
    public static <T> List<T> search(EntityQuery<T> query, List<UserDirectory.Account> users, List<Group> groups) {
        List<Object> found = new ArrayList<>();
        for (Object entity : query.getEntityDescriptor().getEntityType() == EntityDescriptor.Type.USER ? users : groups) {
            if (query.getSearchRestriction() == null || matches(query.getSearchRestriction(), entity)) {
                found.add(entity);
            }
        }
        return page(query, found);
    }

    private static <T> List<T> page(Query<T> query, List<?> found) {
        int from = Math.min(Math.max(query.getStartIndex(), 0), found.size());
        int to = query.getMaxResults() < 0 ? found.size()
                : (int) Math.min(found.size(), (long) from + query.getMaxResults());
        List<T> page = new ArrayList<>();
        for (Object entity : found.subList(from, to)) {
            page.add(query.getReturnType().cast(entity));
        }
        return page;
    }

    private List<Object> memberships(MembershipQuery<?> query) {
        List<Object> found = new ArrayList<>();
        boolean usersOfGroup = query.isFindChildren()
                && query.getEntityToMatch().getEntityType() == EntityDescriptor.Type.GROUP
                && query.getEntityToReturn().getEntityType() == EntityDescriptor.Type.USER;
        boolean groupsOfUser = !query.isFindChildren()
                && query.getEntityToMatch().getEntityType() == EntityDescriptor.Type.USER
                && query.getEntityToReturn().getEntityType() == EntityDescriptor.Type.GROUP;
        if (usersOfGroup) {
            found.addAll(directory.getMembers(query.getEntityNameToMatch()));
        } else if (groupsOfUser) {
            UserDirectory.Account user = directory.getUser(query.getEntityNameToMatch());
            for (Group group : directory.getGroups()) {
                if (user != null && user.getGroupNames().stream().anyMatch(group.getName()::equalsIgnoreCase)) {
                    found.add(group);
                }
            }
        }
        return found;
    }

    private static boolean matches(SearchRestriction restriction, Object entity) {
        // Every boolean restriction is treated as OR here and is true when any part matches. In
        // Crowd, a BooleanRestriction can also be AND, which needs every part to match.
        if (restriction instanceof BooleanRestriction) {
            for (SearchRestriction part : ((BooleanRestriction) restriction).getRestrictions()) {
                if (matches(part, entity)) {
                    return true;
                }
            }
            return false;
        }
        PropertyRestriction<?> property = (PropertyRestriction<?>) restriction;
        String value = value(entity, property.getProperty().getPropertyName());
        // The match mode is ignored here, so every property restriction is a case-insensitive
        // substring test. Crowd honours the restriction's match mode, for example exact match or
        // starts-with.
        return value != null && value.toLowerCase(Locale.ROOT)
                .contains(String.valueOf(property.getValue()).toLowerCase(Locale.ROOT));
    }

    /** The value of a searchable property; a first name is the first word of the full name, a last name the rest. */
    private static String value(Object entity, String propertyName) {
        if (entity instanceof Group) {
            return "name".equals(propertyName) ? ((Group) entity).getName() : null;
        }
        UserDirectory.Account user = (UserDirectory.Account) entity;
        String fullName = user.getFullName();
        int space = fullName.indexOf(' ');
        switch (propertyName) {
            case "name":
                return user.getName();
            case "email":
                return user.getEmail();
            case "displayName":
                return fullName;
            case "firstName":
                return space < 0 ? fullName : fullName.substring(0, space);
            case "lastName":
                return space < 0 ? "" : fullName.substring(space + 1);
            default:
                return null;
        }
    }
}
