// Stand-in for the builder of directory searches (crowd search API).
package com.atlassian.crowd.search.builder;

import com.atlassian.crowd.search.EntityDescriptor;
import com.atlassian.crowd.search.query.entity.EntityQuery;
import com.atlassian.crowd.search.query.entity.restriction.SearchRestriction;
import com.atlassian.crowd.search.query.membership.MembershipQuery;

/**
 * Builds searches in a fluent form, for example
 * {@code QueryBuilder.queryFor(User.class, EntityDescriptor.user()).with(r).startingAt(0).returningAtMost(20)}
 * or {@code QueryBuilder.queryFor(Group.class, EntityDescriptor.group()).parentsOf(EntityDescriptor.user())
 * .withName("jo").returningAtMost(-1)}.
 */
public final class QueryBuilder {

    private QueryBuilder() {
    }

    public static <T> PartialEntityQuery<T> queryFor(Class<T> returnType, EntityDescriptor entity) {
        return new PartialEntityQuery<>(returnType, entity);
    }

    /** An entity search being built; returningAtMost ends it. */
    public static final class PartialEntityQuery<T> {

        private final Class<T> returnType;
        private final EntityDescriptor entity;
        private SearchRestriction restriction;
        private int startIndex;

        private PartialEntityQuery(Class<T> returnType, EntityDescriptor entity) {
            this.returnType = returnType;
            this.entity = entity;
        }

        public PartialEntityQuery<T> with(SearchRestriction restriction) {
            this.restriction = restriction;
            return this;
        }

        public PartialEntityQuery<T> startingAt(int index) {
            this.startIndex = index;
            return this;
        }

        public EntityQuery<T> returningAtMost(int maxResults) {
            return new EntityQuery<>(returnType, entity, restriction, startIndex, maxResults);
        }

        /** Turns the search into one for the groups the named entity belongs to. */
        public PartialMembershipQuery<T> parentsOf(EntityDescriptor entityToMatch) {
            return new PartialMembershipQuery<>(returnType, entity, false, entityToMatch);
        }

        /** Turns the search into one for the members of the named group. */
        public PartialMembershipQuery<T> childrenOf(EntityDescriptor entityToMatch) {
            return new PartialMembershipQuery<>(returnType, entity, true, entityToMatch);
        }
    }

    /** A membership search being built; returningAtMost ends it. */
    public static final class PartialMembershipQuery<T> {

        private final Class<T> returnType;
        private final EntityDescriptor entityToReturn;
        private final boolean findChildren;
        private final EntityDescriptor entityToMatch;
        private String name;

        private PartialMembershipQuery(Class<T> returnType, EntityDescriptor entityToReturn, boolean findChildren,
                                       EntityDescriptor entityToMatch) {
            this.returnType = returnType;
            this.entityToReturn = entityToReturn;
            this.findChildren = findChildren;
            this.entityToMatch = entityToMatch;
        }

        public PartialMembershipQuery<T> withName(String name) {
            this.name = name;
            return this;
        }

        public MembershipQuery<T> returningAtMost(int maxResults) {
            // The start index is always 0 in this stub, unlike crowd's builder, which also lets a
            // membership search set startingAt.
            return new MembershipQuery<>(returnType, entityToReturn, findChildren, entityToMatch, name, 0, maxResults);
        }
    }
}
