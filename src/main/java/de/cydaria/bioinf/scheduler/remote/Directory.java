package de.cydaria.bioinf.scheduler.remote;

import java.io.File;

/**
 * A local directory tree as the SCP transfer sends it.
 */
public class Directory extends org.apache.tools.ant.taskdefs.optional.ssh.Directory {
	
	public Directory(File directory) {
		super(directory);
	}
	
	public Directory(File directory, Directory parent) {
		super(directory, parent);
	}
	
	/**
	 * Builds the tree of dir's files and sub-directories below the given parent.
	 */
	public static Directory create(File dir, Directory parent) {
		Directory d = new Directory(dir, parent);
		File[] children = dir.listFiles();
		if (children != null) {
			for (File child : children) {
				if (child.isDirectory()) d.addDirectory(create(child, d));
				else d.addFile(child);
			}
		}
		return d;
	}
}
