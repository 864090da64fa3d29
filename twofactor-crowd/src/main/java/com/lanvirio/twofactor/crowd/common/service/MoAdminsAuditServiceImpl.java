/*
 * Stores and reads the admin audit trail kept in the MoAdminsLogEntity table through
 * ActiveObjects. add writes one row that holds each text value twice, once as given and once
 * lowercased. getSize counts rows and getLogs returns rows, both filtered by action, a look-back
 * in days, and substrings of performed-on, performed-by and details; all and deleteLogs work on
 * every row. getSize and getLogs first write the cut-off date and the lowercased filters into
 * instance fields, and the queries then read those fields, so the fields hold whatever the most
 * recent of these calls set. getSize calls ao.count directly, while the other methods run their
 * work inside executeInTransaction.
 */
package com.lanvirio.twofactor.crowd.common.service;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.sal.api.transaction.TransactionCallback;
import com.lanvirio.twofactor.crowd.common.MoTwoFactorCommonPluginSettings;
import com.lanvirio.twofactor.crowd.common.entity.MoAdminsLogEntity;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import net.java.ao.DBParam;
import net.java.ao.Query;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

@SuppressWarnings("ALL")
public class MoAdminsAuditServiceImpl implements MoAdminsAuditService {

    private final static Log LOGGER = LogFactory.getLog(MoAdminsAuditServiceImpl.class);

    private MoTwoFactorCommonPluginSettings settings;
    /**
     * Used by the anonymous transaction callbacks, which call create, find and delete on it.
     */
    public ActiveObjects ao;

    /**
     * Cut-off date and lowercased filter text from the latest getSize or getLogs call. They start
     * null and are always set before any query in those methods reads them.
     */
    private Date period;
    private String adminsAuditLogPerformedBy;
    private String adminsAuditLogPerformedOn;
    private String adminsAuditLogsDetails;

    public MoAdminsAuditServiceImpl(ActiveObjects ao, MoTwoFactorCommonPluginSettings settings) {
        this.settings = settings;
        this.ao = ao;
    }

    @Override
    public void add(final String performedOn, final String performedBy, final Date dateTime, final String action, final String details) {
        try {
            // The parameters are declared final because this anonymous callback reads them.
            ao.executeInTransaction(new TransactionCallback<Void>() {
                @Override
                public Void doInTransaction() {
                    // An empty DBParam array gives no initial column values; every column is
                    // filled by the setters below.
                    final MoAdminsLogEntity moAdminsLogEntity = ao.create(MoAdminsLogEntity.class, new DBParam[0]);
                    LOGGER.debug("perfomedOn :" + performedOn + " \n performedBy" + performedBy);

                    moAdminsLogEntity.setAction(action);
                    moAdminsLogEntity.setDateAndTime(dateTime);
                    moAdminsLogEntity.setMoreDetails(details);
                    moAdminsLogEntity.setPerformedBy(performedBy);
                    moAdminsLogEntity.setPerformedOn(performedOn);
                    // The lowercased copies feed the LOWER_CASE_* columns that getSize and paged
                    // getLogs search. Locale.ENGLISH keeps the result identical whatever the
                    // server locale is.
                    moAdminsLogEntity.setLowerCaseMoreDetails(details.toLowerCase(Locale.ENGLISH));
                    moAdminsLogEntity.setLowerCasePerformedBy(performedBy.toLowerCase(Locale.ENGLISH));
                    moAdminsLogEntity.setLowerCasePerformedOn(performedOn.toLowerCase(Locale.ENGLISH));

                    // ActiveObjects writes setter changes to the database only on save().
                    moAdminsLogEntity.save();

                    // TransactionCallback<Void> must still return a value, and null is the only
                    // value of Void.
                    return null;
                }
            });
        } catch (Exception e) {
            // Any failure inside the transaction ends here, including a NullPointerException from
            // toLowerCase when details, performedBy or performedOn is null. It is only logged at
            // debug level, so add returns normally and the caller cannot tell that no row was
            // stored.
            LOGGER.debug("Error in storing Configuration audit logs = " + e.getMessage());
        }
    }

