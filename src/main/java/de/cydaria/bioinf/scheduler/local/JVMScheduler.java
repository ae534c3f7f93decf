/*
 * Runs CallableJob instances inside this JVM on a fixed-size thread pool and tracks their state.
 * submit gives each job an id and the Queued state, and stores the returned Future in
 * submittedFutures. The pool's beforeExecute and afterExecute hooks look the task up there to set
 * Running, then Done or Error. delete cancels the Future, while only cleanUp removes the entry.
 * Each change fires an event to the listeners on the Swing event dispatch thread.
 */
package de.cydaria.bioinf.scheduler.local;

import de.cydaria.bioinf.scheduler.ConnectionException;
import de.cydaria.bioinf.scheduler.Job;
import de.cydaria.bioinf.scheduler.Job.State;
import de.cydaria.bioinf.scheduler.JobState;
import de.cydaria.bioinf.scheduler.Scheduler;
import de.cydaria.bioinf.scheduler.SchedulerException;
import de.cydaria.bioinf.scheduler.commands.Commands;
import de.cydaria.bioinf.scheduler.commands.LocalCommands;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.swing.SwingUtilities;

public class JVMScheduler implements Scheduler<CallableJob> {
    /**
     * Keyed by the FutureTask returned by executor.submit, which is the same object the pool hands
     * to beforeExecute and afterExecute as the Runnable; compound access locks this map.
     */
    protected final Map<Future,CallableJob> submittedFutures;
    protected ThreadPoolExecutor executor;
    protected int ids = 1;
    private List<JVMSchedulerListener> listeners;
    private int numberOfThreads = 3;

    public JVMScheduler() {
        listeners = new ArrayList<JVMSchedulerListener>();
        submittedFutures = Collections.synchronizedMap(new HashMap<Future,CallableJob>());
        this.numberOfThreads = 3;
        // Core and maximum sizes are equal and the queue is unbounded, so at most numberOfThreads
        // jobs run at once and the rest wait as Queued.
        executor = new CatchTerminationExecutor(numberOfThreads, numberOfThreads, 0, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>());
    }

    public int getNumberOfThreads() {
        return numberOfThreads;
    }

    public void setNumberOfThreads(int numberOfThreads) {
        this.numberOfThreads = numberOfThreads;
        // the queue is unbounded, so the core size decides the number of threads; keep core <= maximum while changing
        if (numberOfThreads > executor.getMaximumPoolSize()) {
            executor.setMaximumPoolSize(numberOfThreads);
            executor.setCorePoolSize(numberOfThreads);
        } else {
            executor.setCorePoolSize(numberOfThreads);
            executor.setMaximumPoolSize(numberOfThreads);
        }
    }

    public void addJVMSchedulerListener(JVMSchedulerListener listener) {
        listeners.add(listener);
    }

    public void removeJVMSchedulerListener(JVMSchedulerListener listener) {
        listeners.remove(listener);
    }

