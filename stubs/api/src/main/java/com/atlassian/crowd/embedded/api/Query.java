// Stand-in for a search of the host's user directory (crowd embedded API): what to return and which page.
package com.atlassian.crowd.embedded.api;

/**
 * A directory search: the type of the results and the page of them wanted.
 *
 * @param <T> the result type
 */
public abstract class Query<T> {

    private final Class<T> returnType;
    private final int startIndex;
    private final int maxResults;

    protected Query(Class<T> returnType, int startIndex, int maxResults) {
        this.returnType = returnType;
        this.startIndex = startIndex;
        this.maxResults = maxResults;
    }

    public Class<T> getReturnType() {
        return returnType;
    }

    /** The index of the first result to return. */
    public int getStartIndex() {
        return startIndex;
    }

    /** The most results to return; {@code -1} for all of them. */
    public int getMaxResults() {
        return maxResults;
    }
}
