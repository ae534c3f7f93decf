package de.cydaria.bioinf.scheduler;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeSet;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Utility class for polling a schedulers state.
 */
public class SchedulerPoller {
    /**
     * 10 * 60 * 1000 = 600000 ms.
     */
    private static int DEFAULT_INTERVAL = 10 * 60 * 1000; // 10 minutes

    /**
     * Kept as given, not copied, so a caller's list is changed in place by submit and poll.
     */
    private List<Job> jobs;
    private Scheduler scheduler;
    private int interval = DEFAULT_INTERVAL;
    private Timer timer;
    private PollTimer timerTask;

    private List<SchedulerPollerListener> listenerList;

    /**
     * Last errors from the timer thread. They are cleared at the start of every poll.
     */
    private ConnectionException connectionException;
    private SchedulerException schedulerException;

    /**
     * Creates a new poller
     * @param scheduler
     */
    public SchedulerPoller(Scheduler scheduler) {
        this(scheduler, null, DEFAULT_INTERVAL);
    }

    /**
     * Creates a new poller using provided jobs and interval
     * @param scheduler
     * @param jobs
     * @param interval
     */
    public SchedulerPoller(Scheduler scheduler, List<Job> jobs, int interval) {
        if (scheduler == null)
            throw new NullPointerException("Null Scheduler not permitted");

        this.scheduler = scheduler;

        if (jobs == null) {
            this.jobs = new LinkedList<Job>();
        } else {
            this.jobs = jobs;
        }
        this.interval = interval;
        this.listenerList = new CopyOnWriteArrayList<SchedulerPollerListener>();
    }

    /**
     * Loads a previous scheduler poller from file and connects it to a scheduler. This can be used if you need to stop and restart the program.
     * @param scheduler
     * @param file
     * @return
     * @throws IOException
     * @throws ClassNotFoundException
     */
    public static SchedulerPoller loadNewInstance(Scheduler scheduler, File file) throws IOException,
            ClassNotFoundException {
        return loadNewInstance(scheduler, file, DEFAULT_INTERVAL);
    }

    /**
     * Reads back only the job list written by saveInstanceData. The interval must be passed again.
     */
    @SuppressWarnings("unchecked")
    public static SchedulerPoller loadNewInstance(Scheduler scheduler, File file, int interval) throws IOException,
            ClassNotFoundException {
        FileInputStream fis = new FileInputStream(file);
        try {
            ObjectInputStream ois = new ObjectInputStream(fis);
            List<Job> jobs = (List<Job>) ois.readObject();
            return new SchedulerPoller(scheduler, jobs, interval);
        } finally {
            fis.close();
        }
    }

