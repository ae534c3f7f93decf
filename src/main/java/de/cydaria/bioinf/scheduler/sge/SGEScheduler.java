/*
 * Drives an SGE cluster through a Commands object by running qstat, qsub and qdel and reading
 * their text output. Unless all three paths are given to the constructor, validate must run first:
 * it works out SGE_ROOT and the command paths and checks each one with ls. Every later command is
 * built by createCommand, which puts SGE_ROOT into its environment. submit sets up a working
 * directory, uploads files and a generated start script, runs qsub and reads the job id, name and
 * task range from the reply. list feeds qstat XML to SGEQStatXMLParser, while delete, fetchResults
 * and cleanUp act on a job that has already been submitted.
 */
package de.cydaria.bioinf.scheduler.sge;

import de.cydaria.bioinf.scheduler.ConnectionException;
import de.cydaria.bioinf.scheduler.Job;
import de.cydaria.bioinf.scheduler.JobState;
import de.cydaria.bioinf.scheduler.Scheduler;
import de.cydaria.bioinf.scheduler.SchedulerException;
import de.cydaria.bioinf.scheduler.commands.Command;
import de.cydaria.bioinf.scheduler.commands.CommandBuilder;
import de.cydaria.bioinf.scheduler.commands.Commands;
import de.cydaria.bioinf.scheduler.remote.SSHCommands;
import de.cydaria.bioinf.scheduler.utils.FileUtils;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.StringReader;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * @see Scheduler
 * services to submit, list, delete a job, to fetch result files and clean up
 */
public class SGEScheduler implements Scheduler {

	private Commands commands;
	/**
	 * Stays null until validate fills it, unless it is given to a constructor; the command paths
	 * below are filled the same way.
	 */
	private String sgeRoot;
	private String qstatCommand;
	private String qsubCommand;
	private String qdelCommand;

	/**
	 * Default Constructor
	 *
	 * @param commands the default commands
	 */
	public SGEScheduler(Commands commands) {
		// Passes a null root so that validate discovers it.
		this(commands, null);
	}

	/**
	 * Constructor to additionally handle a specific SGE root
	 *
	 * @param commands the default commands object
	 * @param sgeRoot the SGE root directory
	 */
	public SGEScheduler(Commands commands, String sgeRoot) {
		this.commands = commands;
		this.sgeRoot = sgeRoot;
	}

	/**
	 * Constructor to additional handle specific SGE paths
	 *
	 * @param commands the default commands object
	 * @param sgeRoot the SGE root directory
	 * @param qstatCommand the qstat command path
	 * @param qsubCommand the qsub command path
	 * @param qdelCommand the qdel command path
	 */
	public SGEScheduler(Commands commands, String sgeRoot, String qstatCommand, String qsubCommand, String qdelCommand) {
		this.commands = commands;
		this.sgeRoot = sgeRoot;
		this.qstatCommand = qstatCommand;
		this.qsubCommand = qsubCommand;
		this.qdelCommand = qdelCommand;
	}

