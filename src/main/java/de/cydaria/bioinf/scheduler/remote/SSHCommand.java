/*
 * Runs one command line on a remote host over an SSHConnection and collects its stdout, stderr and
 * exit status into an Output. execute() uses an exec channel. executeInShell() types the command
 * into a shell channel and cuts the echoed input out of the result. Both start a line-collecting
 * gobbler per stream before connecting, join both to wait for the streams to end, and only then
 * read the exit status. The channel is disconnected in the finally block.
 */
package de.cydaria.bioinf.scheduler.remote;

import com.jcraft.jsch.Channel;
import com.jcraft.jsch.ChannelShell;
import com.jcraft.jsch.JSchException;

import de.cydaria.bioinf.scheduler.ConnectionException;
import de.cydaria.bioinf.scheduler.commands.Command;
import de.cydaria.bioinf.scheduler.commands.GobblerListener;
import de.cydaria.bioinf.scheduler.commands.InputStreamGobbler;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.util.logging.Logger;

public class SSHCommand implements Command {
	private static Logger log = Logger.getLogger(SSHCommand.class.getName());
	/**
	 * Column count given to the pseudo terminal in executeInShell.
	 */
	private static final int PTY_COLUMNS = 65535;
	
	protected SSHConnection connection;
	protected String command;
	
	public SSHCommand(SSHConnection connection, String command) {
		if (connection == null) throw new NullPointerException();
		if (command == null) throw new NullPointerException();
		this.connection = connection;
		this.command = command;
	}
	
	public Output execute() throws ConnectionException {
		final Channel channel = connection.getExecChannel(command);
		
		try {
			final StringBuffer out = new StringBuffer();
			final StringBuffer err = new StringBuffer();
			
			InputStream stdout = channel.getInputStream();
			InputStream stderr = channel.getExtInputStream();
			
			final InputStreamGobbler outGobbler = new InputStreamGobbler(stdout);
			final InputStreamGobbler errGobbler = new InputStreamGobbler(stderr);
			
			outGobbler.addGobblerListener(new GobblerListener() {
				public void readLine(String line) {
					out.append(line).append("\n");
				}
			});
			
			errGobbler.addGobblerListener(new GobblerListener() {
				public void readLine(String line) {
					err.append(line).append("\n");
				}	
			});
			
			outGobbler.start();
			errGobbler.start();
			
			// 3000 ms connect timeout; connecting starts the remote command, whose streams the
			// gobblers are already reading.
			channel.connect(3*1000);
			
			// Both joins return once the streams end, i.e. the command has finished; JSch reports
			// -1 as exit status for a channel that is not yet closed.
			outGobbler.join();
			errGobbler.join();
			
			int exit = channel.getExitStatus();
			
			return new OutputImpl(out.toString(), err.toString(), exit);
		} catch (JSchException e) {
			throw ConnectionException.translateToConnectionException(e, connection.getClient(), log);
		} catch (InterruptedException e) {
			throw ConnectionException.translateToConnectionException(e, connection.getClient(), log);
		} catch (IOException e) {
			throw ConnectionException.translateToConnectionException(e, connection.getClient(), log);
		} finally {
			channel.disconnect();
		}
	}
	
	

	/**
	 * Trace for command "echo $HOME": the shell receives "echo $HOME;exit;" and echoes it, so out
	 * becomes "...echo $HOME;exit;\n/home/u\n". The last "exit;\n" ends the echoed line, and
	 * "/home/u\n" is returned as output.
	 */
	public Output executeInShell() throws ConnectionException {
		ChannelShell shell = null;
		try {
			String EXIT = "exit;\n";
			shell = connection.remoteShell();
			// a wide pty, so that bash does not break the echoed command line
			shell.setPtySize(PTY_COLUMNS, 24, 0, 0);
			
			final StringBuffer out = new StringBuffer();
			final StringBuffer err = new StringBuffer();
			
			InputStream stdout = shell.getInputStream();
			InputStream stderr = shell.getExtInputStream();
			
			final InputStreamGobbler outGobbler = new InputStreamGobbler(stdout);
			final InputStreamGobbler errGobbler = new InputStreamGobbler(stderr);
			
			
			outGobbler.addGobblerListener(new GobblerListener() {
				public void readLine(String line) {
					// the shell echoes "logout" when it exits
					if (!line.equals("logout")) {
						out.append(line).append("\n");
					}
				}
			});
			
			errGobbler.addGobblerListener(new GobblerListener() {
				public void readLine(String line) {
					err.append(line).append("\n");
				}	
			});
			
			outGobbler.start();
			errGobbler.start();
			
			shell.connect(3*1000);
			
			// Closing the writer ends the shell's input, and the appended exit ends the shell,
			// which closes the streams the gobblers are joined on.
			PrintStream w = new PrintStream(shell.getOutputStream());
			w.println(command + ";" + EXIT);
			w.close();
			
			outGobbler.join();
			errGobbler.join();
			
			int exit = shell.getExitStatus();
			
			int index = out.lastIndexOf(EXIT);
			// Without the echoed marker, input and output cannot be told apart; this is thrown
			// unchecked, not as a ConnectionException.
			if (index == -1) throw new RuntimeException("Unable to parse command output");
			return new OutputImpl(out.substring(index + EXIT.length()), err.toString(), exit);
		} catch (JSchException e) {
			throw ConnectionException.translateToConnectionException(e, connection.getClient(), null);
		} catch (IOException e) {
			throw ConnectionException.translateToConnectionException(e, connection.getClient(), null);
		} catch (InterruptedException e) {
			throw ConnectionException.translateToConnectionException(e, connection.getClient(), null);
		} finally {
			if (shell != null) shell.disconnect();
		}
	}
}
