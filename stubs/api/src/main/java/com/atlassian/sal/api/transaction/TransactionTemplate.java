// Stand-in for the host's transaction template (SAL).
package com.atlassian.sal.api.transaction;

/**
 * Runs a callback inside a transaction.
 */
public interface TransactionTemplate {

    <T> T execute(TransactionCallback<T> callback);
}