    /**
     * Returns how many rows the filters match, for paging the getLogs results. Every clause is
     * ANDed, so each extra filter can only narrow the count.
     */
    @Override
    public Integer getSize(String action, String performedOn, String performedBy, String date, String details) {
        LOGGER.debug("Getting size based on filter from the lanviRio 2FA plugin's Admins Audit Table");

        // Date(0) is the epoch. With no day filter, the DATE_AND_TIME >= clause therefore matches
        // every row.
        period = new Date(0);
        // Calendar.getInstance() holds the current instant; only its millisecond value is used.
        Calendar calendar = Calendar.getInstance();
        long timeMilliSecs = calendar.getTimeInMillis();
        if (StringUtils.isNotBlank(date) && !date.equals("All Days")) {
            // date must be a whole number of days; text like "abc" throws NumberFormatException.
            // The product is computed in long: 30 days gives 2,592,000,000 ms, which exceeds the
            // int range.
            long daysForLogsInLong = NumberUtils.createInteger(date);
            long givenDaysInMilliSecs = daysForLogsInLong * 24 * 60 * 60 * 1000;
            long timeInPast = timeMilliSecs - givenDaysInMilliSecs;
            // Example: date "7" gives 7 × 86,400,000 = 604,800,000 ms, so period is exactly one
            // week before now and older rows drop out.
            period = new Date(timeInPast);
        }
        // A blank filter becomes "", giving the pattern "%%", which matches any non-null value.
        if (StringUtils.isBlank(performedOn)) {
            adminsAuditLogPerformedOn = "";
        } else {
            // Lowercasing the filter to match the LOWER_CASE_* columns makes these searches ignore
            // case, so "Alice" finds a row stored with "alice". The action filter is not
            // lowercased.
            performedOn = performedOn.toLowerCase(Locale.ENGLISH);
            adminsAuditLogPerformedOn = performedOn;
        }
        if (StringUtils.isBlank(performedBy)) {
            adminsAuditLogPerformedBy = "";
        } else {
            performedBy = performedBy.toLowerCase(Locale.ENGLISH);
            adminsAuditLogPerformedBy = performedBy;
        }
        if (StringUtils.isBlank(details)) {
            adminsAuditLogsDetails = "";
        } else {
            details = details.toLowerCase(Locale.ENGLISH);
            adminsAuditLogsDetails = details;
        }

        Integer size;

        // Blank or "All Actions" drops the action clause. Otherwise action is bound without %
        // wildcards, so LIKE compares the whole value.
        if (!StringUtils.isBlank(action) && !action.equals("All Actions")) {
            // Placeholders are filled in order: action, period, then the three %-wrapped patterns
            // for performed-on, performed-by and details, matching the clause order.
            size =  ao.count(MoAdminsLogEntity.class, Query.select().where("ACTION LIKE ? AND DATE_AND_TIME >=  ? AND " +
                    "LOWER_CASE_PERFORMED_ON LIKE ? AND " +
                    "LOWER_CASE_PERFORMED_BY LIKE ? AND " +
                    "LOWER_CASE_MORE_DETAILS LIKE ?", action, period, "%" + adminsAuditLogPerformedOn + "%", "%" + adminsAuditLogPerformedBy + "%",
                    "%" + adminsAuditLogsDetails + "%"));
        }else {
            // With no action filter, only the date clause and the three substring patterns remain,
            // bound in the same order.
            size = ao.count(MoAdminsLogEntity.class, Query.select().where("DATE_AND_TIME >=  ? AND " +
                    "LOWER_CASE_PERFORMED_ON LIKE ? AND " +
                    "LOWER_CASE_PERFORMED_BY LIKE ? AND " +
                    "LOWER_CASE_MORE_DETAILS LIKE ?", period, "%" + adminsAuditLogPerformedOn + "%", "%" + adminsAuditLogPerformedBy + "%",
                    "%" + adminsAuditLogsDetails + "%"));
        }

        return size;
    }

    /**
     * Applies no filters and no limit, loading every audit row in one query.
     */
    @Override
    public List<MoAdminsLogEntity> all() {
        LOGGER.debug("Getting records from the lanviRio 2FA plugin's Audit Table");
        return ao.executeInTransaction(new TransactionCallback<List<MoAdminsLogEntity>>() {
            @Override
            public List<MoAdminsLogEntity> doInTransaction() {
                // Returns oldest first. Arrays.asList gives a fixed-size list, so add and remove
                // throw.
                return Arrays.asList(ao.find(MoAdminsLogEntity.class, Query.select().order("DATE_AND_TIME ASC")));
            }
        });
    }

