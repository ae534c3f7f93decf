/*
 * Collects the parts of a command through chained calls, each of which rejects null with a
 * NullPointerException and returns the builder itself; a subclass's get() turns the gathered
 * executable, parameters and environment into a Command.
 */
package de.cydaria.bioinf.scheduler.commands;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class AbstractCommandBuilder implements CommandBuilder {

    protected String executable;
    protected List<String> parameters = new ArrayList<String>();
    /**
     * Keyed by variable name, so adding the same variable twice keeps the last value; HashMap
     * gives the entries no fixed order.
     */
    protected Map<String, String> environment = new HashMap<String, String>();


    public CommandBuilder executable(String executable) {
        if (executable == null) {
            throw new NullPointerException("executable must not be null");
        }
        this.executable = executable;
        return this;
    }

    public CommandBuilder addEnvironment(String variable, String value) {
        if (variable == null) {
            throw new NullPointerException("variable must not be null");
        }
        if (value == null) {
            throw new NullPointerException("value must not be null");
        }
        environment.put(variable, value);
        return this;
    }

    public CommandBuilder addParameter(String parameter) {
        if (parameter == null) {
            throw new NullPointerException("parameter must not be null");
        }
        parameters.add(parameter);
        return this;
    }

    public abstract Command get();

}
