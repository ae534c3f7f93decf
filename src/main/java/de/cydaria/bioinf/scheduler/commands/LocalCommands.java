/*
 * Implements the host operations for the local machine: files are handled through java.io.File and
 * FileUtils, commands run as LocalCommand processes, and IOExceptions are translated into
 * ConnectionException.
 */
package de.cydaria.bioinf.scheduler.commands;

import de.cydaria.bioinf.scheduler.ConnectionException;
import de.cydaria.bioinf.scheduler.utils.FileUtils;

import java.io.File;
import java.io.IOException;
import java.util.logging.Logger;


public class LocalCommands implements Commands {

    private static Logger log = Logger.getLogger(LocalCommands.class.getName());

    public CommandBuilder create() {
        return new LocalCommandBuilder();
    }

    public String getEnvironment(String variable) throws ConnectionException {
        // Returns null when the variable is not set.
        return System.getenv(variable);
    }

    public String getWhich(String executable) throws ConnectionException {
        CommandBuilder commandBuilder = create();
        // bash -l starts a login shell, so which sees the PATH set up by the login profile rather
        // than only this JVM's environment.
        Command command = commandBuilder.executable("/bin/bash").addParameter("-l").addParameter("which").addParameter(executable).get();
        Command.Output output = command.execute();
        // Any text on stderr, or no output at all, is taken as not found and gives null; otherwise
        // the trimmed path is returned.
        if (output.getError() != null && output.getError().trim().length() > 0 || output.getOutput().trim().length() == 0) {
            return null;
        } else {
            return output.getOutput().trim();
        }
    }

    public String getAbsolutePath(String directory, String file) {
        // A path starting with / is returned unchanged; anything else goes to
        // FileUtils.fromUnixrelative with the directory as base.
        if (file.startsWith("/")) {
            return file;
        } else {
            return FileUtils.fromUnixrelative(file, new File(directory)).getAbsolutePath();
        }
    }

    public boolean mkDir(String target) throws ConnectionException {
        File targetDirectory = new File(target);
        // mkdirs creates missing parents and returns false when the directory already exists or
        // cannot be created.
        return targetDirectory.mkdirs();
    }

    public void copyTo(File source, String target) throws ConnectionException {
        try {
            FileUtils.copyFile(source, new File(target));
        } catch (IOException e) {
            throw ConnectionException.translateToConnectionException(e, null, log);
        }
    }

    public void copyFrom(String source, File target) throws ConnectionException {
        try {
            FileUtils.copyFile(new File(source), target);
        } catch (IOException e) {
            throw ConnectionException.translateToConnectionException(e, null, log);
        }
    }

    public boolean delete(String target) throws ConnectionException {
        return FileUtils.deleteDirectory(new File(target));
    }

    public String mkTempDir(String baseDir) throws ConnectionException {
        try {
            // FileUtils.createTempDir gets "jobdir" and baseDir; the directory it returns is given
            // back as an absolute path.
            return FileUtils.createTempDir("jobdir", new File(baseDir)).getAbsolutePath();
        } catch (IOException e) {
            throw ConnectionException.translateToConnectionException(e, null, log);
        }
    }

    public boolean isAbsolutePath(String path) {
        // Only a leading / counts, so a path is judged by Unix rules whatever the local platform.
        return path.startsWith("/");
    }

}
