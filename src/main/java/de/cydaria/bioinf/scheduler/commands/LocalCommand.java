/*
 * Runs a command as a local child process. execute() tears down any earlier process, optionally
 * wraps the arguments in bash -c, starts the process with Runtime.exec and drains stdout and
 * stderr on two gobbler threads whose DefaultListeners collect the text. After waitFor it joins
 * both threads and returns the collected text and exit code as an OutputImpl; processStarted and
 * processFinished are empty hooks for subclasses.
 */
package de.cydaria.bioinf.scheduler.commands;

import de.cydaria.bioinf.scheduler.ConnectionException;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

public class LocalCommand implements Command {

    private File workingDirectory;
    private boolean useBash;
    private InputStreamGobbler stdout;
    private InputStreamGobbler stderr;
    private boolean useCommandArray = true;

    private Process process;

    private Logger log;

    /**
     * Package-private so LocalCommandBuilder can fill it with the executable followed by its
     * parameters; environment below likewise gets NAME=value entries.
     */
    List<String> commandList = new ArrayList<String>();
    private DefaultListener stdoutListener = new DefaultListener();
    private DefaultListener stderrListener = new DefaultListener();

    List<String> environment = new ArrayList<String>();

    @Override
    public Output execute() {
        // Fresh buffers, so the returned Output holds only this run's lines.
        stdoutListener.reset();
        stderrListener.reset();
        if (process != null) {
            try {
                if (stdout != null) {
                    stdout.interrupt();
                }
                if (stderr != null) {
                    stderr.interrupt();
                }
            } catch (Exception e) {
            }
            process.destroy();
            process = null;
        }
        try {
            // Cleared so getWorkingDirectory recomputes it for this run.
            workingDirectory = null;
            prepareWorkingDirectory(getWorkingDirectory());
            // Copied so the bash wrapping below leaves commandList unchanged for later runs.
            List<String> commands = new ArrayList<String>(createCommandList());
            if (isUseBash()) {
                // All entries are joined with spaces into one script for bash -c, e.g. [ls, -l,
                // /tmp] becomes [bash, -c, "ls -l /tmp "]; arguments are not quoted, so bash
                // splits them again.
                StringBuilder b = new StringBuilder();
                for (String command : commands) {
                    b.append(command).append(" ");
                }
                commands.clear();
                commands.add("bash");
                commands.add("-c");
                commands.add(b.toString());
            }

            Runtime runtime = Runtime.getRuntime();
            if (isUseCommandArray()) {
                // With no variables added the child inherits this environment; otherwise only the
                // variables added through the builder reach the child.
                process = runtime.exec(commands.toArray(new String[0]), createEnvironment(), getWorkingDirectory());
            } else {
                // Runtime.exec(String) splits this string on whitespace, so an argument containing
                // spaces becomes several.
                StringBuffer b = new StringBuffer();
                for (String command : commands) {
                    b.append(command).append(" ");
                }
                process = runtime.exec(b.toString(), createEnvironment(), getWorkingDirectory());
            }
            // A gobbler set through setStdout is used as given, without the default listener, so
            // its lines do not appear in the returned Output; the same holds for stderr.
            if (stdout == null) {
                stdout = new InputStreamGobbler.StreamInputStreamGobbler(process.getInputStream(), getLog(), false);
                if (stdoutListener != null) {
                    stdout.addGobblerListener(stdoutListener);
                }
            }
            if (stderr == null) {
                stderr = new InputStreamGobbler.StreamInputStreamGobbler(process.getErrorStream(), getLog(), false, true);
                if (stderrListener != null) {
                    stderr.addGobblerListener(stderrListener);
                }
            }

            processStarted(process);

            stdout.start();
            stderr.start();

            // Joining after waitFor makes both gobblers reach end of stream, so the listeners hold
            // the complete output before it is read.
            int exit = process.waitFor();
            if (stdout != null) {
                stdout.join();
            }
            if (stderr != null) {
                stderr.join();
            }

            return new OutputImpl(stdoutListener.getOutput(), stderrListener.getOutput(), exit);
        } catch (Exception e) {
            workingDirectory = null;
            if (process != null) {
                process.destroy();
            }
            // Any failure, including an interrupted wait, destroys the process and is rethrown
            // unchecked.
            throw new RuntimeException("Error while executing algorithm [" + this + "]: " + e.getMessage(), e);
        } finally {
            // Runs on success and on failure; both gobblers are cleared so a gobbler set
            // beforehand serves one run only.
            processFinished(process);
            stdout = null;
            stderr = null;
        }
    }

    @Override
    public Output executeInShell() throws ConnectionException {
        // Sets useBash for good, so later plain execute() calls also go through bash.
        useBash = true;
        return execute();
    }

    /**
     * Interrupts the gobblers and destroys the process, which lets a waitFor in execute return.
     */
    public void cancel() {
        workingDirectory = null;
        if (process != null) {
            try {
                if (stdout != null) {
                    stdout.interrupt();
                }
                if (stderr != null) {
                    stderr.interrupt();
                }
            } catch (Exception e) {
            }
            process.destroy();
            process = null;
        }
    }

    protected void processFinished(Process process) {
        //do nothing
    }

    protected void processStarted(Process process) {
        //do nothing
    }

    protected String[] createEnvironment() {
        // Entries come from LocalCommandBuilder; an empty list is passed to exec as null.
        return environment.isEmpty() ? null : environment.toArray(new String[environment.size()]);
    }

    protected List<String> createCommandList() {
        return commandList;
    }

    protected void prepareWorkingDirectory(File directory) {
    }

    public File getWorkingDirectory() {
        if (workingDirectory == null) {
            workingDirectory = new File(".").getParentFile();
        }
        return workingDirectory;
    }

    public boolean isUseBash() {
        return useBash;
    }

    public void setUseBash(boolean useBash) {
        this.useBash = useBash;
    }

    public void setStdout(InputStreamGobbler stdout) {
        this.stdout = stdout;
    }

    public void setStderr(InputStreamGobbler stderr) {
        this.stderr = stderr;
    }

    public InputStreamGobbler getStdout() {
        return stdout;
    }

    public InputStreamGobbler getStderr() {
        return stderr;
    }

    public boolean isUseCommandArray() {
        return useCommandArray;
    }

    public void setUseCommandArray(boolean useCommandArray) {
        this.useCommandArray = useCommandArray;
    }

    public Logger getLog() {
        if (log == null) {
            this.log = Logger.getLogger(getClass().getName());
        }
        return this.log;
    }

    /**
     * Appends every line plus a newline; OutputImpl later trims the result, so lines "a" and "b"
     * become "a\nb\n" and then "a\nb".
     */
    class DefaultListener implements GobblerListener {

        StringBuffer output = new StringBuffer();

        @Override
        public void readLine(String line) {
            output.append(line).append("\n");
        }

        public void reset() {
            output = new StringBuffer();
        }

        public String getOutput() {
            return output.toString();
        }
    }

}
