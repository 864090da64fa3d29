/*
 * Runs a daily cleanup of the plugin's audit logs through the Atlassian scheduler. On plugin
 * start, onStart registers an AuditLogTask runner built with this scheduler instance. It then
 * schedules a repeating 24-hour job only when auto-delete is enabled, and otherwise removes any
 * existing job. schedule picks the first run from a stored "HH:mm" time, or stores the current
 * time when none is set. deleteAuditLogs prunes by age and by a retention count and records the
 * outcome as an admin audit entry. onStop reverses onStart in the opposite order.
 */
package com.lanvirio.twofactor.bamboo.scheduler;

import com.atlassian.sal.api.lifecycle.LifecycleAware;
import com.atlassian.scheduler.SchedulerService;
import com.atlassian.scheduler.SchedulerServiceException;
import com.atlassian.scheduler.config.JobConfig;
import com.atlassian.scheduler.config.JobId;
import com.atlassian.scheduler.config.JobRunnerKey;
import com.atlassian.scheduler.config.RunMode;
import com.atlassian.scheduler.config.Schedule;
import com.lanvirio.twofactor.bamboo.MoTwoFactorPluginConfiguration;
import com.lanvirio.twofactor.bamboo.MoTwoFactorPluginHandler;
import com.lanvirio.twofactor.common.MoAuditService;
import com.lanvirio.twofactor.common.MoTwoFactorCommonPluginSettings;