    protected void fireChangeEvent() {
        final JVMSchedulerEvent e = new JVMSchedulerEvent(this);
        // On the event dispatch thread, listeners run at once; from other threads, such as pool
        // workers, delivery is deferred with invokeLater, so listeners always run on that thread.
        if (SwingUtilities.isEventDispatchThread()) {
            for (JVMSchedulerListener listener : listeners) {
                listener.jobsChanged(e);
            }
        } else {
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    for (JVMSchedulerListener listener : listeners) {
                        listener.jobsChanged(e);
                    }
                }
            });
        }
    }

    @Override
    public List<JobState> list() throws ConnectionException, SchedulerException {
        final ArrayList<JobState> states = new ArrayList<JobState>(submittedFutures.size());
        // Each job is copied into a new JobState while the map is locked, so iteration cannot
        // overlap submit or cleanUp.
        synchronized (submittedFutures) {
            for (CallableJob callableJob : submittedFutures.values()) {
                JobState state = new JobState(callableJob.getId(), callableJob.getName(), callableJob.getQueue(), callableJob.getOwner(), callableJob.getTime(), callableJob.getTasks(), callableJob.getSlots(), callableJob.getState());
                states.add(state);
            }
        }
        return states;
    }

    @Override
    public boolean submit(CallableJob job) throws ConnectionException, SchedulerException {
        // The lock spans both submit and put: a worker may start the task at once, but its
        // beforeExecute waits for this lock, so the Future is already in the map when it is looked
        // up.
        synchronized (submittedFutures) {
            job.setId(ids++);
            job.setState(EnumSet.of(Job.State.Queued));
            Future future = executor.submit(job);
            submittedFutures.put(future, job);
            // ids was already incremented, so ids-1 is this job's id: the first unnamed job
            // becomes Job 1.
            if (job.getName() == null) job.setName("Job " + (ids-1));
        }
        fireChangeEvent();
        return true;
    }

    @Override
    public boolean delete(CallableJob job) throws ConnectionException, SchedulerException {
        Future f = null;
        synchronized (submittedFutures) {
            for (Map.Entry<Future,CallableJob> entry : submittedFutures.entrySet()) {
                if (entry.getValue() == job) {
                    f = entry.getKey();
                    break;
                }
            }
            if (f != null) {
                // cancel(true) interrupts a running job and returns false if the task already
                // finished or was cancelled. A cancelled queued task still passes through the
                // hooks, which skip it, so Deleted stays.
                if (f.cancel(true)) {
                    job.setState(EnumSet.of(State.Deleted));
                    fireChangeEvent();
                    return true;
                } else return false;
            } else return false;
        }
    }

    @Override
    public void fetchResults(CallableJob job, File targetDirectory) throws ConnectionException, SchedulerException {
        fetchLogFile(job, new File(targetDirectory, "stdout.log"));
        fetchErrorFile(job, new File(targetDirectory, "stderr.log"));
    }

    @Override
    public void fetchLogFile(CallableJob job, File targetFile) throws ConnectionException, SchedulerException {
        if (job.getLogFile() != null) getCommands().copyFrom(job.getLogFile(), targetFile);
    }

    @Override
    public void fetchErrorFile(CallableJob job, File targetFile) throws ConnectionException, SchedulerException {
        if (job.getErrorFile() != null) getCommands().copyFrom(job.getErrorFile(), targetFile);
    }

    @Override
    public void cleanUp(CallableJob job) throws ConnectionException, SchedulerException {
        synchronized(submittedFutures) {
            Future f = null;
            for (Map.Entry<Future,CallableJob> entry : submittedFutures.entrySet()) {
                if (entry.getValue() == job) {
                    f = entry.getKey();
                    break;
                }
            }
            if (f != null) {
                submittedFutures.remove(f);
                fireChangeEvent();
            }
        }
    }

    @Override
    public Commands getCommands() {
        return new LocalCommands();
    }

    @Override
    public void dispose() {
        // Queued tasks are discarded and never reach the hooks, so those jobs stay Queued.
        executor.shutdownNow();
    }

    @Override
    public boolean validate() throws ConnectionException, SchedulerException {
        return true;
    }

    class CatchTerminationExecutor extends ThreadPoolExecutor {
        public CatchTerminationExecutor(int corePoolSize, int maximumPoolSize, long keepAliveTime, TimeUnit unit, BlockingQueue<Runnable> workQueue) {
            super(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue);
        }

        @Override
        protected void afterExecute(Runnable r, Throwable t) {
            super.afterExecute(r, t);
            synchronized (submittedFutures) {
                final CallableJob job = submittedFutures.get(r);
                // Skipping cancelled tasks keeps the Deleted state set by delete.
                if (job != null && !((Future) r).isCancelled()) {
                    // A FutureTask catches the callable's exception itself, so t is normally null
                    // even for failed jobs, and get reveals the outcome. The task is already
                    // finished, so get returns at once: a value gives Done and an
                    // ExecutionException gives Error. An InterruptedException only prints the
                    // trace and leaves the job Running.
                    if (t == null) {
                        try {
                            ((FutureTask) r).get(1, TimeUnit.SECONDS);
                            job.setState(EnumSet.of(State.Done));
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        } catch (Exception e) {
                            job.setState(EnumSet.of(State.Error));
                        }
                    } else {
                        job.setState(EnumSet.of(State.Error));
                    }
                }
            }
            fireChangeEvent();
        }

        @Override
        protected void beforeExecute(Thread t, Runnable r) {
            synchronized (submittedFutures) {
                final CallableJob job = submittedFutures.get(r);
                if (job != null && !((Future) r).isCancelled()) job.setState(EnumSet.of(State.Running));
            }
            fireChangeEvent();
            super.beforeExecute(t, r);
        }
    }

}
