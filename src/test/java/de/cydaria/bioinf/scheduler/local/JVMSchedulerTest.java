/*
 * Tests the in-process scheduler that runs CallableJob objects on its own threads. One test drives
 * jobs through Queued, Running, Deleted, Done and Error using one worker thread and a latch. The
 * other test checks that fetching results copies the log and error files that a job names. Each
 * test gets a new scheduler in the field, which is disposed after it, and temporary files come
 * from the JUnit rule.
 */
package de.cydaria.bioinf.scheduler.local;

import de.cydaria.bioinf.scheduler.Job.State;
import de.cydaria.bioinf.scheduler.TestHosts;

import java.io.File;
import java.util.EnumSet;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.*;

public class JVMSchedulerTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final JVMScheduler scheduler = new JVMScheduler();

    @After
    public void dispose() {
        scheduler.dispose();
    }

    /**
     * Polls through TestHosts.await until the job's state set contains the given state; the job
     * and the state make up the description passed to await.
     */
    private static void awaitState(final CallableJob job, final State state) throws Exception {
        TestHosts.await(job + " to be " + state, new Callable<Boolean>() {
            public Boolean call() {
                return job.getState().contains(state);
            }
        });
    }

    @Test
    public void runsCallablesToDoneOrErrorAndCancelsQueuedOnes() throws Exception {
        final AtomicInteger events = new AtomicInteger();
        scheduler.addJVMSchedulerListener(new JVMSchedulerListener() {
            public void jobsChanged(JVMSchedulerEvent e) {
                events.incrementAndGet();
            }
        });
        // With a single thread, the second job submitted waits behind the blocking one, so it is
        // certain to still be Queued when it is deleted.
        scheduler.setNumberOfThreads(1);
        final CountDownLatch release = new CountDownLatch(1);
        CallableJob blocking = new CallableJob(new Callable<String>() {
            public String call() throws Exception {
                release.await();
                return "done";
            }
        });
        CallableJob failing = new CallableJob(new Callable<String>() {
            public String call() {
                throw new IllegalStateException("fails");
            }
        });
        // This job shares the failing callable but is deleted before it can run, so it must end as
        // Deleted and never as Error.
        CallableJob queued = new CallableJob(failing.getCallable());

        assertTrue(scheduler.submit(blocking));
        assertTrue(scheduler.submit(queued));
        awaitState(blocking, State.Running);
        assertEquals(EnumSet.of(State.Queued), queued.getState());
        assertTrue(scheduler.delete(queued));
        assertTrue(queued.getState().contains(State.Deleted));
        scheduler.submit(failing);
        // The latch opens only after failing is submitted, so failing has to queue behind blocking
        // and runs only when blocking returns "done".
        release.countDown();
        awaitState(blocking, State.Done);
        awaitState(failing, State.Error);
        assertEquals(EnumSet.of(State.Done), blocking.getState());
        assertEquals(EnumSet.of(State.Deleted), queued.getState());
        // failing is the third job submitted and was given no name, so the test expects the
        // default name Job 3.
        assertEquals("Job 3", failing.getName());
        // delete returns false for a job that has already finished.
        assertFalse(scheduler.delete(blocking));

        // list still holds all three jobs, including the deleted one, until cleanUp removes
        // blocking.
        assertEquals(3, scheduler.list().size());
        scheduler.cleanUp(blocking);
        assertEquals(2, scheduler.list().size());
        // The empty task returns only after everything already queued on the Swing event thread
        // has run, so listener calls made there are counted before the check.
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
            }
        });
        assertTrue(events.get() >= 8);
    }

    @Test
    public void fetchesTheLogAndErrorFilesTheCallerSet() throws Exception {
        File log = tmp.newFile("job.log");
        TestHosts.write(log, "logged");
        // A null callable is enough here, because only the log and error paths set on the job take
        // part in fetching.
        CallableJob job = new CallableJob(null);
        job.setLogFile(log.getPath());
        File target = tmp.newFolder("target");

        scheduler.fetchResults(job, target);
        assertEquals("logged", TestHosts.read(new File(target, "stdout.log")));
        // No error file is set yet, so fetchResults writes no stderr.log.
        assertFalse(new File(target, "stderr.log").exists());
        job.setErrorFile(log.getPath());
        scheduler.fetchErrorFile(job, new File(target, "error.txt"));
        assertEquals("logged", TestHosts.read(new File(target, "error.txt")));
    }
}
