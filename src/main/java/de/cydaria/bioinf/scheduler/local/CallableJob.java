/*
 * Wraps a Callable in a Job that is itself Callable, so JVMScheduler can both track it and submit
 * it to its thread pool; call returns the wrapped callable's result.
 */
package de.cydaria.bioinf.scheduler.local;

import de.cydaria.bioinf.scheduler.Job;

import java.io.Serializable;
import java.util.concurrent.Callable;

public class CallableJob extends Job implements Serializable, Callable {

    private static final long serialVersionUID = -5020676982423363457L;
    private Callable callable;

    public CallableJob(Callable callable) {
        this.callable = callable;
    }

    public Callable getCallable() {
        return callable;
    }

    @Override
    public Object call() throws Exception {
        return callable.call();
    }
}