import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class AuditLogScheduler implements LifecycleAware {
    private static Log LOGGER = LogFactory.getLog(AuditLogScheduler.class);

    private MoTwoFactorCommonPluginSettings settings;
    private MoTwoFactorPluginHandler pluginHandler;
    private MoTwoFactorPluginConfiguration pluginConfiguration;
    private SchedulerService schedulerService;
    private MoAuditService moAuditService;

    /**
     * Both identifiers come from the AuditLogTask class name, so they stay the same across
     * restarts and unschedule finds the job that schedule created.
     */
    private static final JobId JOB_ID = JobId.of(AuditLogTask.class.getName());
    private static final JobRunnerKey JOB_RUNNER_KEY = JobRunnerKey.of(AuditLogTask.class.getName());

    public AuditLogScheduler(final MoTwoFactorCommonPluginSettings settings,
                             final MoTwoFactorPluginHandler pluginHandler,
                             final MoTwoFactorPluginConfiguration pluginConfiguration,
                             final SchedulerService schedulerService,
                             final MoAuditService moAuditService) {
        this.settings = settings;
        this.pluginHandler = pluginHandler;
        this.pluginConfiguration = pluginConfiguration;
        this.schedulerService = schedulerService;
        this.moAuditService = moAuditService;
    }

    /**
     * Builds today's date at the chosen hour and minute and moves it one day ahead if it has
     * already passed. That instant becomes the first run, repeated every 24 hours.
     */
    public void schedule() {
        try {
            LOGGER.debug("Scheduling job");
            Calendar cal = Calendar.getInstance();
            int year = cal.get(Calendar.YEAR);
            int month = cal.get(Calendar.MONTH);
            int dayOfMonth = cal.get(Calendar.DAY_OF_MONTH);

            int hour = cal.get(Calendar.HOUR_OF_DAY);
            int minutes = cal.get(Calendar.MINUTE);

            if(StringUtils.isNotBlank(settings.getCustomSchedulerTime())) {
                // Reads characters 0–1 as the hour and 3–4 as the minute, so the stored value must
                // be zero-padded "HH:mm". For example, "07:30" gives hour 7 and minute 30.
                hour = Integer.parseInt(settings.getCustomSchedulerTime().substring(0,2));
                minutes = Integer.parseInt(settings.getCustomSchedulerTime().substring(3,5));
                LOGGER.debug("hour :" + hour);
                LOGGER.debug("minutes :" + minutes);
                }
            else {
                // Formats the current time with leading zeros, so 9:05 becomes "09:05" and 14:07
                // becomes "14:07". This matches the substring positions read in the other branch.
                int currentHour = cal.get(Calendar.HOUR_OF_DAY);
                int currentMinutes = cal.get(Calendar.MINUTE);
                String currentTime = "";
                if(currentMinutes < 10) {
                    currentTime = (currentHour < 10 ? "0" : "") + currentHour + ":0" + currentMinutes;
                } else {
                    currentTime = (currentHour < 10 ? "0" : "") + currentHour + ":" + currentMinutes;
                }
                LOGGER.debug("currentTime :" + currentTime);
                // Saving the time fixes the daily run time, so later calls to schedule reuse it
                // instead of drifting to each start time.
                settings.setCustomSchedulerTime(currentTime);
                }
            Calendar calendarCustom = new GregorianCalendar(year,month,dayOfMonth,hour,minutes);
            // The new calendar has zero seconds and milliseconds while cal does not. So in the
            // default branch the target is almost always slightly in the past, and the first run
            // lands on the next day at the current minute.
            if(calendarCustom.getTimeInMillis() < cal.getTimeInMillis()){
                LOGGER.debug("custom time < current time");
                calendarCustom.add(Calendar.DATE,1);// schedule for the next day
            }
            JobConfig jobConfig = JobConfig.forJobRunnerKey(JOB_RUNNER_KEY)
                    .withRunMode(RunMode.RUN_LOCALLY)
                    .withSchedule(Schedule.forInterval(86400000, calendarCustom.getTime()));
            schedulerService.scheduleJob(JOB_ID, jobConfig);
        } catch (SchedulerServiceException e) {
            LOGGER.error("An error occurred while scheduling task ", e);
            e.printStackTrace();
        }
    }

    public void unschedule() {
        LOGGER.debug("Un-scheduling job");
        schedulerService.unscheduleJob(JOB_ID);
    }

    /**
     * The runner is registered before any scheduling, so the job has a runner to call when it
     * fires.
     */
    public void onStart() {
        LOGGER.debug("On start called");
        schedulerService.registerJobRunner(JOB_RUNNER_KEY, new AuditLogTask(this));
        if (settings.getAutoDeleteAuditLogs()) {
            schedule();
        } else {
            unschedule();
        }
    }

    public void onStop() {
        LOGGER.debug("On stop called");
        // Unschedules before unregistering the runner, which reverses the order used in onStart.
        unschedule();
        schedulerService.unregisterJobRunner(JOB_RUNNER_KEY);
    }


    /**
     * Prunes the settings-held log list first, then the audit service's entries by age and then by
     * count. It always returns true; parse failures escape as ParseException.
     */
    public Boolean deleteAuditLogs() throws ParseException {

        List<String> logsAfterDeletion = pluginHandler.autoDeleteAuditLogs(settings.getAuditLogs(),settings.getDaysForAutoDeleteLogs());
        settings.setAuditLogs(logsAfterDeletion);
        int size = moAuditService.all().size();
        moAuditService.delete(settings.getDaysForAutoDeleteLogs());
        // Compares against the count taken before the age-based delete, then deletes the overflow
        // based on the current count. For example, 120 entries with 100 retained, where 5 are
        // removed by age, leaves 115, so 15 more are deleted to reach 100.
        if(size > settings.getNumberOfLogsToBeRetained()){
            moAuditService.deleteExcessLogs(moAuditService.all().size() - settings.getNumberOfLogsToBeRetained());
        }
        StringBuilder builder = new StringBuilder();
        LOGGER.debug("Number of logs deleted :"+ (size-moAuditService.all().size()));
        builder.append("Number of logs deleted :"+ (size-moAuditService.all().size()) + " ////");
        Calendar calendar = Calendar.getInstance();
        long timeMilliSecs = calendar.getTimeInMillis();
        long daysForAutoDeleteLogsInLong = (long) settings.getDaysForAutoDeleteLogs();
        // Long multiplication keeps the result from overflowing: 30 days is 2,592,000,000 ms,
        // which is above the int maximum.
        long givenDaysInMilliSecs = daysForAutoDeleteLogsInLong * 24L * 60L * 60L * 1000L;
        long timeInPast = timeMilliSecs - givenDaysInMilliSecs;
        Date date = new Date(timeInPast);
        builder.append("logs deleted from dates before:" + date + " ////");
        pluginHandler.storeAdminsAuditLogs("Audit Logs", "Auto Delete Audit logs initiated", builder.toString(), null);
        LOGGER.debug("Successfully deleted logs!");

        return true;
    }

    public MoTwoFactorCommonPluginSettings getSettings() {
        return settings;
    }

    public void setSettings(MoTwoFactorCommonPluginSettings settings) {
        this.settings = settings;
    }

    public MoTwoFactorPluginHandler getPluginHandler() {
        return pluginHandler;
    }

    public void setPluginHandler(MoTwoFactorPluginHandler pluginHandler) {
        this.pluginHandler = pluginHandler;
    }

    public MoTwoFactorPluginConfiguration getPluginConfiguration() {
        return pluginConfiguration;
    }

    public void setPluginConfiguration(MoTwoFactorPluginConfiguration pluginConfiguration) {
        this.pluginConfiguration = pluginConfiguration;
    }
}
