package de.cydaria.bioinf.scheduler;

import java.util.Collection;
import java.util.EventObject;
import java.util.LinkedList;
import java.util.List;

/**
 * The event object for changes in the scheduler state. Gives access to the current scheduler state and
 * guaranties consistency between the state and changes.
 */
public class SchedulerPollerEvent extends EventObject {

    private static final long serialVersionUID = -8976377691081463304L;

    /**
     * The lists are copies, so later changes to the poller's sets do not show in this event.
     */
    private List<Job> finishedJobs;
    private List<Job> removedJobs;
    private List<Job> changedJobs = new LinkedList<Job>();

    private SchedulerException schedulerException;
    private ConnectionException connectionException;

    /**
     * A null collection gives an empty list. The exception events pass null for all three.
     */
    public SchedulerPollerEvent(SchedulerPoller poller, Collection<Job> finishedJobs, Collection<Job> removedJobs,
            Collection<Job> changedJobs) {
        super(poller);
        this.finishedJobs = new LinkedList<Job>();
        this.removedJobs = new LinkedList<Job>();
        if (finishedJobs != null)
            this.finishedJobs.addAll(finishedJobs);
        if (changedJobs != null)
            this.changedJobs.addAll(changedJobs);
        if (removedJobs != null)
            this.removedJobs.addAll(removedJobs);
    }

    /**
     * Every getter on this event throws e instead of returning lists.
     */
    public static SchedulerPollerEvent getSchedulerExceptionEvent(SchedulerPoller poller, SchedulerException e) {
        SchedulerPollerEvent pollerEvent = new SchedulerPollerEvent(poller, null, null, null);
        pollerEvent.schedulerException = e;
        return pollerEvent;
    }

    public static SchedulerPollerEvent getConnectionExceptionEvent(SchedulerPoller poller, ConnectionException e) {
        SchedulerPollerEvent pollerEvent = new SchedulerPollerEvent(poller, null, null, null);
        pollerEvent.connectionException = e;
        return pollerEvent;
    }

    /**
     * Get a current copy of the jobs. This can be inconsistent with the lists added to this event. Jobs
     * can be removed in between in != null lists. But easy to change states can be verified. But all jobs
     * will be in consistent state, means it will never occur, that you here read a queued job that was
     * done before.
     * @return
     * @throws SchedulerException
     * @throws ConnectionException
     */
    public List<Job> getJobs() throws SchedulerException, ConnectionException {
        if (schedulerException != null) {
            throw schedulerException;
        } else if (connectionException != null) {
            throw connectionException;
        }
        return ((SchedulerPoller) getSource()).getJobs();
    }

    /**
     * Returns a list of jobs that are finished since the last event.
     * @return
     * @throws SchedulerException
     * @throws ConnectionException
     */
    public List<Job> getFinishedJobs() throws SchedulerException, ConnectionException {
        if (schedulerException != null) {
            throw schedulerException;
        } else if (connectionException != null) {
            throw connectionException;
        }
        return finishedJobs;
    }

    public List<Job> getRemovedJobs() throws SchedulerException, ConnectionException {
        if (schedulerException != null) {
            throw schedulerException;
        } else if (connectionException != null) {
            throw connectionException;
        }
        return removedJobs;
    }

    public List<Job> getChangedJobs() throws SchedulerException, ConnectionException {
        if (schedulerException != null) {
            throw schedulerException;
        } else if (connectionException != null) {
            throw connectionException;
        }
        return changedJobs;
    }

    @Override
    public String toString() {
        return new StringBuilder().append(finishedJobs).append(removedJobs).append(changedJobs).toString();
    }
}
