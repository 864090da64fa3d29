// Stand-in for a search of group memberships (crowd search API).
package com.atlassian.crowd.search.query.membership;

import com.atlassian.crowd.embedded.api.Query;
import com.atlassian.crowd.search.EntityDescriptor;

/**
 * Finds the groups a named user or group belongs to (parents), or the members of a named group
 * (children). Built by QueryBuilder.
 *
 * @param <T> the result type
 */
public class MembershipQuery<T> extends Query<T> {

    private final EntityDescriptor entityToReturn;
    private final boolean findChildren;
    private final EntityDescriptor entityToMatch;
    private final String entityNameToMatch;

    public MembershipQuery(Class<T> returnType, EntityDescriptor entityToReturn, boolean findChildren,
                           EntityDescriptor entityToMatch, String entityNameToMatch, int startIndex, int maxResults) {
        super(returnType, startIndex, maxResults);
        this.entityToReturn = entityToReturn;
        this.findChildren = findChildren;
        this.entityToMatch = entityToMatch;
        this.entityNameToMatch = entityNameToMatch;
    }

    public EntityDescriptor getEntityToReturn() {
        return entityToReturn;
    }

    /** True for the members of the named entity, false for the groups it belongs to. */
    public boolean isFindChildren() {
        return findChildren;
    }

    public EntityDescriptor getEntityToMatch() {
        return entityToMatch;
    }

    public String getEntityNameToMatch() {
        return entityNameToMatch;
    }

    @Override
    public String toString() {
        return "MembershipQuery[" + entityToReturn + (findChildren ? " children of " : " parents of ")
                + entityToMatch + " " + entityNameToMatch + " from " + getStartIndex() + " max " + getMaxResults() + "]";
    }
}
