/*
 * Declares the chained builder that sets executable, parameters and environment variables before
 * get() produces a Command.
 */
package de.cydaria.bioinf.scheduler.commands;

public interface CommandBuilder {

    public CommandBuilder executable(String executable);

    public CommandBuilder addEnvironment(String variable, String value);

    public CommandBuilder addParameter(String parameter);

    public Command get();

}