	public boolean validate() throws ConnectionException, SchedulerException {
		// Discovery runs only when no root was supplied. A supplied root skips straight to the
		// path checks.
		if (sgeRoot == null) {
			// 1: try to get SGE_ROOT env
			String root = commands.getEnvironment("SGE_ROOT");
			// An unset or blank SGE_ROOT falls back to looking up the commands with which.
			if (root == null || root.trim().length() == 0) {
				// 2: try to get SGE_ROOT with which
				String which = commands.getWhich("qstat");
				if (which != null) {
					qstatCommand = which;
					// The first command that which finds sets the root; later lookups only record
					// their own paths.
					if (sgeRoot == null) {
						// Cuts the path at its last "/bin", so "/opt/sge/bin/lx-amd64/qstat" gives
						// "/opt/sge". If "/bin" is absent or at index 0, the whole path is used as
						// the root.
						final int binIndex = which.lastIndexOf("/bin");
						sgeRoot = binIndex > 0 ? which.substring(0, binIndex) : which;
					}
				}
				which = commands.getWhich("qdel");
				if (which != null) {
					qdelCommand = which;
					if (sgeRoot == null) {
						final int binIndex = which.lastIndexOf("/bin");
						sgeRoot = binIndex > 0 ? which.substring(0, binIndex) : which;
					}
				}
				which = commands.getWhich("qsub");
				if (which != null) {
					qsubCommand = which;
					if (sgeRoot == null) {
						final int binIndex = which.lastIndexOf("/bin");
						sgeRoot = binIndex > 0 ? which.substring(0, binIndex) : which;
					}
				}
				if (sgeRoot == null) {
					throw new SchedulerException("Unable to determine SGE_ROOT !", null);
				}
			}
			// Reached with a non-null sgeRoot only after the which branch; otherwise the untrimmed
			// environment value becomes the root.
			if (sgeRoot == null) {
				sgeRoot = root;
			}
		}
		// calling ls to check if path is correct
		if (qdelCommand == null || qstatCommand == null || qsubCommand == null) {
			// ls -d prints the path when it exists, and the check compares that output with the
			// path for exact equality.
			Command.Output lsout = commands.create().executable("ls").addParameter("-d").addParameter(sgeRoot).get().execute();
			if (!lsout.getOutput().equals(sgeRoot)) {
				throw new SchedulerException("SGE_ROOT " + sgeRoot + " does not exist !", null);
			}
			lsout = commands.create().executable("ls").addParameter("-d").addParameter(
					sgeRoot + "/util/arch").get().execute();
			if (!lsout.getOutput().equals(sgeRoot + "/util/arch")) {
				throw new SchedulerException("SGE arch command not found. Check your SGE_ROOT!", null);
			}
			// The output of util/arch names the bin subdirectory, so an arch of "lx-amd64" gives
			// "<root>/bin/lx-amd64/qstat".
			final Command archCmd = commands.create().executable(sgeRoot + "/util/arch").get();
			String arch = archCmd.executeInShell().getOutput();
			if (arch == null || arch.trim().length() == 0) {
				throw new SchedulerException("SGE arch command not found. Check your SGE_ROOT!", null);
			}
			arch = arch.trim();
			if (qstatCommand == null) {
				qstatCommand = sgeRoot + "/bin/" + arch + "/qstat";
			}
			if (qdelCommand == null) {
				qdelCommand = sgeRoot + "/bin/" + arch + "/qdel";
			}
			if (qsubCommand == null) {
				qsubCommand = sgeRoot + "/bin/" + arch + "/qsub";
			}
		}
		// This also rejects blank paths passed to the constructor.
		if (qdelCommand == null || qdelCommand.trim().length() == 0 || qsubCommand == null || qsubCommand.trim().length() == 0 || qstatCommand == null || qstatCommand.trim().length() == 0) {
			throw new SchedulerException("Unable to determine paths to qstat/qsub/qdel commands !", null);
		}
		// Each path is checked with ls, and a mismatch throws. The method either returns true or
		// throws; it never returns false.
		Command.Output lsout = commands.create().executable("ls").addParameter(qstatCommand).get().execute();
		if (!lsout.getOutput().equals(qstatCommand))
			throw new SchedulerException("qstat " + qstatCommand + " does not exist !", null);
		lsout = commands.create().executable("ls").addParameter(qsubCommand).get().execute();
		if (!lsout.getOutput().equals(qsubCommand))
			throw new SchedulerException("qsub " + qsubCommand + " does not exist !", null);
		lsout = commands.create().executable("ls").addParameter(qdelCommand).get().execute();
		if (!lsout.getOutput().equals(qdelCommand))
			throw new SchedulerException("qdel " + qdelCommand + " does not exist !", null);
		return true;
	}

	public List<JobState> list() throws ConnectionException, SchedulerException {
		return list(null);
	}

	public List<JobState> list(String user) throws ConnectionException, SchedulerException {
		Command cmd;

		if (user == null) {
			// A null user lists jobs without a -u filter.
			cmd = createCommand(qstatCommand).addParameter("-xml").get();
		} else {
			cmd = createCommand(qstatCommand).addParameter("-xml").addParameter("-u").addParameter(user).get();
		}
		final String out = cmd.executeInShell().getOutput();
		final StringReader reader = new StringReader(out);
		final SGEQStatXMLParser parser = new SGEQStatXMLParser();
		try {
			// Any parse failure is wrapped in SchedulerException. A null list from an interrupted
			// parse is returned as it is.
			return parser.parse(reader);
		} catch (Exception e) {
			throw new SchedulerException("Error while parsing qstat output : " + e.getMessage(), e);
		}
	}

	public boolean delete(Job job) throws ConnectionException, SchedulerException {
		// Output that does not match is reported as false, not as an exception, and the job state
		// stays unchanged.
		final Command cmd = createCommand(qdelCommand).addParameter(job.getId() + "").get();
		final String out = cmd.executeInShell().getOutput();
		// DOTALL lets the pattern span multi-line qdel output. The job id in the text is not
		// compared with this job's id. Only a confirmed deletion marks the job Deleted.
		if (Pattern.compile(".*(has registered the job \\d+ for deletion|has deleted job \\d+).*", Pattern.DOTALL).matcher(out).matches()) {
			job.setState(EnumSet.of(Job.State.Deleted));
			return true;
		}
		return false;
	}

