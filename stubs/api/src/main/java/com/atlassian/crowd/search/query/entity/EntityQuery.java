// Stand-in for a search of users or groups (crowd search API).
package com.atlassian.crowd.search.query.entity;

import com.atlassian.crowd.embedded.api.Query;
import com.atlassian.crowd.search.EntityDescriptor;
import com.atlassian.crowd.search.query.entity.restriction.SearchRestriction;

/**
 * A search of one kind of entity, with an optional condition and a page. Built by QueryBuilder.
 *
 * @param <T> the result type
 */
public class EntityQuery<T> extends Query<T> {

    /** Max results value that asks for every result. */
    public static final int ALL_RESULTS = -1;

    private final EntityDescriptor entityDescriptor;
    private final SearchRestriction searchRestriction;

    public EntityQuery(Class<T> returnType, EntityDescriptor entityDescriptor, SearchRestriction searchRestriction,
                       int startIndex, int maxResults) {
        super(returnType, startIndex, maxResults);
        this.entityDescriptor = entityDescriptor;
        this.searchRestriction = searchRestriction;
    }

    public EntityDescriptor getEntityDescriptor() {
        return entityDescriptor;
    }

    /** The condition, or null for every entity. */
    public SearchRestriction getSearchRestriction() {
        return searchRestriction;
    }

    @Override
    public String toString() {
        return "EntityQuery[" + entityDescriptor + " where " + searchRestriction + " from " + getStartIndex()
                + " max " + getMaxResults() + "]";
    }
}
