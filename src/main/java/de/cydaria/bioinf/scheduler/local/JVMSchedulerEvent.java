package de.cydaria.bioinf.scheduler.local;

import java.util.EventObject;

/**
 * Event used to notify listeners to changes of a local job.
 */
public class JVMSchedulerEvent extends EventObject {
    public JVMSchedulerEvent(Object o) {
        super(o);
    }
}