	public boolean submit(Job job) throws ConnectionException, SchedulerException {
		String workingDirectory = job.getWorkingDirectory();
		// With no working directory, one is created as a temporary directory under the base
		// directory. If the job has neither, the method returns false at the next check before
		// touching the remote side.
		if (workingDirectory == null && job.getBaseDir() != null) {
			commands.mkDir(job.getBaseDir());
			workingDirectory = commands.mkTempDir(job.getBaseDir());
			job.setWorkingDirectory(workingDirectory);
		}
		if (workingDirectory == null)
			return false;
		commands.mkDir(workingDirectory);
		try {
			// prepare runs before the files and bash script are read, so anything it changes in
			// them is included in the upload.
			job.prepare(this);
		} catch (Exception e) {
			throw new SchedulerException("Unable to prepare job : " + e.getMessage(), e);
		}
		if (job.getFiles() != null) {
			copyFiles(job, workingDirectory);
		}
		final String startScript = writeScript(job, workingDirectory);
		// set log files and error files
		Command cmd;
		if (job.getName() == null) {
			// -wd runs the job in the working directory, and -e and -o put its stderr and stdout
			// files there. -N is added only when the job already has a name.
			cmd = createCommand(qsubCommand).addParameter("-wd").addParameter(workingDirectory).addParameter("-e").addParameter(workingDirectory).addParameter("-o").addParameter(workingDirectory).addParameter(startScript).get();
		} else {
			cmd = createCommand(qsubCommand).addParameter("-wd").addParameter(workingDirectory).addParameter("-e").addParameter(workingDirectory).addParameter("-o").addParameter(workingDirectory).addParameter("-N").addParameter(job.getName()).addParameter(startScript).get();
		}
		final Command.Output output = cmd.executeInShell();
		// Any non-blank stderr text from qsub counts as a failed submission.
		if (output.getError() != null && output.getError().trim().length() != 0)
			throw new SchedulerException("Error while submitting job: " + output.getError(), null);
		final String submitOutput = output.getOutput().trim();
		// The job name is replaced by the name parsed from the reply and becomes null if the reply
		// has no quoted name.
		job.setName(parseName(submitOutput));
		final int jobId = parseID(submitOutput);
		if (jobId >= 0) {
			job.setId(jobId);
			// Uses the parsed name, so a name of "blast" with id 42 gives "<wd>/blast.e42" and
			// "<wd>/blast.o42".
			job.setErrorFile(workingDirectory + "/" + job.getName() + ".e" + jobId);
			job.setLogFile(workingDirectory + "/" + job.getName() + ".o" + jobId);
			// Moves the job from Unscheduled to Queued and Waiting, which are the same flags
			// qstat's "qw" maps to.
			job.getState().remove(Job.State.Unscheduled);
			job.getState().add(Job.State.Queued);
			job.getState().add(Job.State.Waiting);
			job.setTasks(parseTasks(submitOutput));
		} else {
			throw new SchedulerException("unable to parse Job id from string : "+submitOutput, null);
		}
		// An id of 0 updates the job but still returns false.
		return jobId > 0;
	}

	public void fetchResults(Job job, File targetDirectory) throws ConnectionException, SchedulerException {
		if (!targetDirectory.exists()) {
			if (!targetDirectory.mkdirs())
				throw new RuntimeException("Unable to create target directory " + targetDirectory.getAbsolutePath());
		}
		if (job.getResults() != null) {
			// Each key is a path relative to the remote working directory, and each value is a
			// Unix-style path relative to the target directory.
			for (Map.Entry<String, String> entry : job.getResults().entrySet()) {
				final String remote = commands.getAbsolutePath(job.getWorkingDirectory(), entry.getKey());
				final File local = FileUtils.fromUnixrelative(entry.getValue(), targetDirectory);
				local.getParentFile().mkdirs();
				fetchResult(remote, local);
			}
		}
		try {
			// Log and error output land in fixed names inside the target directory.
			fetchLogFile(job, new File(targetDirectory, "stdout.log"));
		} catch (ConnectionException e) {
			// it is allowed to fail
		} catch (SchedulerException e) {
			// it is allowed to fail
		}
		try {
			fetchErrorFile(job, new File(targetDirectory, "stderr.log"));
		} catch (ConnectionException e) {
			// it is allowed to fail
		} catch (SchedulerException e) {
			//it is allowed to fail
		}
	}

	public void fetchLogFile(Job job, File targetFile) throws ConnectionException, SchedulerException {
		// The shell expands "<log>.*" and appends every match to the log file before the copy, so
		// blast.o42.1 and blast.o42.2 end up inside blast.o42.
		final Command cmd = commands.create().executable("cat").addParameter(job.getLogFile() + ".*").addParameter(">>").addParameter(job.getLogFile()).get();
		cmd.executeInShell();
		fetchResult(job.getLogFile(), targetFile);
	}

