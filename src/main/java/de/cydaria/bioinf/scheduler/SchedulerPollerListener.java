/*
 * Callbacks fired after each poll: finished, removed and changed jobs when there are any, then a
 * poll notice.
 */
package de.cydaria.bioinf.scheduler;

import java.util.EventListener;

public interface SchedulerPollerListener extends EventListener {

    public void jobsRemoved(SchedulerPollerEvent event);

    public void jobsFinished(SchedulerPollerEvent event);

    public void jobsChanged(SchedulerPollerEvent event);

    public void schedulerPolled(SchedulerPollerEvent event);

}
