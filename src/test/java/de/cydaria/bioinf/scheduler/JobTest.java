/*
 * Checks two Job state rules: setState keeps the flags Done, ToDelete and Deleted across calls
 * while replacing the others, and JobState.merge copies its values into a job only when the ids
 * match, returning false when nothing changes.
 */
package de.cydaria.bioinf.scheduler;

import de.cydaria.bioinf.scheduler.Job.State;

import java.util.EnumSet;

import org.junit.Test;

import static org.junit.Assert.*;

public class JobTest {

    @Test
    public void setStateKeepsDoneDeletedAndToDelete() {
        Job job = new Job();
        job.setState(EnumSet.of(State.Done));
        job.setState(EnumSet.of(State.Running));
        // Done from the first call survives, and Running is added next to it.
        assertEquals(EnumSet.of(State.Running, State.Done), job.getState());

        job = new Job();
        job.setState(EnumSet.of(State.ToDelete));
        job.setState(EnumSet.of(State.Running));
        assertEquals(EnumSet.of(State.Running, State.ToDelete), job.getState());
        job.setState(EnumSet.of(State.Deleted));
        job.setState(EnumSet.of(State.Queued));
        // Queued replaced Running and Deleted survived, while ToDelete is no longer present.
        assertEquals(EnumSet.of(State.Queued, State.Deleted), job.getState());
    }

    @Test
    public void mergeAppliesTheStateOfTheSameJobOnly() {
        Job job = new Job();
        job.setId(7);
        job.setState(EnumSet.of(State.Done));
        JobState running = new JobState(7, "name", "all.q@vm", "owner", "time", "1-3", 2, EnumSet.of(State.Running));
        assertTrue(running.merge(job));
        assertEquals("name", job.getName());
        assertEquals("all.q@vm", job.getQueue());
        assertEquals("1-3", job.getTasks());
        assertEquals(2, job.getSlots());
        assertEquals(EnumSet.of(State.Running, State.Done), job.getState());
        // Every value of this state already matches the job, so merge reports no change.
        assertFalse(new JobState(7, "name", null, null, null, null, 0, EnumSet.of(State.Running, State.Done)).merge(job));
        // A different id leaves the job untouched, as the name check below confirms.
        assertFalse(new JobState(8, "other", null, null, null, null, 0, EnumSet.of(State.Error)).merge(job));
        assertEquals("name", job.getName());
    }
}
