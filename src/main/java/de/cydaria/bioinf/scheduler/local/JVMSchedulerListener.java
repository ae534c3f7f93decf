package de.cydaria.bioinf.scheduler.local;

/**
 * Listener notified when the jobs of a JVMScheduler change.
 */
public interface JVMSchedulerListener {
    public void jobsChanged(JVMSchedulerEvent e);
}
