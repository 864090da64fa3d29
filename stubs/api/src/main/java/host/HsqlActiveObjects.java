// Host-side ActiveObjects service (plays the host's entity store); the work is done by net.java.ao on an in-memory HSQLDB.
package host;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.sal.api.transaction.TransactionCallback;

import java.sql.SQLException;
import java.util.concurrent.atomic.AtomicInteger;

import net.java.ao.DBParam;
import net.java.ao.EntityManager;
import net.java.ao.Query;
import net.java.ao.RawEntity;
import net.java.ao.Transaction;
import net.java.ao.builder.EntityManagerBuilder;
import net.java.ao.schema.Case;
import net.java.ao.schema.UnderscoreFieldNameConverter;
import net.java.ao.schema.UnderscoreTableNameConverter;

/**
 * Keeps the add-on's entities in a fresh in-memory HSQLDB database of its own. Tables and columns
 * get upper-case underscore names (getDateAndTime is DATE_AND_TIME), as the add-on's queries
 * expect. SQL errors come out as IllegalStateException.
 */
public class HsqlActiveObjects implements ActiveObjects {

    private static final AtomicInteger DATABASES = new AtomicInteger();

    private final EntityManager entityManager;

    /** Creates the database and the tables of the given entity types. */
    @SafeVarargs
    public HsqlActiveObjects(Class<? extends RawEntity<?>>... entityTypes) {
        // Tables get no prefix here, whereas ActiveObjects gives each add-on's tables a prefix of
        // its own that starts with AO_.
        entityManager = EntityManagerBuilder.url("jdbc:hsqldb:mem:ao" + DATABASES.incrementAndGet())
                .username("SA").password("").none()
                .tableNameConverter(new UnderscoreTableNameConverter(Case.UPPER))
                .fieldNameConverter(new UnderscoreFieldNameConverter(Case.UPPER))
                .build();
        try {
            entityManager.migrate(entityTypes);
        } catch (SQLException e) {
            throw new IllegalStateException("Could not create the entity tables", e);
        }
    }

    @Override
    public <T> T executeInTransaction(TransactionCallback<T> callback) {
        return sql(() -> new Transaction<T>(entityManager) {
            @Override
            protected T run() {
                return callback.doInTransaction();
            }
        }.execute());
    }

    @Override
    public <T extends RawEntity<K>, K> T create(Class<T> type, DBParam... params) {
        return sql(() -> entityManager.create(type, params));
    }

    @Override
    public <T extends RawEntity<K>, K> T[] find(Class<T> type, Query query) {
        return sql(() -> entityManager.find(type, query));
    }

    @Override
    public <K> int count(Class<? extends RawEntity<K>> type, Query query) {
        return sql(() -> entityManager.count(type, query));
    }

    @Override
    public void delete(RawEntity<?>... entities) {
        sql(() -> {
            entityManager.delete(entities);
            return null;
        });
    }

    /** Database work that may fail with an SQLException. */
    private interface SqlWork<T> {
        T run() throws SQLException;
    }

    private static <T> T sql(SqlWork<T> work) {
        try {
            return work.run();
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }
}
