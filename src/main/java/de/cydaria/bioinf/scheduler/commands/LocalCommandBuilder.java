/*
 * Turns the collected state into a LocalCommand: each environment pair becomes a NAME=value entry,
 * and the command list is the executable followed by the parameters in order.
 */
package de.cydaria.bioinf.scheduler.commands;

import java.util.Map;

public class LocalCommandBuilder extends AbstractCommandBuilder {

    public Command get() {
        LocalCommand cmd = new LocalCommand();

        for (Map.Entry<String, String> e : environment.entrySet()) {
            cmd.environment.add(e.getKey() + "=" + e.getValue());
        }

        cmd.commandList.add(executable);
        for (String parameter : parameters) {
            cmd.commandList.add(parameter);
        }

        return cmd;
    }

}
