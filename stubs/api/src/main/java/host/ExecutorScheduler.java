// Host-side job scheduler (plays the host's scheduler service and SAL plugin scheduler); jobs run on a ScheduledExecutorService.
package host;

import com.atlassian.sal.api.scheduling.PluginJob;
import com.atlassian.sal.api.scheduling.PluginScheduler;
import com.atlassian.scheduler.JobRunner;
import com.atlassian.scheduler.JobRunnerRequest;
import com.atlassian.scheduler.JobRunnerResponse;
import com.atlassian.scheduler.SchedulerService;
import com.atlassian.scheduler.SchedulerServiceException;
import com.atlassian.scheduler.config.JobConfig;
import com.atlassian.scheduler.config.JobId;
import com.atlassian.scheduler.config.JobRunnerKey;
import com.atlassian.scheduler.config.Schedule;

import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Runs scheduled jobs repeatedly on daemon threads, first at the start time (at once when it has
 * passed), then every interval. A job's failure is logged and the job keeps its schedule.
 */
public class ExecutorScheduler implements SchedulerService, PluginScheduler {

    private static final Log LOGGER = LogFactory.getLog(ExecutorScheduler.class);

    private final ScheduledExecutorService executor = Executors.newScheduledThreadPool(2, runnable -> {
        Thread thread = new Thread(runnable, "host-scheduler");
        thread.setDaemon(true);
        return thread;
    });
    private final Map<JobRunnerKey, JobRunner> runners = new ConcurrentHashMap<>();
    private final Map<Object, ScheduledFuture<?>> jobs = new ConcurrentHashMap<>();

    @Override
    public void registerJobRunner(JobRunnerKey jobRunnerKey, JobRunner jobRunner) {
        runners.put(jobRunnerKey, jobRunner);
    }

    @Override
    public void unregisterJobRunner(JobRunnerKey jobRunnerKey) {
        runners.remove(jobRunnerKey);
    }

    /** The runner is looked up at each run, so a job whose runner is unregistered skips its runs. */
    @Override
    public void scheduleJob(JobId jobId, JobConfig jobConfig) throws SchedulerServiceException {
        Schedule schedule = jobConfig.getSchedule();
        if (schedule == null) {
            throw new SchedulerServiceException("Job " + jobId + " has no schedule");
        }
        schedule(jobId, schedule.getFirstRunTime(), schedule.getIntervalInMillis(), () -> {
            JobRunner runner = runners.get(jobConfig.getJobRunnerKey());
            if (runner == null) {
                LOGGER.warn("No job runner " + jobConfig.getJobRunnerKey() + " for job " + jobId);
                return;
            }
            // The request carries nothing here, unlike atlassian-scheduler, whose request gives
            // the job ID, the job config and the start time.
            JobRunnerResponse response = runner.runJob(new JobRunnerRequest() { });
            LOGGER.debug("Job " + jobId + " ran: " + (response == null ? "no response" : response.getMessage()));
        });
    }

    @Override
    public void unscheduleJob(JobId jobId) {
        cancel(jobId);
    }

    /** A new instance of the job class runs each time, with the job data map. */
    @Override
    public void scheduleJob(String jobKey, Class<? extends PluginJob> jobClass, Map<String, Object> jobDataMap,
                            Date startTime, long repeatInterval) {
        schedule(jobKey, startTime, repeatInterval, () -> {
            try {
                jobClass.getDeclaredConstructor().newInstance().execute(jobDataMap);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Cannot create job " + jobClass.getName(), e);
            }
        });
    }

    @Override
    public void unscheduleJob(String jobKey) {
        if (!cancel(jobKey)) {
            throw new IllegalArgumentException("No job " + jobKey);
        }
    }

    private void schedule(Object key, Date startTime, long intervalInMillis, Runnable job) {
        long delay = startTime == null ? 0 : Math.max(0, startTime.getTime() - System.currentTimeMillis());
        Runnable guarded = () -> {
            try {
                job.run();
            } catch (RuntimeException e) {
                LOGGER.error("Job " + key + " failed", e);
            }
        };
        // The interval must be positive here, because scheduleAtFixedRate throws on zero. In
        // atlassian-scheduler, a zero interval means the job runs once.
        ScheduledFuture<?> previous = jobs.put(key,
                executor.scheduleAtFixedRate(guarded, delay, intervalInMillis, TimeUnit.MILLISECONDS));
        if (previous != null) {
            previous.cancel(false);
        }
    }

    private boolean cancel(Object key) {
        ScheduledFuture<?> future = jobs.remove(key);
        if (future != null) {
            future.cancel(false);
        }
        return future != null;
    }
}
