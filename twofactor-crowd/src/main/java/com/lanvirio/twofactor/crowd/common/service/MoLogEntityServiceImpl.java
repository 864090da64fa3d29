/*
 * Stores and reads two-factor audit-log rows through ActiveObjects. add writes one entity per
 * event, including a lower-cased copy of the username. getSize and getLogs turn the same filters
 * into shared fields and then query with them: a day count becomes a date cutoff, and there are
 * username and IP substrings and an optional action. getSize counts the matching rows, and getLogs
 * returns either all of them or one 20-row page, newest first. delete prunes rows by age and
 * deleteExcessLogs by count of oldest rows; add, all and deleteExcessLogs never touch the shared
 * filter fields.
 */
package com.lanvirio.twofactor.crowd.common.service;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.sal.api.transaction.TransactionCallback;
import com.lanvirio.twofactor.crowd.common.MoTwoFactorCommonPluginSettings;
import com.lanvirio.twofactor.crowd.common.entity.MoLogEntity;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import net.java.ao.Query;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Audit-log store backed by ActiveObjects. The filters of the last getSize, getLogs or delete call
 * are kept in instance fields, so the queries always run with the values set just before them on
 * this instance.
 */
public class MoLogEntityServiceImpl implements MoLogEntityService {

    private static final Log LOGGER = LogFactory.getLog(MoLogEntityServiceImpl.class);
    private MoTwoFactorCommonPluginSettings settings;
    public ActiveObjects ao;
    /**
     * Lower bound for DATE_AND_TIME. It is reset on every filtered call, and new Date(0) means no
     * lower bound.
     */
    private Date period;
    /**
     * Holds the lower-cased username substring for the next query, or "" when no username filter
     * was given.
     */
    private String auditLogUsernameSearchKeyword;
    /**
     * Holds the IP substring for the next query, or "" when no IP filter was given; unlike the
     * username, it is not lower-cased, so IP matching follows the database's LIKE rules.
     */
    private String auditLogIp;

    public MoLogEntityServiceImpl(ActiveObjects ao, MoTwoFactorCommonPluginSettings settings) {
        this.settings = settings;
        this.ao = ao;
    }
    @Override
    public void add(final String user, final String ipAddress, final Date dateTime, final String action, final String type) {
        try {
            // Creation, field setting and save run in one transaction; the catch below only logs
            // the exception at debug level, so add never passes a failure to its caller.
            ao.executeInTransaction(new TransactionCallback<Void>() {
                @Override
                public Void doInTransaction() {
                    MoLogEntity moLogEntity = ao.create(MoLogEntity.class);
                    moLogEntity.setUserName(user);
                    moLogEntity.setIpAddress(ipAddress);
                    moLogEntity.setDateAndTime(dateTime);
                    moLogEntity.setAction(action);
                    moLogEntity.setLoginMethod(type);
                    // This lower-cased copy is what the paged getLogs query matches against, so
                    // searches there ignore case.
                    moLogEntity.setLowerCaseUserName(user.toLowerCase(Locale.ENGLISH));
                    // The setters above only change the entity in memory; save writes them to the
                    // row.
                    moLogEntity.save();
                    return null;
                }
            });
        }catch (Exception e){
            LOGGER.debug("Error in storing logs = " + e.getMessage());
        }
    }

