/*
 * Tests SchedulerPoller against the Grid Engine host from TestHosts, against SSH connections that
 * cannot succeed, and against an in-process scheduler whose first delete of each job fails. One
 * shared listener records finished jobs, removed jobs and every poll event in synchronized lists,
 * because the poller's callbacks fill them while the test thread reads them. The first two tests
 * wait for those lists through TestHosts.await; the last drives poll() directly and needs no
 * waiting.
 */
package de.cydaria.bioinf.scheduler;

import de.cydaria.bioinf.scheduler.local.CallableJob;
import de.cydaria.bioinf.scheduler.local.JVMScheduler;
import de.cydaria.bioinf.scheduler.remote.SSHCommands;
import de.cydaria.bioinf.scheduler.remote.SSHConnection;
import de.cydaria.bioinf.scheduler.sge.SGEScheduler;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static de.cydaria.bioinf.scheduler.TestHosts.*;
import static org.junit.Assert.*;

public class SchedulerPollerTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Synchronized because listener callbacks add to these lists while the test thread checks
     * them.
     */
    private final List<Job> finished = Collections.synchronizedList(new ArrayList<Job>());
    private final List<Job> removed = Collections.synchronizedList(new ArrayList<Job>());
    private final List<SchedulerPollerEvent> events = Collections.synchronizedList(new ArrayList<SchedulerPollerEvent>());
    private final SchedulerPollerListener listener = new SchedulerPollerAdapter() {
        public void jobsFinished(SchedulerPollerEvent event) {
            try {
                finished.addAll(event.getFinishedJobs());
            } catch (Exception e) {
            }
        }

        public void jobsRemoved(SchedulerPollerEvent event) {
            try {
                removed.addAll(event.getRemovedJobs());
            } catch (Exception e) {
            }
        }

        public void schedulerPolled(SchedulerPollerEvent event) {
            events.add(event);
        }
    };

    private static Job bashJob(String script) {
        Job job = new Job();
        job.setBaseDir(BASE_DIR);
        job.setBashScript(script);
        return job;
    }

    /**
     * Wraps a list lookup as a condition for TestHosts.await.
     */
    private static Callable<Boolean> contains(final List<Job> jobs, final Job job) {
        return new Callable<Boolean>() {
            public Boolean call() {
                return jobs.contains(job);
            }
        };
    }

    @Test
    public void pollsSubmitsDeletesAndResumesSgeJobs() throws Exception {
        SGEScheduler scheduler = sge();
        scheduler.validate();
        SchedulerPoller poller = new SchedulerPoller(scheduler);
        poller.addSchedulerPollerListener(listener);
        Job quick = poller.submit(bashJob("echo quick\n"));
        Job slow = poller.submit(bashJob("sleep 60\n"));
        poller.start();
        // Set after start; the waits below depend on polls continuing at this pace.
        poller.setInterval(300);
        await("the quick job to finish", contains(finished, quick));
        assertEquals(EnumSet.of(Job.State.Done), quick.getState());
        // Deleting the sleeping job must end in a jobsRemoved event for it.
        assertTrue(poller.delete(slow));
        await("the deleted job to be removed", contains(removed, slow));
        poller.stop();
        // After the quick job finished and the slow one was removed, only the finished job is left
        // in the poller.
        assertEquals(Collections.singletonList(quick), poller.getJobs());

        // Submitted to the stopped poller, then saved and loaded into a new poller, which must
        // carry the job on until it finishes.
        Job resumed = poller.submit(bashJob("sleep 1\n"));
        File saved = tmp.newFile("poller.ser");
        poller.saveInstanceData(saved);
        final SchedulerPoller restarted = SchedulerPoller.loadNewInstance(scheduler, saved, 300);
        restarted.addSchedulerPollerListener(listener);
        restarted.start();
        await("the resumed job to finish", contains(finished, resumed));
        restarted.stop();
        // The restarted poller holds the earlier quick job and the resumed one.
        assertEquals(2, restarted.getJobs().size());
        scheduler.dispose();
    }

    @Test
    public void reportsSchedulerFailuresAsEventsAndFromGetJobs() throws Exception {
        // closedPort gives a port nothing listens on, so every poll fails with a refused
        // connection.
        SSHCommands commands = new SSHCommands(SSHConnection.create(HOST, closedPort(), USER, PASSWORD));
        Job job = new Job();
        job.setId(1);
        job.setState(EnumSet.of(Job.State.Queued));
        List<Job> jobs = new LinkedList<Job>(Collections.singletonList(job));
        // Starts from a queued job with id 1 so the poller has a job to ask about.
        SchedulerPoller poller = new SchedulerPoller(new SGEScheduler(commands, SGE_ROOT, "qstat", "qsub", "qdel"), jobs, 100);
        poller.addSchedulerPollerListener(listener);
        poller.start();
        Callable<Boolean> failed = new Callable<Boolean>() {
            public Boolean call() {
                return !events.isEmpty();
            }
        };
        await("a failure event", failed);
        poller.stop();
        try {
            // The failure is kept in the event and rethrown by getChangedJobs instead of the event
            // reporting no changes.
            events.get(0).getChangedJobs();
            fail("the event hid the failure");
        } catch (ConnectionException e) {
            assertEquals(ConnectionException.CONNCTION_REFUSED, e.getMessage());
        }
        try {
            // getJobs also rethrows the last poll's failure rather than returning the stale list.
            poller.getJobs();
            fail("getJobs hid the failure");
        } catch (ConnectionException e) {
            assertEquals(ConnectionException.CONNCTION_REFUSED, e.getMessage());
        }

        // a wrong password fails slowly, so getJobs calls wait for running polls
        commands = new SSHCommands(SSHConnection.create(HOST, PORT, USER, PASSWORD + "-wrong"));
        events.clear();
        poller = new SchedulerPoller(new SGEScheduler(commands, SGE_ROOT, "qstat", "qsub", "qdel"), jobs, 100);
        poller.addSchedulerPollerListener(listener);
        poller.start();
        await("a failure event", failed);
        // Three calls about 300 apart must each throw, so stale jobs are never returned while
        // polls keep failing.
        for (int i = 0; i < 3; i++) {
            try {
                poller.getJobs();
                fail("getJobs returned the old jobs while polls failed, call " + i);
            } catch (ConnectionException e) {
            }
            Thread.sleep(300);
        }
        poller.stop();
    }

    @Test
    public void resubmitsUnscheduledRetriesToDeleteAndDropsDeletedJobs() throws Exception {
        final List<CallableJob> refused = new ArrayList<CallableJob>();
        // Records each job on its first delete and refuses it, then defers to the real delete on
        // the next attempt.
        final JVMScheduler scheduler = new JVMScheduler() {
            public boolean delete(CallableJob job) throws ConnectionException, SchedulerException {
                // the first delete of each job fails
                if (!refused.contains(job)) {
                    refused.add(job);
                    return false;
                }
                return super.delete(job);
            }
        };
        // Never counted down, so the callable stays blocked and the job remains in the scheduler
        // until it is deleted.
        final CountDownLatch release = new CountDownLatch(1);
        CallableJob job = new CallableJob(new Callable<Object>() {
            public Object call() throws Exception {
                release.await();
                return null;
            }
        });
        List<Job> jobs = new LinkedList<Job>(Collections.<Job>singletonList(job));
        // An interval of 0 with no start: each poll() below runs synchronously on the test thread.
        SchedulerPoller poller = new SchedulerPoller(scheduler, jobs, 0);
        poller.addSchedulerPollerListener(listener);

        // The first poll submits the unscheduled job, giving it a positive id and one entry in the
        // scheduler.
        poller.poll();
        assertTrue(job.getId() > 0);
        assertEquals(1, scheduler.list().size());
        // The refused delete returns false and leaves the job marked ToDelete for a later poll to
        // retry.
        assertFalse(poller.delete(job));
        assertTrue(job.getState().contains(Job.State.ToDelete));
        // The retry succeeds, so Deleted replaces ToDelete.
        poller.poll();
        assertTrue(job.getState().contains(Job.State.Deleted));
        assertFalse(job.getState().contains(Job.State.ToDelete));
        scheduler.cleanUp(job);
        // After cleanUp, this poll drops the deleted job, reports it once as removed and leaves
        // the poller empty.
        poller.poll();
        assertEquals(Collections.singletonList(job), removed);
        assertTrue(poller.getJobs().isEmpty());
        scheduler.dispose();
    }
}
