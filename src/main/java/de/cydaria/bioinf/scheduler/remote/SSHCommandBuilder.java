/*
 * Turns the builder's environment, executable and parameters into one shell command string,
 * wrapped in an SSHCommand for the connection.
 */
package de.cydaria.bioinf.scheduler.remote;

import de.cydaria.bioinf.scheduler.commands.AbstractCommandBuilder;
import de.cydaria.bioinf.scheduler.commands.Command;
import de.cydaria.bioinf.scheduler.commands.CommandBuilder;

import java.util.Map;

public class SSHCommandBuilder extends AbstractCommandBuilder {

	private SSHConnection connection;
	
	public SSHCommandBuilder(SSHConnection connection) {
		if (connection == null) throw new NullPointerException("connection must not be null");
		this.connection = connection;
	}
	
	@Override
	public CommandBuilder addParameter(String parameter) {
		if (parameter == null) throw new NullPointerException("parameter must not be null");
		// A newline would end the command line early in the remote shell.
		if (parameter.contains("\n")) throw new IllegalArgumentException("parameter must not contain \\n");
		return super.addParameter(parameter);
	}
	
	@Override
	public Command get() {
		StringBuffer command = new StringBuffer();
		
		for (Map.Entry<String, String> entry : environment.entrySet()) {
			// Values are single-quoted, and an inner quote becomes '\'' (close, escaped quote,
			// reopen): it's gives 'it'\''s'. Parameters stay unquoted, so the remote shell expands
			// them.
			command.append("export ").append(entry.getKey()).append("='").append(entry.getValue().replace("'", "'\\''")).append("'; ");
		} 
		
		command.append(executable);
		
		if (parameters.size() > 0) {
			command.append(" ");
			for (String parameter : parameters) {
				command.append(parameter).append(" ");
			}
		}
		
		return new SSHCommand(connection, command.toString());
	}

}
