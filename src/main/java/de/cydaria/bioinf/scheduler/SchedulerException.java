/*
 * Checked error for failures the scheduler reports, optionally wrapping an underlying cause.
 */
package de.cydaria.bioinf.scheduler;

public class SchedulerException extends Exception {

    public SchedulerException(String message, Throwable throwable) {
        super(message, throwable);
    }

    public SchedulerException(String message) {
        super(message);
    }

}
