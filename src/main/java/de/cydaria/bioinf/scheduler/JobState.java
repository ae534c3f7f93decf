package de.cydaria.bioinf.scheduler;

import java.util.EnumSet;

/**
 * This class is a immutable container for a jobs state.
 */
public class JobState {
    private int id;
    private String name;
    private String queue;
    private String owner;
    private String time;
    private String tasks;
    private int slots;

    /**
     * After merge, the job holds this same set instance, and setState may add flags to it.
     */
    private EnumSet<Job.State> states;

    public JobState(int id, String name, String queue, String owner, String time, String tasks,
            int slots, EnumSet<Job.State> states) {
        this.id = id;
        this.name = name;
        this.queue = queue;
        this.owner = owner;
        this.time = time;
        this.tasks = tasks;
        this.slots = slots;
        this.states = states;
    }

    /**
     * This method applies the information of this object to the given job.
     * @param job
     * @return true if one ore more state changes were done.
     */
    public boolean merge(Job job) {
        // A state for another id is ignored and reports no change.
        if (job.getId() != id)
            return false;

        // Compared after setState adds sticky flags. A job at {Running, Done} reported as {Running}
        // is not changed.
        final EnumSet<Job.State> before = EnumSet.copyOf(job.getState());

        job.setName(name);
        job.setQueue(queue);
        job.setOwner(owner);
        job.setTime(time);
        job.setTasks(tasks);
        job.setSlots(slots);
        job.setState(states);

        return !before.equals(job.getState());
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getQueue() {
        return queue;
    }

    public String getOwner() {
        return owner;
    }

    public String getTime() {
        return time;
    }

    public String getTasks() {
        return tasks;
    }

    public int getSlots() {
        return slots;
    }

    public EnumSet<Job.State> getStates() {
        return states;
    }

}
