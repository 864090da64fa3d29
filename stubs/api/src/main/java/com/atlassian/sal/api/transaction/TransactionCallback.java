// Stand-in for the host's transaction callback (SAL): the work done inside a transaction.
package com.atlassian.sal.api.transaction;

/**
 * Work to run inside a transaction.
 *
 * @param <T> the result type
 */
public interface TransactionCallback<T> {

    T doInTransaction();
}
