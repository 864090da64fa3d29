/*
 * Writes, counts, pages and deletes end-user audit entries, stored as MoLogEntity rows through
 * ActiveObjects, with each call in its own transaction. Counts and pages are both built by filter,
 * so getSize and getLogs agree for the same arguments. The number of pages is therefore the size
 * divided by 20, rounded up. Each username is stored twice, as given and lower-cased, and the
 * filter matches the lower-cased column, so searches ignore case.
 */
package com.lanvirio.twofactor.common;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.lanvirio.twofactor.crowd.common.entity.MoLogEntity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import net.java.ao.Query;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The end-user audit log on ActiveObjects. Filters are an action ("All Actions" or blank for any),
 * a period in days ("All Days" or blank for any), part of a username (case ignored) and part of an
 * IP address; pages hold 20 entries, newest first.
 */
public class MoAuditServiceImpl implements MoAuditService {

    private static final Log LOGGER = LogFactory.getLog(MoAuditServiceImpl.class);

    private static final int PAGE_SIZE = 20;

    /**
     * 24 * 60 * 60 * 1000; as a long, days multiplied by it cannot overflow int.
     */
    private static final long DAY_IN_MILLIS = 86400000L;

    private ActiveObjects ao;

    public MoAuditServiceImpl(ActiveObjects ao) {
        this.ao = ao;
    }

    @Override
    public void add(final String username, final String ipAddress, final Date dateTime, final String action, final String loginMethod) {
        // A failed write is logged, not thrown, so the caller carries on without an entry.
        try {
            ao.executeInTransaction(() -> {
                MoLogEntity moLogEntity = ao.create(MoLogEntity.class);
                moLogEntity.setUserName(username);
                // The English locale keeps lower-casing the same whatever the server's default
                // locale, which matters for letters such as the Turkish dotted I.
                moLogEntity.setLowerCaseUserName(StringUtils.lowerCase(username, Locale.ENGLISH));
                moLogEntity.setIpAddress(ipAddress);
                moLogEntity.setDateAndTime(dateTime);
                moLogEntity.setAction(action);
                moLogEntity.setLoginMethod(loginMethod);
                moLogEntity.save();
                return null;
            });
        } catch (Exception e) {
            LOGGER.error("Error in storing audit logs", e);
        }
    }

    @Override
    public List<MoLogEntity> all() {
        // Returns every entry, oldest first, with no filter and no paging.
        return ao.executeInTransaction(() -> Arrays.asList(ao.find(MoLogEntity.class, Query.select().order("DATE_AND_TIME ASC"))));
    }

    @Override
    public Integer getSize(String action, String period, String username, String ip) {
        return ao.executeInTransaction(() -> ao.count(MoLogEntity.class, filter(action, period, username, ip)));
    }

    /**
     * Page {@code offset} (from 1) of the filtered entries, or all of them when allLogs is -1.
     */
    @Override
    public List<MoLogEntity> getLogs(Integer offset, String action, String period, String username, String ip, Integer allLogs) {
        Query query = filter(action, period, username, ip).order("DATE_AND_TIME DESC");
        // allLogs must not be null; any value other than -1 pages the result.
        if (allLogs != -1) {
            // Example: offset 3 skips (3 - 1) * 20 = 40 entries and returns the 41st to the 60th
            // newest.
            query = query.offset((offset - 1) * PAGE_SIZE).limit(PAGE_SIZE);
        }
        // The lambda needs an effectively final reference, hence the copy.
        final Query pageQuery = query;
        return ao.executeInTransaction(() -> Arrays.asList(ao.find(MoLogEntity.class, pageQuery)));
    }

    /**
     * Deletes the entries older than the given number of days; 0 deletes every entry.
     */
    @Override
    public void delete(Integer days) {
        try {
            // Example: days 7 cuts at now minus 604800000 ms; an entry exactly at the cut stays.
            final Query query = days == 0 ? Query.select()
                    : Query.select().where("DATE_AND_TIME < ?", new Date(System.currentTimeMillis() - days * DAY_IN_MILLIS));
            ao.executeInTransaction(() -> {
                ao.delete(ao.find(MoLogEntity.class, query));
                return null;
            });
        } catch (Exception e) {
            LOGGER.error("Error in deleting audit logs", e);
        }
    }

    /**
     * Deletes the given number of oldest entries; nothing when it is not positive.
     */
    @Override
    public void deleteExcessLogs(Integer excessCount) {
        if (excessCount <= 0) {
            return;
        }
        ao.executeInTransaction(() -> {
            // Ordering oldest first with a limit removes exactly the surplus: excessCount 5
            // deletes the five oldest entries. Unlike add and delete, failures here reach the
            // caller.
            ao.delete(ao.find(MoLogEntity.class, Query.select().order("DATE_AND_TIME ASC").limit(excessCount)));
            return null;
        });
    }

    private Query filter(String action, String period, String username, String ip) {
        // The epoch start as the lower bound gives "any period" a condition every row meets, so
        // the SQL keeps one shape.
        Date from = new Date(0);
        if (StringUtils.isNotBlank(period) && !period.equals("All Days")) {
            // Example: "30" gives now minus 30 days; a period that is not a number throws
            // NumberFormatException to the caller.
            from = new Date(System.currentTimeMillis() - Long.parseLong(period.trim()) * DAY_IN_MILLIS);
        }
        // Wrapping in "%" gives substring matching, and a blank username or IP gives "%%", which
        // matches any non-null value; a "%" or "_" typed by the user acts as a wildcard.
        List<Object> params = new ArrayList<>(Arrays.asList(from, "%" + StringUtils.lowerCase(StringUtils.defaultString(username), Locale.ENGLISH) + "%",
                "%" + StringUtils.defaultString(ip) + "%"));
        // The placeholders take the params in list order, so the two must stay aligned.
        String where = "DATE_AND_TIME >= ? AND LOWER_CASE_USER_NAME LIKE ? AND IP_ADDRESS LIKE ?";
        if (StringUtils.isNotBlank(action) && !action.equals("All Actions")) {
            where += " AND ACTION = ?";
            params.add(action);
        }
        return Query.select().where(where, params.toArray());
    }
}
