/*
 * Holds one batch job: the script and files to send, its directories, the fields a scheduler
 * listing reports, and a set of states. A new Job is Unscheduled with id -1. setId accepts one id,
 * and after that the directory setters throw. JobState.merge writes listing data in through
 * setState, which keeps Deleted, ToDelete and Done once set, so a later poll cannot move a job
 * backwards. equals, compareTo and hashCode use only the id, which the poller's TreeSets and its
 * id matching rely on.
 */
package de.cydaria.bioinf.scheduler;

import java.io.File;
import java.io.Serializable;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public class Job implements Serializable, Comparable<Job> {

    private static final long serialVersionUID = -5020676982423362107L;

    /**
     * A job can be in several states at once, such as Queued together with Waiting, so states are
     * kept as a set and not as a single value.
     */
    public enum State {
        Deleted, Queued, Waiting, Running, Done, Error, Unscheduled, ToDelete
    };

    /**
     * -1 means no id has been assigned yet. It also acts as the "not yet submitted" test in the
     * directory setters.
     */
    private int id = -1;
    private String name;
    private String owner;
    private String time;
    private String queue;
    private int slots;
    private String tasks;

    private EnumSet<State> state;

    private String bashScript;
    /**
     * Lazily created by getFiles, so callers can add entries without a null check.
     */
    private Map<File, String> files;
    private Map<String, String> results;
    private String logFile;
    private String errorFile;

    private String workingDirectory;
    private String baseDir;

    public Job() {
        state = EnumSet.of(State.Unscheduled);
    }

    public EnumSet<State> getState() {
        return state;
    }

    /**
     * Changes the caller's set in place and keeps it, not a copy. Example: a job at {Running,
     * Done} given {Running} ends at {Running, Done}. A job at {Deleted} given {ToDelete} ends at
     * {Deleted}. ToDelete can only be cleared by editing getState() directly, as
     * SchedulerPoller.delete does.
     */
    public void setState(EnumSet<State> state) {
        // handle deleted and marked for deletion
        if (this.state.contains(State.Deleted)) {
            state.add(State.Deleted);
            state.remove(State.ToDelete);
        } else if (this.state.contains(State.ToDelete)) {
            state.add(State.ToDelete);
        }

        // don't change a previously done job back to a state
        if (this.state.contains(State.Done)) {
            state.add(State.Done);
        }
        this.state = state;
    }

    public int getId() {
        return id;
    }

    /**
     * A second call throws even when it passes the same id, so an id can be written only once.
     */
    public void setId(int id) {
        // don't change the id once it is set
        if (this.id == -1)
            this.id = id;
        else
            throw new RuntimeException("Job ID is already set to " + this.id + ". Id changes are not supported.");
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getOwner() {
        return owner;
    }

    public void setOwner(String owner) {
        this.owner = owner;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public String getQueue() {
        return queue;
    }

    public void setQueue(String queue) {
        this.queue = queue;
    }

    public int getSlots() {
        return slots;
    }

    public void setSlots(int slots) {
        this.slots = slots;
    }

    public String getTasks() {
        return tasks;
    }

    public void setTasks(String tasks) {
        this.tasks = tasks;
    }

    public String getBashScript() {
        return bashScript;
    }

    public void setBashScript(String bashScript) {
        this.bashScript = bashScript;
    }

    public Map<File, String> getFiles() {
        if (files == null)
            files = new HashMap<File, String>();
        return files;
    }

    public void setFiles(Map<File, String> files) {
        this.files = files;
    }

    public String getLogFile() {
        return logFile;
    }

    public void setLogFile(String logFile) {
        this.logFile = logFile;
    }

    public String getErrorFile() {
        return errorFile;
    }

    public void setErrorFile(String errorFile) {
        this.errorFile = errorFile;
    }

    public String getWorkingDirectory() {
        return workingDirectory;
    }

    /**
     * Allowed only while id is -1. After an id is set, changing the directory throws.
     */
    public void setWorkingDirectory(String workingDirectory) {
        if (id == -1)
            this.workingDirectory = workingDirectory;
        else
            throw new RuntimeException("Working directory is already set to " + this.workingDirectory
                    + ". Working directory changes are not supported after submit.");
    }

    public Map<String, String> getResults() {
        if (results == null)
            results = new HashMap<String, String>();
        return results;
    }

    public void setResults(Map<String, String> results) {
        this.results = results;
    }

    public String getBaseDir() {
        return baseDir;
    }

    public void setBaseDir(String baseDir) {
        if (id == -1)
            this.baseDir = baseDir;
        else
            throw new RuntimeException("Base directory is already set to " + this.baseDir
                    + ". Base directory changes are not supported after submit.");
    }

    /**
     * Two jobs with the same id are equal whatever their other fields. This includes two jobs that
     * both still have id -1.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (!(o instanceof Job))
            return false;
        Job job = (Job) o;
        return id == job.id;
    }

    /**
     * Throws if neither directory is set, or if the script is null or only whitespace.
     */
    public void prepare(Scheduler scheduler) {
        if (getWorkingDirectory() == null && getBaseDir() == null)
            throw new RuntimeException("No working directory or base directory specified !");
        if (getBashScript() == null || getBashScript().trim().length() == 0)
            throw new RuntimeException("No or empty bash script specified !");
    }

    /**
     * Orders jobs by ascending id, for example id 3 sorts before id 7, which keeps the poller's
     * TreeSets in id order.
     */
    @Override
    public int compareTo(Job other) {
        return id - other.id;
    }

    @Override
    public int hashCode() {
        return id;
    }

    @Override
    public String toString() {
        return "Job " + name + " Id: " + Integer.toString(id) + ": " + state;
    }

}