	public void fetchErrorFile(Job job, File targetFile) throws ConnectionException, SchedulerException {
		final Command cmd = commands.create().executable("cat").addParameter(job.getErrorFile() + ".*").addParameter(">>").addParameter(job.getErrorFile()).get();
		cmd.executeInShell();
		fetchResult(job.getErrorFile(), targetFile);
	}

	public void cleanUp(Job job) throws ConnectionException, SchedulerException {
		// Only a job marked Done or Deleted has its working directory removed, and "/" is refused
		// outright.
		if (job.getWorkingDirectory().equals("/"))
			throw new RuntimeException("I won't delete \"/\"!");
		if (job.getState().contains(Job.State.Done) || job.getState().contains(Job.State.Deleted)) {
			commands.delete(job.getWorkingDirectory());
		} else {
			throw new SchedulerException("cannot clean up, job is not done or deleted");
		}
	}

	public Commands getCommands() {
		return commands;
	}

	//private helper methods
	private void fetchResult(String remote, File local) throws ConnectionException, SchedulerException {
		commands.copyFrom(remote, local);
	}

	private String writeScript(Job job, String workingDirectory) throws ConnectionException, SchedulerException {
		File startScript = null;
		String remoteName = "start.sge";
		try {
			// The script is written to a local temporary file, then copied as start.sge into the
			// working directory. The finally block deletes the local copy whether the upload
			// succeeds or fails.
			startScript = File.createTempFile("scheduler", ".sge");
			final FileWriter writer = new FileWriter(startScript);
			writer.write(job.getBashScript());
			writer.close();
		} catch (IOException e) {
			if (startScript != null)
				startScript.delete();
			throw new SchedulerException("error writing bash script to temporary file", e);
		}
		try {
			commands.copyTo(startScript, commands.getAbsolutePath(workingDirectory, remoteName));
			// remoteName becomes the absolute remote path only after the copy succeeds; a failed
			// copy propagates its exception instead.
			remoteName = commands.getAbsolutePath(workingDirectory, remoteName);
		} finally {
			startScript.delete();
		}
		return remoteName;
	}

	private void copyFiles(Job job, String workingDirectory) throws ConnectionException {
		if (job.getFiles() == null)
			return;
		for (Map.Entry<File, String> entry : job.getFiles().entrySet()) {
			// Absolute target paths are used as given, and relative ones are resolved against the
			// working directory.
			if (commands.isAbsolutePath(entry.getValue())) {
				commands.copyTo(entry.getKey(), entry.getValue());
			} else {
				commands.copyTo(entry.getKey(), commands.getAbsolutePath(workingDirectory, entry.getValue()));
			}
		}
	}

	protected String parseName(String text) {
		// For the reply 'Your job 42 ("blast") has been submitted', group 1 is "blast".
		final Pattern namePattern = Pattern.compile(".*Your job(?:-array)? \\d+.* \\(\"(.*)\"\\).*", Pattern.DOTALL);
		final Matcher matcher = namePattern.matcher(text);
		if (matcher.matches())
			return matcher.group(1);
		return null;
	}

	protected int parseID(String text) {
		// The same reply gives 42. For 'Your job-array 43.1-10:1 ("arr") ...', \d+ stops at the
		// dot, giving 43. No match gives -1.
		final Pattern idPattern = Pattern.compile(".*Your job(?:-array)? (\\d+).* \\(.*", Pattern.DOTALL);
		final Matcher matcher = idPattern.matcher(text);
		if (matcher.matches())
			return Integer.parseInt(matcher.group(1));
		return -1;
	}


	protected String parseTasks(String text) {
		// 'Your job-array 43.1-10:1 (...' gives "1-10", and a plain job gives the empty string.
		final Pattern tasksPattern = Pattern.compile(".*Your job-array \\d+\\.(\\d+-\\d+):\\d+ \\(.*", Pattern.DOTALL);
		final Matcher matcher = tasksPattern.matcher(text);
		if (matcher.matches())
			return matcher.group(1);
		return "";
	}

	protected CommandBuilder createCommand(String cmd) {
		final CommandBuilder builder = commands.create();
		// Every command built here gets SGE_ROOT set to the current root, which is null if
		// validate has not run and no root was given.
		builder.addEnvironment("SGE_ROOT", sgeRoot);
		builder.executable(cmd);
		return builder;
	}

	//accessor methods
	public String getSgeRoot() {
		return sgeRoot;
	}

	public String getQstatCommand() {
		return qstatCommand;
	}

	public String getQsubCommand() {
		return qsubCommand;
	}

	public String getQdelCommand() {
		return qdelCommand;
	}

	public void dispose() {
		// Only SSHCommands holds a connection to close, so for any other Commands this does
		// nothing.
		if (commands instanceof SSHCommands)
			((SSHCommands) commands).disconnect();
	}
}
