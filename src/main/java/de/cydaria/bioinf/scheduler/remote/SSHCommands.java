/*
 * Implements the Commands operations for a remote host by building shell commands with
 * SSHCommandBuilder and running them over one shared SSHConnection; file transfers go to the
 * connection's scp methods. getEnvironment and getWhich run in a shell channel and keep the last
 * output line. mkdir, ls, rm and mktemp run on exec channels and are judged by exit status or
 * stderr. After disconnect(), the connection opens a new session on the next operation.
 */
package de.cydaria.bioinf.scheduler.remote;

import de.cydaria.bioinf.scheduler.ConnectionException;
import de.cydaria.bioinf.scheduler.commands.Command;
import de.cydaria.bioinf.scheduler.commands.CommandBuilder;
import de.cydaria.bioinf.scheduler.commands.Commands;

import java.io.File;

public class SSHCommands implements Commands {
	private SSHConnection connection;
	
	public SSHCommands(SSHConnection connection) {
		this.connection = connection;
	}
	
	public CommandBuilder create() {
		return new SSHCommandBuilder(connection);
	}

	public String getEnvironment(String var) throws ConnectionException {
		// "$"+var is sent unquoted, so the shell substitutes the value; a blank last line counts
		// as unset and gives null.
		Command.Output output = create().executable("echo").addParameter("$" + var).get().executeInShell();
		if (output.getError() != null) return null;
		String[] lns = output.getOutputLines();
		if (lns == null || lns.length <= 0) return null;
		String value = lns[lns.length - 1].trim();
		if (value.length() == 0) return null;
		return value;
		
	}

	public String getWhich(String executable) throws ConnectionException {
		Command.Output output = create().executable("which").addParameter(executable).get().executeInShell();
		// null on blank output, non-zero exit or any error value; otherwise the trimmed last line
		// is the path.
		if (output.getOutput().trim().length() == 0 || output.getExit() != 0 || output.getError() != null) return null;
		String[] lns = output.getOutputLines();
		if (lns.length == 0) return null;
		return lns[lns.length - 1].trim();	
	}

	/**
	 * Joins with exactly one slash: ("/data", "x") and ("/data/", "x") both give "/data/x"; an
	 * absolute file is returned unchanged.
	 */
	public String getAbsolutePath(String directory, String file) {
		if (file.startsWith("/")) return file;
		else {
			if (directory.endsWith("/")) return directory+file; else return directory + "/" + file;
		}
	}
	
	public boolean mkDir(String target) throws ConnectionException {
		CommandBuilder commandBuilder = create();
		// With -p, missing parents are created and an existing directory still exits 0.
		Command command = commandBuilder.executable("mkdir").addParameter("-p").addParameter(target).get();
		Command.Output o = command.execute();
		return (o.getExit() == 0);
	}
	
	public void copyTo(File source, String target)
			throws ConnectionException {
		connection.scpTo(source, target);	
	}
	
	public void copyFrom(String source, File target)
		throws ConnectionException
	{
		connection.scpFrom(source, target);
	}
	
	public boolean delete(String target)
		throws ConnectionException
	{
		if (target.contains("\n")) throw new IllegalArgumentException("target must not contain \\n");
		// -d lists a directory itself rather than its contents, and -F appends "/" to directory
		// names, which the branch below uses.
		Command command = create().executable("ls").addParameter("-F").addParameter("-d").addParameter(target).get();
		Command.Output o = command.execute();
		if (o.getOutput().contains("\n")) throw new RuntimeException(target + " is no valid path to single file or directory");
		if (o.getError() != null) {
			// Both forms of the missing-file message, without and with quotes around the name,
			// mean there is nothing to delete.
			if (o.getError().equals("ls: cannot access " + target + ": No such file or directory")
					|| o.getError().equals("ls: cannot access '" + target + "': No such file or directory")) {
				return false;
			} else {
				throw new RuntimeException(target + " is no valid path to single file or directory");
			}
		}
		if (o.getOutput().trim().equals("")) return false;
		// A trailing "/" from -F selects recursive removal; anything else gets rm -f.
		if (o.getOutput().charAt(o.getOutput().length() - 1) == '/') {
			command = create().executable("rm").addParameter("-r").addParameter("-f").addParameter(target).get();
			o = command.execute();
		} else {
			command = create().executable("rm").addParameter("-f").addParameter(target).get();
			o = command.execute();
		}
		return o.getExit() == 0 && o.getError() == null;
	}

	public void disconnect() {
		if (connection != null) connection.disconnect();
	}

	/**
	 * Returns the path printed by the remote side, or null when stderr holds non-blank text.
	 */
	public String mkTempDir(String baseDir) throws ConnectionException {
		mkDir(baseDir);
		String mktemp;
		
		if ((mktemp = getWhich("mktemp")) != null && mktemp.trim().length() > 0) {
			CommandBuilder commandBuilder = create();
			Command command = commandBuilder.executable("mktemp").addParameter("-d").addParameter(baseDir + "/run-XXXXXXXXXXXX").get();
			Command.Output output = command.execute();
			if (output.getError() != null && output.getError().trim().length() > 0) return null;
			return output.getOutput().trim();			
		} else {		
			CommandBuilder commandBuilder = create();
			// Without mktemp, the name comes from three $RANDOM values and the shell's process id
			// $$; the snippet goes in as the executable.
			Command command = commandBuilder.executable("tmp=" + baseDir + "/test.$RANDOM.$RANDOM.$RANDOM.$$;mkdir -p $tmp;echo $tmp;").get();
			Command.Output output = command.execute();
			if (output.getError() != null && output.getError().trim().length() > 0) return null;
			return output.getOutput().trim();
		}
	}

	public boolean isAbsolutePath(String path) {
		return path.startsWith("/");
	}
}