    /**
     * offset is a 1-based page number, read only when allLogs is not -1. Each page holds 20 rows,
     * newest first.
     */
    @Override
    public List<MoAdminsLogEntity> getLogs(Integer offset, String action,String performedOn, String performedBy, String date, String details, Integer allLogs) {
        LOGGER.debug("Getting records from the lanviRio 2FA plugin's Audit Table");
        // Same date and filter preparation as getSize. The callbacks below read these fields, not
        // the parameters.
        period = new Date(0);
        Calendar calendar = Calendar.getInstance();
        long timeMilliSecs = calendar.getTimeInMillis();
        if (StringUtils.isNotBlank(date) && !date.equals("All Days")) {
            long daysForAutoDeleteLogsInLong = NumberUtils.createInteger(date);
            long givenDaysInMilliSecs = daysForAutoDeleteLogsInLong * 24 * 60 * 60 * 1000;
            long timeInPast = timeMilliSecs - givenDaysInMilliSecs;
            period = new Date(timeInPast);
        }
        if (StringUtils.isBlank(performedOn)) {
            adminsAuditLogPerformedOn = "";
        } else {
            performedOn = performedOn.toLowerCase(Locale.ENGLISH);
            adminsAuditLogPerformedOn = performedOn;
        }

        if (StringUtils.isBlank(performedBy)) {
            adminsAuditLogPerformedBy = "";
        } else {
            performedBy = performedBy.toLowerCase(Locale.ENGLISH);
            adminsAuditLogPerformedBy = performedBy;
        }

        if (StringUtils.isBlank(details)) {
            adminsAuditLogsDetails = "";
        } else {
            details = details.toLowerCase(Locale.ENGLISH);
            adminsAuditLogsDetails = details;
        }

        // -1 selects the unpaged export. Comparing the Integer to an int unboxes it, so a null
        // allLogs throws NullPointerException.
        if (allLogs == -1) {
            // performedOn, performedBy and details are reassigned above, so they are not
            // effectively final and the anonymous callbacks cannot read them; the fields carry
            // their values instead. action is never reassigned, so the callbacks read it directly.
            return ao.executeInTransaction(new TransactionCallback<List<MoAdminsLogEntity>>() {
                @Override
                public List<MoAdminsLogEntity> doInTransaction() {
                    // Here action is wrapped in %, so it matches as a substring of ACTION. A
                    // filter such as "2FA Enabled" therefore also matches "2FA Enabled for user"
                    // here, but not in getSize, which compares the whole value.
                    if (!StringUtils.isBlank(action) && !action.equals("All Actions")) {
                        // Bind values follow placeholder order. Here performedBy comes before
                        // performedOn, the reverse of getSize.
                        return Arrays.asList(ao.find(MoAdminsLogEntity.class, Query.select().order("DATE_AND_TIME DESC")
                                .where("ACTION LIKE ? AND DATE_AND_TIME >=  ? AND " +
                                                "LOWER_CASE_PERFORMED_BY LIKE ? AND " +
                                                "LOWER_CASE_PERFORMED_ON LIKE ? AND " +
                                                "LOWER_CASE_MORE_DETAILS LIKE ?",
                                        "%" + action + "%", period, "%" + adminsAuditLogPerformedBy + "%", "%" + adminsAuditLogPerformedOn + "%", "%" + adminsAuditLogsDetails + "%")));
                    }else {
                        return Arrays.asList(ao.find(MoAdminsLogEntity.class, Query.select().order("DATE_AND_TIME DESC")
                                .where(" DATE_AND_TIME >=  ? AND " +
                                                "LOWER_CASE_PERFORMED_BY LIKE ? AND " +
                                                "LOWER_CASE_PERFORMED_ON LIKE ? AND " +
                                                "LOWER_CASE_MORE_DETAILS LIKE ?",period, "%" + adminsAuditLogPerformedBy + "%", "%" + adminsAuditLogPerformedOn + "%", "%" + adminsAuditLogsDetails + "%")));
                    }
                }
            });
        }

        // Paged path: the same filters and ordering as the export above, with offset and limit
        // added.
        return ao.executeInTransaction(new TransactionCallback<List<MoAdminsLogEntity>>() {
            @Override
            public List<MoAdminsLogEntity> doInTransaction() {
                if (!StringUtils.isBlank(action) && !action.equals("All Actions")) {
                    // Example: offset 3 skips (3 − 1) × 20 = 40 rows and returns rows 41 to 60,
                    // while offset 1 starts at the first row. A null offset throws
                    // NullPointerException when it is unboxed.
                    return Arrays.asList(ao.find(MoAdminsLogEntity.class, Query.select().order("DATE_AND_TIME DESC")
                            .where("ACTION LIKE ? AND DATE_AND_TIME >=  ? AND " +
                                            "LOWER_CASE_PERFORMED_BY LIKE ? AND " +
                                            "LOWER_CASE_PERFORMED_ON LIKE ? AND " +
                                            "LOWER_CASE_MORE_DETAILS LIKE ?",
                                    "%" + action + "%", period, "%" + adminsAuditLogPerformedBy + "%", "%" + adminsAuditLogPerformedOn + "%", "%" + adminsAuditLogsDetails + "%")
                            .offset((offset - 1) * 20).limit(20)));
                }else {
                    return Arrays.asList(ao.find(MoAdminsLogEntity.class, Query.select().order("DATE_AND_TIME DESC")
                            .where(" DATE_AND_TIME >=  ? AND " +
                                            "LOWER_CASE_PERFORMED_BY LIKE ? AND " +
                                            "LOWER_CASE_PERFORMED_ON LIKE ? AND " +
                                            "LOWER_CASE_MORE_DETAILS LIKE ?",period, "%" + adminsAuditLogPerformedBy + "%", "%" + adminsAuditLogPerformedOn + "%", "%" + adminsAuditLogsDetails + "%")
                            .offset((offset - 1) * 20).limit(20)));
                }
            }
        });
    }

    @Override
    public void deleteLogs() {
        // The filters last set by getSize or getLogs are not consulted; every row is removed.
        ao.executeInTransaction(new TransactionCallback<Void>() {
            @Override
            public Void doInTransaction() {
                // Loads every audit row as an entity and deletes them all in one transaction. The
                // ordering does not change which rows go.
                ao.delete(ao.find(MoAdminsLogEntity.class, Query.select().order("DATE_AND_TIME ASC")));
                return null;
            }
        });
    }
}