    @Override
    public synchronized Integer getSize(final String action,final String date,String username,final String ip) {
        LOGGER.debug("Getting size based on filter from the lanviRio 2FA plugin's Audit Table");
        period = new Date(0);
        // The cutoff is measured from the current time on each call, so the same day count covers
        // a moving window.
        Calendar calendar = Calendar.getInstance();
        long timeMilliSecs = calendar.getTimeInMillis();

        // "All Days" and a blank value leave period at the epoch. Any other value must parse as an
        // integer, otherwise createInteger throws NumberFormatException out of this method.
        if (StringUtils.isNotBlank(date) && !date.equals("All Days")) {
            long daysForAutoDeleteLogsInLong = NumberUtils.createInteger(date).intValue();
            // The day count is already a long, so the product cannot overflow int. For example, 7
            // days gives 7 * 86,400,000 = 604,800,000 ms.
            long givenDaysInMilliSecs = (daysForAutoDeleteLogsInLong * 24 * 60 * 60 * 1000);
            long timeInPast = timeMilliSecs - givenDaysInMilliSecs;
            period = new Date(timeInPast);
        }
        if(StringUtils.isBlank(username)){
            auditLogUsernameSearchKeyword = "";
        }else {
            // The keyword is lower-cased to match LOWER_CASE_USER_NAME, which add fills with the
            // same ENGLISH-locale conversion.
            username = username.toLowerCase(Locale.ENGLISH);
            auditLogUsernameSearchKeyword = username;
        }
        if(StringUtils.isBlank(ip)){
            auditLogIp = "";
        }else {
            auditLogIp = ip;
        }
        Integer size;
        // "All Actions" and a blank action both drop the ACTION condition.
        if(StringUtils.isBlank(action) ||action.equals("All Actions")){
            // A blank keyword or ip becomes "%%", which matches any non-null value. action has no
            // wildcards added, so it must match the stored text except for any % or _ it contains.
            size = ao.count(MoLogEntity.class, Query.select().where("DATE_AND_TIME >=  ? AND LOWER_CASE_USER_NAME LIKE ? AND IP_ADDRESS LIKE ?", period,"%"+auditLogUsernameSearchKeyword+"%","%"+auditLogIp+"%"));
        }else {
            size = ao.count(MoLogEntity.class, Query.select().where("ACTION LIKE ? AND DATE_AND_TIME >=  ? AND LOWER_CASE_USER_NAME LIKE ? AND IP_ADDRESS LIKE ?", action, period,"%"+auditLogUsernameSearchKeyword+"%","%"+auditLogIp+"%"));
        }
        return size;
    }

    @Override
    public List<MoLogEntity> all() {
        LOGGER.debug("Getting records from the lanviRio 2FA plugin's Audit Table");
        return ao.executeInTransaction(new TransactionCallback<List<MoLogEntity>>() {
            @Override
            public List<MoLogEntity> doInTransaction() {
                // Returns every row, oldest first, with no filters. Arrays.asList gives a
                // fixed-size list, so callers cannot add or remove elements.
                return Arrays.asList(ao.find(MoLogEntity.class, Query.select().order("DATE_AND_TIME ASC")));
            }
        });
    }


    @Override
    public synchronized List<MoLogEntity> getLogs(final Integer offset,final String action,final String date,String username,String ip,final Integer allLogs) {
        LOGGER.debug("Getting records from the lanviRio 2FA plugin's Audit Table");
        // Same filter setup as getSize, so for equal arguments the page contents agree with the
        // count that getSize reports.
        period = new Date(0);
        Calendar calendar = Calendar.getInstance();
        long timeMilliSecs = calendar.getTimeInMillis();

        if (StringUtils.isNotBlank(date) && !date.equals("All Days")) {
            long daysForAutoDeleteLogsInLong = NumberUtils.createInteger(date).intValue();
            long givenDaysInMilliSecs = (daysForAutoDeleteLogsInLong * 24 * 60 * 60 * 1000);
            long timeInPast = timeMilliSecs - givenDaysInMilliSecs;
            period = new Date(timeInPast);
        }
        if(StringUtils.isBlank(username)){
            auditLogUsernameSearchKeyword="";
        }else{
            username = username.toLowerCase(Locale.ENGLISH);
            auditLogUsernameSearchKeyword = username;

        }
        if(StringUtils.isBlank(ip)){
             auditLogIp = "";
        }else {
            auditLogIp = ip;
        }
        // Unpaged branch. Its username filter is on LOWER_CASE_USER_NAME.
        if (allLogs == -1){
            return ao.executeInTransaction(new TransactionCallback<List<MoLogEntity>>() {
                @Override
                public  List<MoLogEntity> doInTransaction() {
                    // The unpaged result, newest first, holds every matching row for export-style
                    // callers that pass allLogs as -1.
                    if(StringUtils.isBlank(action) ||action.equals("All Actions")){
                        return Arrays.asList(ao.find(MoLogEntity.class,
                                Query.select().order("DATE_AND_TIME DESC").where(" DATE_AND_TIME >=  ? AND LOWER_CASE_USER_NAME LIKE ? AND IP_ADDRESS LIKE ?", period,"%" + auditLogUsernameSearchKeyword + "%","%" + auditLogIp + "%")));
                    }else{
                        return Arrays.asList(ao.find(MoLogEntity.class,
                                Query.select().order("DATE_AND_TIME DESC").where("ACTION LIKE ? AND DATE_AND_TIME >=  ? AND LOWER_CASE_USER_NAME LIKE ? AND IP_ADDRESS LIKE ?", action, period,"%" + auditLogUsernameSearchKeyword + "%","%" + auditLogIp + "%")));
                    }
                }
            });

        }else {
            // Any allLogs value other than -1 selects the paged query.
            return ao.executeInTransaction(new TransactionCallback<List<MoLogEntity>>() {
                @Override
                public List<MoLogEntity> doInTransaction() {
                    // offset is a 1-based page number with a fixed page size of 20, e.g. offset 3
                    // skips (3 - 1) * 20 = 40 rows and returns rows 41 to 60.
                    if (StringUtils.isBlank(action) || action.equals("All Actions")) {
                        // Paged branch. Its username filter is on LOWER_CASE_USER_NAME, which
                        // holds the lower-cased keyword's counterpart written by add.
                        return Arrays.asList(ao.find(MoLogEntity.class,
                                Query.select().order("DATE_AND_TIME DESC").where(" DATE_AND_TIME >=  ? AND LOWER_CASE_USER_NAME LIKE ? AND IP_ADDRESS LIKE ?", period,"%" + auditLogUsernameSearchKeyword + "%","%" + auditLogIp + "%").offset((offset - 1) * 20).limit(20)));
                    } else {
                        return Arrays.asList(ao.find(MoLogEntity.class,
                                Query.select().order("DATE_AND_TIME DESC").where("ACTION LIKE ? AND DATE_AND_TIME >=  ? AND LOWER_CASE_USER_NAME LIKE ? AND IP_ADDRESS LIKE ?", action, period,"%%" + auditLogUsernameSearchKeyword + "%","%" + auditLogIp + "%").offset((offset - 1) * 20).limit(20)));
                    }
                }
            });
        }

    }

