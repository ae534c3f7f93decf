/*
 * Lets a listener override only the callbacks it needs. Each method here does nothing, and the
 * class is abstract so it must be subclassed.
 */
package de.cydaria.bioinf.scheduler;

/**
 * Empty adapter implementation of the SchedulerPollerListener
 */
public abstract class SchedulerPollerAdapter implements SchedulerPollerListener {

    public void jobsRemoved(SchedulerPollerEvent event) {
    }

    public void jobsFinished(SchedulerPollerEvent event) {
    }

    public void jobsChanged(SchedulerPollerEvent event) {
    }

    public void schedulerPolled(SchedulerPollerEvent event) {
    }

}
