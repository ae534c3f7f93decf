/*
 * Runs SGEScheduler against a real Grid Engine reached over SSH through TestHosts.sge(), and
 * disposes that scheduler after each test. One test validates the scheduler with the SGE_ROOT that
 * is given, found, or wrong. One runs an array job through submit, list, wait, fetching results
 * and cleanUp. Another deletes a running job and a held one, and the last checks that jobs without
 * a script or directory are refused. Schedulers made here with createSGESSH are disposed by the
 * test that makes them.
 */
package de.cydaria.bioinf.scheduler.sge;

import de.cydaria.bioinf.scheduler.Job;
import de.cydaria.bioinf.scheduler.JobState;
import de.cydaria.bioinf.scheduler.SchedulerException;
import de.cydaria.bioinf.scheduler.Schedulers;
import de.cydaria.bioinf.scheduler.TestHosts;

import java.io.File;
import java.util.EnumSet;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static de.cydaria.bioinf.scheduler.TestHosts.*;
import static org.junit.Assert.*;

public class SGESchedulerTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final SGEScheduler scheduler = sge();

    @After
    public void dispose() {
        scheduler.dispose();
    }

    /**
     * Matches on the job id alone.
     */
    private static boolean listed(List<JobState> states, Job job) {
        for (JobState state : states) {
            if (state.getId() == job.getId())
                return true;
        }
        return false;
    }

    @Test
    public void validatesWithGivenFoundOrWrongRoot() throws Exception {
        assertTrue(scheduler.validate());
        // After validate, the qsub command is a path under SGE_ROOT/bin.
        assertTrue(scheduler.getQsubCommand(), scheduler.getQsubCommand().startsWith(SGE_ROOT + "/bin/"));
        // A null root makes validate look up SGE_ROOT on the host, and getSgeRoot then returns it.
        SGEScheduler found = Schedulers.createSGESSH(connection(), null);
        SGEScheduler wrong = Schedulers.createSGESSH(connection(), "/no/such/root");
        try {
            assertTrue(found.validate());
            assertEquals(SGE_ROOT, found.getSgeRoot());
            wrong.validate();
            fail("validated a wrong root");
        } catch (SchedulerException e) {
            assertEquals("SGE_ROOT /no/such/root does not exist !", e.getMessage());
        } finally {
            found.dispose();
            wrong.dispose();
        }
    }

    @Test
    public void submitsListsFetchesAndCleansUpAnArrayJob() throws Exception {
        scheduler.validate();
        File input = tmp.newFile("input.txt");
        write(input, "data");
        Job job = new Job();
        job.setBaseDir(BASE_DIR);
        job.setName("hello");
        // "#$ -t 1-3" makes an array of three tasks. Each task echoes its task id, writes to
        // stderr and copies the uploaded input to result.txt. The one-second sleep keeps the job
        // in the listing right after submit.
        job.setBashScript("#$ -t 1-3\necho hello $SGE_TASK_ID\necho oops >&2\ncp input.txt result.txt\nsleep 1\n");
        // files maps a local file to a name in the working directory; results maps a remote name
        // to a local path, with missing local folders such as sub/dir created.
        job.getFiles().put(input, "input.txt");
        job.getResults().put("result.txt", "copied.txt");
        job.getResults().put("input.txt", "sub/dir/input.txt");

        assertTrue(scheduler.submit(job));
        assertEquals("hello", job.getName());
        assertEquals("1-3", job.getTasks());
        // Right after submit, the job holds the name and task range from the qsub reply and the
        // states Queued and Waiting.
        assertEquals(EnumSet.of(Job.State.Queued, Job.State.Waiting), job.getState());
        assertTrue(job.getWorkingDirectory().startsWith(BASE_DIR + "/run-"));
        assertTrue(listed(scheduler.list(), job));
        assertTrue(listed(scheduler.list(USER), job));
        assertFalse(listed(scheduler.list("root"), job));
        // cleanUp throws while the job's state is neither Done nor Deleted.
        try {
            scheduler.cleanUp(job);
            fail("cleaned up a queued job");
        } catch (SchedulerException e) {
            assertEquals("cannot clean up, job is not done or deleted", e.getMessage());
        }

        awaitGone(scheduler, job);
        File results = new File(tmp.getRoot(), "results");
        scheduler.fetchResults(job, results);
        assertEquals("data", read(new File(results, "copied.txt")).trim());
        assertEquals("data", read(new File(results, "sub/dir/input.txt")));
        // The output of all three tasks ends up in one stdout.log and one stderr.log.
        assertEquals("hello 1\nhello 2\nhello 3", read(new File(results, "stdout.log")).trim());
        assertEquals("oops\noops\noops", read(new File(results, "stderr.log")).trim());

        // Setting Done by hand meets the rule cleanUp enforced above. cleanUp then removes the
        // working directory, so deleting it again returns false.
        job.setState(EnumSet.of(Job.State.Done));
        scheduler.cleanUp(job);
        assertFalse(scheduler.getCommands().delete(job.getWorkingDirectory()));
    }

    @Test
    public void deletesRunningAndPendingJobs() throws Exception {
        scheduler.validate();
        final Job running = new Job();
        // One job gets a ready working directory from mkTempDir and the other only a base
        // directory, and submit accepts both.
        running.setWorkingDirectory(scheduler.getCommands().mkTempDir(BASE_DIR));
        running.setBashScript("sleep 60\n");
        Job pending = new Job();
        pending.setBaseDir(BASE_DIR);
        // "#$ -h" submits the job on hold, so it stays pending until it is deleted.
        pending.setBashScript("#$ -h\nsleep 60\n");
        assertTrue(scheduler.submit(running));
        assertTrue(scheduler.submit(pending));
        // A job without a name takes the name that qsub reports, here that of the start.sge
        // script.
        assertEquals("start.sge", running.getName());
        TestHosts.await("the job to run", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                for (JobState state : scheduler.list())
                    if (state.getId() == running.getId() && state.getStates().contains(Job.State.Running))
                        return true;
                return false;
            }
        });

        assertTrue(scheduler.delete(running));
        assertTrue(scheduler.delete(pending));
        // Deleting sets Deleted on the job object at once.
        assertEquals(EnumSet.of(Job.State.Deleted), pending.getState());
        awaitGone(scheduler, running);
        awaitGone(scheduler, pending);
        scheduler.cleanUp(pending);
        // A new Job carrying only the id of a job that no longer exists cannot be deleted, and it
        // is not marked Deleted.
        Job gone = new Job();
        gone.setId(pending.getId());
        assertFalse(scheduler.delete(gone));
        assertFalse(gone.getState().contains(Job.State.Deleted));
    }

    @Test
    public void refusesAJobWithoutScriptOrDirectory() throws Exception {
        scheduler.validate();
        Job job = new Job();
        // With neither a base nor a working directory, submit returns false instead of throwing.
        // With a directory but a blank script, it throws with the exact message below.
        assertFalse(scheduler.submit(job));
        job.setBaseDir(BASE_DIR);
        job.setBashScript(" \n");
        try {
            scheduler.submit(job);
            fail("submitted an empty script");
        } catch (SchedulerException e) {
            assertEquals("Unable to prepare job : No or empty bash script specified !", e.getMessage());
        }
    }
}
