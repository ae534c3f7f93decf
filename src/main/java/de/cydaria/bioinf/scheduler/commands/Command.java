/*
 * Defines a runnable command whose execute methods return standard output, standard error and exit
 * code bundled in an Output; OutputImpl holds those three values after normalizing them.
 */
package de.cydaria.bioinf.scheduler.commands;

import de.cydaria.bioinf.scheduler.ConnectionException;

public interface Command {

    public interface Output {
        public String getOutput();

        public String[] getOutputLines();

        public String getError();

        public int getExit();
    }

    public Output execute() throws ConnectionException;

    public Output executeInShell() throws ConnectionException;


    public static class OutputImpl implements Output {
        private String output;
        private String error;
        private int exit;

        public OutputImpl(String output, String error, int exit) {
            // Both texts are trimmed; an error that trims to empty becomes null, while empty
            // output stays an empty string.
            this.output = output != null ? output.trim() : output;
            this.error = error != null ? error.trim() : error;
            this.exit = exit;
            if (this.error != null && this.error.length() == 0) {
                this.error = null;
            }
        }

        @Override
        public String getOutput() {
            return output;
        }

        @Override
        public String[] getOutputLines() {
            // An empty or blank output yields a zero-length array rather than one empty line;
            // otherwise "a\nb" gives ["a", "b"].
            if (getOutput() != null && getOutput().trim().length() > 0) {
                return getOutput().split("\n");
            } else {
                return new String[0];
            }
        }

        @Override
        public String getError() {
            return error;
        }

        @Override
        public int getExit() {
            return exit;
        }
    }

}
