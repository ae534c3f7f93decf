/*
 * Checks that qstat XML is parsed into a list of JobState objects, and that SGEScheduler reads the
 * job name, id and task range out of qsub replies.
 */
package de.cydaria.bioinf.scheduler.sge;

import de.cydaria.bioinf.scheduler.Job.State;
import de.cydaria.bioinf.scheduler.JobState;

import java.io.StringReader;
import java.util.EnumSet;
import java.util.List;

import org.junit.Test;

import static org.junit.Assert.*;

public class SGEQStatXMLParserTest {

    @Test
    public void parsesRunningAndPendingJobsOfRealQstatOutput() throws Exception {
        // The resource lists a running job first, then a pending one, then an array job, and the
        // indexes below rely on that order.
        List<JobState> jobs = new SGEQStatXMLParser().parse(getClass().getResourceAsStream("/qstat-mixed.xml"));
        assertEquals(3, jobs.size());
        JobState running = jobs.get(0);
        assertEquals(13, running.getId());
        assertEquals("runner", running.getName());
        assertEquals("sgeuser", running.getOwner());
        assertEquals(EnumSet.of(State.Running), running.getStates());
        assertEquals("all.q@vm", running.getQueue());
        assertEquals("2026-12-17T06:02:10", running.getTime());
        assertEquals(1, running.getSlots());
        JobState pending = jobs.get(1);
        // A pending job maps to both Queued and Waiting, has no queue, and still carries a time.
        assertEquals(EnumSet.of(State.Queued, State.Waiting), pending.getStates());
        assertNull(pending.getQueue());
        assertEquals("2026-12-17T06:02:13", pending.getTime());
        assertNull(pending.getTasks());
        assertEquals("1-3:1", jobs.get(2).getTasks());

        // A document whose queue_info and job_info are both empty must give an empty list, not an
        // error.
        String empty = "<?xml version='1.0'?>\n<job_info>\n  <queue_info>\n  </queue_info>\n"
                + "  <job_info>\n  </job_info>\n</job_info>";
        assertTrue(new SGEQStatXMLParser().parse(new StringReader(empty)).isEmpty());
    }

    @Test
    public void parsesQsubRepliesOfPlainAndArrayJobs() {
        // A null connection is enough, since the parse methods work on the reply text alone.
        SGEScheduler scheduler = new SGEScheduler(null);
        String plain = "Your job 4 (\"hello\") has been submitted";
        assertEquals("hello", scheduler.parseName(plain));
        assertEquals(4, scheduler.parseID(plain));
        // A plain job gives an empty string for tasks, not null. In "15.1-3:1" the id is 15 and
        // the range is "1-3" with the step left off.
        assertEquals("", scheduler.parseTasks(plain));
        String array = "Your job-array 15.1-3:1 (\"arr\") has been submitted";
        assertEquals("arr", scheduler.parseName(array));
        assertEquals(15, scheduler.parseID(array));
        assertEquals("1-3", scheduler.parseTasks(array));
        // A reply that announces no job gives -1 as the id.
        assertEquals(-1, scheduler.parseID("Unable to run job: denied"));
    }
}
