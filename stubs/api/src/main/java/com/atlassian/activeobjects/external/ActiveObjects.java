// Stand-in for the host's ActiveObjects service: the add-on's entity store.
package com.atlassian.activeobjects.external;

import com.atlassian.sal.api.transaction.TransactionCallback;

import net.java.ao.DBParam;
import net.java.ao.Query;
import net.java.ao.RawEntity;

/**
 * Creates, finds, counts and deletes the add-on's entities. Database errors come out unchecked.
 */
public interface ActiveObjects {

    <T> T executeInTransaction(TransactionCallback<T> callback);

    <T extends RawEntity<K>, K> T create(Class<T> type, DBParam... params);

    <T extends RawEntity<K>, K> T[] find(Class<T> type, Query query);

    <K> int count(Class<? extends RawEntity<K>> type, Query query);

    void delete(RawEntity<?>... entities);
}
