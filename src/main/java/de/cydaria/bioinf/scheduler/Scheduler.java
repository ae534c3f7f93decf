/*
 * Operations a batch scheduler backend offers over a typed Job. These are listing states,
 * submitting and deleting jobs, fetching result, log and error files into a local directory,
 * cleaning up, validating and disposing. Each remote call reports failures as ConnectionException
 * or SchedulerException.
 */
package de.cydaria.bioinf.scheduler;

import de.cydaria.bioinf.scheduler.commands.Commands;

import java.io.File;
import java.util.List;

public interface Scheduler<T extends Job> {

    /**
     * Returns one JobState per job the scheduler reports. The poller treats a job missing from
     * this list as finished, deleted or needing submission.
     */
    public List<JobState> list() throws ConnectionException, SchedulerException;

    public boolean submit(T job) throws ConnectionException, SchedulerException;

    public boolean delete(T job) throws ConnectionException, SchedulerException;

    public void fetchResults(T job, File destDir) throws ConnectionException, SchedulerException;

    public void fetchLogFile(T job, File destDir) throws ConnectionException, SchedulerException;

    public void fetchErrorFile(T job, File destDir) throws ConnectionException, SchedulerException;

    public void cleanUp(T job) throws ConnectionException, SchedulerException;

    public Commands getCommands();

    public void dispose();

    public boolean validate() throws ConnectionException, SchedulerException;

}
