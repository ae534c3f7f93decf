package de.cydaria.bioinf.scheduler.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Local file helpers.
 */
public class FileUtils {

    /**
     * Resolves a relative unix path ("a/b/c") against the given directory.
     */
    public static File fromUnixrelative(String path, File directory) {
        File file = directory;
        for (String part : path.split("/")) {
            if (part.length() > 0)
                file = new File(file, part);
        }
        return file;
    }

    /**
     * Copies a file, or a directory with all under it. As with scp, an existing target directory
     * receives the source under its own name.
     */
    public static void copyFile(File source, File target) throws IOException {
        if (!source.exists())
            throw new IOException(source + " does not exist");
        if (target.isDirectory())
            target = new File(target, source.getName());
        if (source.isDirectory()) {
            if (!target.isDirectory() && !target.mkdirs())
                throw new IOException("Unable to create directory " + target);
            for (File child : source.listFiles()) {
                copyFile(child, new File(target, child.getName()));
            }
        } else {
            InputStream in = new FileInputStream(source);
            try {
                OutputStream out = new FileOutputStream(target);
                try {
                    byte[] buffer = new byte[8192];
                    int n;
                    while ((n = in.read(buffer)) != -1) {
                        out.write(buffer, 0, n);
                    }
                } finally {
                    out.close();
                }
            } finally {
                in.close();
            }
        }
    }

    /**
     * Deletes a file, or a directory with all under it.
     * @return false when nothing was deleted
     */
    public static boolean deleteDirectory(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteDirectory(child);
            }
        }
        return file.delete();
    }

    /**
     * Creates a new directory with a unique name below baseDir, creating baseDir when missing.
     */
    public static File createTempDir(String prefix, File baseDir) throws IOException {
        if (!baseDir.isDirectory() && !baseDir.mkdirs())
            throw new IOException("Unable to create directory " + baseDir);
        File dir = File.createTempFile(prefix, "", baseDir);
        if (!dir.delete() || !dir.mkdir())
            throw new IOException("Unable to create temporary directory " + dir);
        return dir;
    }

    public static File createTempDir(String prefix) throws IOException {
        return createTempDir(prefix, new File(System.getProperty("java.io.tmpdir")));
    }
}