    /**
     * Writes the poller state to file. This object can the be used to resume the polling state by using
     * the method loadNewInstance. Saved are only the jobs currently registered with this scheduler and
     * the polling interval. All current settings of the scheduler should be saved as needed.
     * @param file
     * @throws IOException
     */
    public void saveInstanceData(File file) throws IOException {
        // Only the job list is written. The interval and scheduler settings are not.
        ObjectOutputStream oos = null;
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(file);
            oos = new ObjectOutputStream(fos);
            oos.writeObject(jobs);
        } finally {
            if (oos != null)
                oos.close();
            else if (fos != null)
                fos.close();
        }
    }

    /**
     * Returns the scheduler of this object.
     * @return
     */
    public Scheduler getScheduler() {
        return scheduler;
    }

    /**
     * Schedules the given job for processing and registers this object for polling this job.
     * @param job
     * @throws ConnectionException
     * @throws SchedulerException
     */
    public synchronized Job submit(Job job) throws ConnectionException, SchedulerException {
        // The job is tracked only if submit throws nothing, but even when it returns false. A job
        // still Unscheduled is submitted again by poll once the scheduler no longer lists it.
        scheduler.submit(job);
        jobs.add(job);
        return job;
    }

    /**
     * Deletes the given job from the scheduler. If the job could not be
     * deleted for any reason the return value will be false;
     * @param job
     * @return
     * @throws ConnectionException
     * @throws SchedulerException
     */
    public synchronized boolean delete(Job job) throws ConnectionException, SchedulerException {
        // The ToDelete mark is set before the call. If deletion fails, the mark stays and poll
        // retries the delete on each pass while the scheduler lists the job.
        job.setState(EnumSet.of(Job.State.ToDelete));
        if (scheduler.delete(job)) {
            job.getState().remove(Job.State.ToDelete);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Starts polling the scheduler using the current polling interval.
     */
    public void start() {
        // The first poll runs at once, then every interval ms. The timer thread is not a daemon,
        // so it keeps the JVM alive until stop().
        if (interval <= 0 || (timer != null && timerTask != null)) {
            return;
        }

        timerTask = new PollTimer();
        timer = new Timer("SchedulerPoller", false);
        timer.schedule(timerTask, 0, interval);
    }

    /**
     * Sets the polling interval.
     * @param ms
     */
    public void setInterval(int ms) {
        // If polling is running, it restarts so the new interval applies. Otherwise the value is
        // only stored.
        interval = ms;
        if (timer != null) {
            stop();
            start();
        }
    }

    /**
     * Returns the current polling interval.
     * @return
     */
    public int getInterval() {
        return interval;
    }

    /**
     * Stops polling the schedeuler.
     */
    public void stop() {
        // A poll already in progress still finishes, because Timer.cancel does not interrupt a
        // running task.
        if (timer == null || timerTask == null) {
            return;
        }

        timerTask.cancel();
        timerTask = null;
        if (timer != null) {
            timer.purge();
            timer.cancel();
            timer = null;
        }
    }

    /**
     * Polls the scheduler for job status changes. This method is used internal by the timer but can also
     * be used manually to get the current scheduler state.
     * @return
     * @throws SchedulerException
     * @throws ConnectionException
     */
    public synchronized List<Job> poll() throws SchedulerException, ConnectionException {

        connectionException = null;
        schedulerException = null;

        // With no jobs, the scheduler is not queried and no event fires.
        if (jobs.isEmpty())
            return jobs;

        List<JobState> schedulerJobs = scheduler.list();

        // TreeSets order by id through compareTo, so each job appears once and events list jobs by
        // ascending id.
        Set<Job> finishedJobs = new TreeSet<Job>();
        Set<Job> removedJobs = new TreeSet<Job>();
        Set<Job> changedJobs = new TreeSet<Job>();

        boolean stateChanged = false;

        // match jobs to scheduler jobs
        for (JobState state : schedulerJobs) {
            for (Job job : jobs) {
                if (job.getId() == state.getId()) {
                    if (state.merge(job)) {
                        changedJobs.add(job);
                    }
                    if (job.getState().contains(Job.State.ToDelete)) {
                        // Reentrant on this object's lock, so calling delete from inside poll
                        // cannot deadlock.
                        if (delete(job)) {
                            changedJobs.add(job);
                        }
                    }
                }
            }
        }

        // check for jobs not listed by the scheduler
        for (Job job : jobs) {
            boolean unmatched = true;
            for (JobState state : schedulerJobs) {
                if (state.getId() == job.getId()) {
                    unmatched = false;
                    break;
                }
            }
            if (unmatched) {
                if (job.getState().contains(Job.State.Deleted)) {
                    removedJobs.add(job);
                    changedJobs.add(job);
                } else if (job.getState().contains(Job.State.Unscheduled)) {
                    if (scheduler.submit(job)) {
                        job.setState(EnumSet.of(Job.State.Queued, Job.State.Waiting));
                        changedJobs.add(job);
                    }
                } else if (!job.getState().contains(Job.State.Done)) {
                    job.setState(EnumSet.of(Job.State.Done));
                    finishedJobs.add(job);
                    changedJobs.add(job);
                }
            }
        }

        // Removed after both loops, because removing inside them would break the iteration.
        jobs.removeAll(removedJobs);

        // Fires even when nothing changed, so schedulerPolled runs on every poll that has jobs.
        fireChangeEvent(finishedJobs, removedJobs, changedJobs);

        return jobs;
    }

    /**
     * Returns the current (last polled) list of jobs handled by this poller.
     * @return
     * @throws ConnectionException
     * @throws SchedulerException
     */
    public synchronized List<Job> getJobs() throws ConnectionException, SchedulerException {
        // Surfaces a failure from the last timed poll. The connection error is checked first.
        if (connectionException != null) {
            throw connectionException;
        } else if (schedulerException != null) {
            throw schedulerException;
        }
        return Collections.unmodifiableList(new ArrayList<Job>(jobs));
    }

    /**
     * Adds a new poller listener and registers it to be notisfied on job status changes. If the listener
     * was registered before this method has no effect. The order in which listeners are notified is the
     * order from the first registration.
     * @param listener
     */
    public void addSchedulerPollerListener(SchedulerPollerListener listener) {
        if (!listenerList.contains(listener))
            listenerList.add(listener);
    }

    public void removeSchedulerPollerListener(SchedulerPollerListener listener) {
        listenerList.remove(listener);

    }

    protected void fireChangeEvent(Collection<Job> finishedJobs, Collection<Job> removedJobs,
            Collection<Job> changedJobs) {
        SchedulerPollerEvent event = new SchedulerPollerEvent(this, finishedJobs, removedJobs, changedJobs);

        // For each listener the order is finished, removed, changed, polled. Empty categories are
        // skipped, but schedulerPolled always runs.
        for (SchedulerPollerListener listener : listenerList) {
            if (!finishedJobs.isEmpty())
                listener.jobsFinished(event);
            if (!removedJobs.isEmpty())
                listener.jobsRemoved(event);
            if (!changedJobs.isEmpty())
                listener.jobsChanged(event);
            listener.schedulerPolled(event);
        }
    }

    /**
     * Every callback fires. The event's getters throw the stored exception and carry no job lists.
     */
    protected void fireSchedulerExceptionEvent(SchedulerException e) {
        SchedulerPollerEvent event = SchedulerPollerEvent.getSchedulerExceptionEvent(this, e);
        for (SchedulerPollerListener listener : listenerList) {
            listener.jobsFinished(event);
            listener.jobsRemoved(event);
            listener.jobsChanged(event);
            listener.schedulerPolled(event);
        }
    }

    protected void fireConnectionExceptionEvent(ConnectionException e) {
        SchedulerPollerEvent event = SchedulerPollerEvent.getConnectionExceptionEvent(this, e);
        for (SchedulerPollerListener listener : listenerList) {
            listener.jobsFinished(event);
            listener.jobsRemoved(event);
            listener.jobsChanged(event);
            listener.schedulerPolled(event);
        }
    }

    /**
     * Only checked failures are caught. They are stored for getJobs and sent to listeners.
     */
    private class PollTimer extends TimerTask {
        @Override
        public void run() {
            // The failure is stored before getJobs can take the lock the poll held.
            synchronized (SchedulerPoller.this) {
                try {
                    poll();
                } catch (SchedulerException e) {
                    schedulerException = e;
                    fireSchedulerExceptionEvent(e);
                    Logger.getAnonymousLogger().log(Level.SEVERE, "Error while polling from scheduler : " + e.getMessage(),
                            e);
                } catch (ConnectionException e) {
                    connectionException = e;
                    fireConnectionExceptionEvent(e);
                    Logger.getAnonymousLogger().log(Level.SEVERE, "Error while polling from scheduler : " + e.getMessage(),
                            e);
                }
            }
        }
    }
}
