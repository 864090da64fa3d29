// Stand-in for the kind of directory entity a search is about (crowd search API).
package com.atlassian.crowd.search;

/**
 * Names the kind of entity a search looks at: users or groups.
 */
public final class EntityDescriptor {

    /** The kinds of directory entities. */
    public enum Type {
        USER, GROUP
    }

    private static final EntityDescriptor USER = new EntityDescriptor(Type.USER);
    private static final EntityDescriptor GROUP = new EntityDescriptor(Type.GROUP);

    private final Type entityType;

    private EntityDescriptor(Type entityType) {
        this.entityType = entityType;
    }

    public static EntityDescriptor user() {
        return USER;
    }

    public static EntityDescriptor group() {
        return GROUP;
    }

    public Type getEntityType() {
        return entityType;
    }

    @Override
    public String toString() {
        return entityType.name();
    }
}
