/*
 * Declares the file and process operations a host must offer: building commands, reading
 * environment variables, locating executables, resolving paths, and creating, copying and deleting
 * files and directories, with host failures reported as ConnectionException.
 */
package de.cydaria.bioinf.scheduler.commands;

import de.cydaria.bioinf.scheduler.ConnectionException;

import java.io.File;

public interface Commands {

    public CommandBuilder create();

    public String getEnvironment(String variable) throws ConnectionException;

    public String getWhich(String executable) throws ConnectionException;

    public String getAbsolutePath(String directory, String file);

    public boolean mkDir(String target) throws ConnectionException;

    public void copyTo(File source, String target) throws ConnectionException;

    public void copyFrom(String source, File target) throws ConnectionException;

    public boolean delete(String target) throws ConnectionException;

    public String mkTempDir(String baseDir) throws ConnectionException;

    public boolean isAbsolutePath(String path);

}
