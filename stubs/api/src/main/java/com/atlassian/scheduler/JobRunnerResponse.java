// Stand-in for the host scheduler's outcome of one job run.
package com.atlassian.scheduler;

/**
 * The outcome of a job run: success or failure, with a message.
 */
public final class JobRunnerResponse {

    private final boolean successful;
    private final String message;

    private JobRunnerResponse(boolean successful, String message) {
        this.successful = successful;
        this.message = message;
    }

    public static JobRunnerResponse success(String message) {
        return new JobRunnerResponse(true, message);
    }

    public static JobRunnerResponse failed(Throwable cause) {
        return new JobRunnerResponse(false, String.valueOf(cause));
    }

    public boolean isSuccessful() {
        return successful;
    }

    public String getMessage() {
        return message;
    }
}