    @Override
    public synchronized void delete(final Integer days){
        // A zero day count deletes every row regardless of date.
        if(days==0){
            try {
                ao.executeInTransaction(new TransactionCallback<Void>() {
                    @Override
                    public Void doInTransaction() {
                        LOGGER.debug("Deleting records from the lanviRio plugin's Audit Table");
                        // The matching entities are loaded and then deleted in the same
                        // transaction. The ordering has no effect on what is deleted.
                        ao.delete(ao.find(MoLogEntity.class, Query.select().order("DATE_AND_TIME ASC")));
                        return null;
                    }
                });
            }catch (Exception e){
                // Failures are logged and swallowed, so a failed purge leaves the table unchanged
                // and the caller is not told.
                LOGGER.error("Error "+e);
            }

        }else {
            Calendar calendar = Calendar.getInstance();
            long timeMilliSecs = calendar.getTimeInMillis();
            long daysForAutoDeleteLogsInLong = days.intValue();
            // For example, days = 30 gives 30 * 86,400,000 = 2,592,000,000 ms; rows older than 30
            // days before now are removed.
            long givenDaysInMilliSecs = (daysForAutoDeleteLogsInLong * 24 * 60 * 60 * 1000);
            long timeInPast = timeMilliSecs - givenDaysInMilliSecs;
            // This writes the shared period field, which is why delete is synchronized together
            // with getSize and getLogs.
            period= new Date(timeInPast);
            LOGGER.debug("\n date before which logs will be deleted :" + period);
            try {
                ao.executeInTransaction(new TransactionCallback<Void>() {
                    @Override
                    public Void doInTransaction() {
                        LOGGER.debug("Deleting records from the lanviRio plugin's Audit Table");
                        // The strict less-than keeps a row whose timestamp equals the cutoff
                        // exactly.
                        ao.delete(ao.find(MoLogEntity.class, Query.select().where(" DATE_AND_TIME <  ? ", period)));
                        return null;
                    }
                });
            }catch (Exception e){
                LOGGER.error("Error "+e);
            }
        }
    }

    @Override
    public void deleteExcessLogs(final Integer excessCount) {
        ao.executeInTransaction(new TransactionCallback<Void>() {
            @Override
            public Void doInTransaction() {
                // Ordering oldest first and limiting to excessCount removes exactly the
                // excessCount oldest rows, or all rows if there are fewer. Unlike delete,
                // exceptions here propagate to the caller.
                ao.delete(ao.find(MoLogEntity.class, Query.select().order("DATE_AND_TIME ASC").limit(excessCount)));
                return null;
            }
        });
    }



}
