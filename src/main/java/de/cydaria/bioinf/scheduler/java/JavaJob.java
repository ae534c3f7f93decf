package de.cydaria.bioinf.scheduler.java;

import de.cydaria.bioinf.scheduler.ConnectionException;
import de.cydaria.bioinf.scheduler.Job;
import de.cydaria.bioinf.scheduler.Scheduler;
import de.cydaria.bioinf.scheduler.SchedulerException;
import de.cydaria.bioinf.scheduler.utils.FileUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.concurrent.Callable;

/**
 * This class allows job submission of java code. A serializable callable is written to a file and started by a bash script, together with the classpath. Usually the classpath is set up automatically. Alternatively the classpath can be set explicitely. Moreover the classpath can be extended with class
 * files or code bases, that are not inside the current classpath.
 * <h3>Automatic setup</h3> When a <code>JavaJob</code> is prepared, the current (local) classpath is read in. All jars or directories (i.e. all entries except those of the <code>java.home</code> dir) are
 * uploaded to the class path dir of the remote server. By default this is the working directory. Although it is possible to set a different class path dir, it is not recommended. Furthermore it
 * can be changed by {@link #setClasspathdir}.<br>
 * It is important, that when using multiple <code>JavaJob</code> within the same scheduler, only one should use the automatic classpath set up. Otherwise the classpath might get heavily using of
 * class path dir.
 * <h3>Explicit setup</h3>
 * A classpath can be given, at which the remote classes can be found. This is especially helpful if the jobs are started via a webserver, which might redefine its classpath, or when a lot of
 * jobs are started using the same same classpath. In the latter case only the classpath can be set, by using {@link #setClasspath}.<br>
 * <b>Note</b> <code>classpath</code> should be solely a classpath <i>string</i> as it is usually defined. This classpath string does not have to be related to the current runtime classpath. It
 * should reflect, however, the path on the server, on which the job shall be run.<br>
 * If {@link JavaJob#setClasspath(String)} is called, no additional files are uploaded to the server.
 * <h3>Extension of the classpath</h3>
 * Although the previously described methods usually work fine, sometimes it is not clear, which classes are needed by the callable. E.g. this can be due to code bases defined by property
 * java.rmi.server.codebase. Moreover on some server setups it is not possible to upload any file to the classpath dir. For these reason a job can be created with custom classpath by using
 * {@link JavaJob#setExtendedClasspath(String)} method.<br>
 * It is recommended to use this method, even when a custom classpath has been set by {@link JavaJob#setClasspath(String)}.
 */
public class JavaJob<T extends Serializable> extends Job {

    private static final long serialVersionUID = -801681436751942223L;
    //stores the callable that needs to be invoked
    private Callable<T> callable;
    //explicitly set classpath. If not set this is also prepared by the prepare() method
    private String classpath;
    //extended classpath for cases, in which the usual classpath is not sufficient
    private String extendedClasspath;
    //the directory on the remote server in which the jars and class files are collected
    private String classpathdir;

    /**
     * This constructor assumes the same classpath on the remote server as in the local computer. First the classpath is automatically read in and the classpath dir (i.e. the upload directory) is set
     * to the working directory. When the job is prepared, the classpath and all jars in it (except those inside java.home) are uploaded to the classpath dir, which is per default the working
     * directory. Furthermore a bash script is prepared that starts the callable.<br>
     * If there are classes which are not included by the classpath y the callable, they can be added by using {@link JavaJob#setExtendedClasspath(String)}.
     *
     * @param callable the callable that should be run on the server. The callable must be <code>Serializable</code>.
     */
    public <X extends Callable & Serializable> JavaJob(X callable) {
        this(callable, null);
    }

    /**
     * Same as {@link JavaJob#JavaJob(Callable)} but uses an explicitly set classpath instead.
     *
     * @param callable  the callable that should be run on the server. The callable must be <code>Serializable</code>.
     * @param remote_cp The classpath, that is used for invocation on the server. If <code>null</code> the current classpath of the local machine is used instead.
     *                  The string set here is used directly. No further uploading to the remote machine is done.
     */
    <X extends Callable & Serializable> JavaJob(X callable, String remote_cp) {
        this.callable = callable;
        this.classpath = remote_cp;
    }



    @Override
    public void prepare(Scheduler scheduler) {
        //setup the classpath
        final StringBuilder remote_cp = new StringBuilder();
        if (classpathdir == null) classpathdir = getWorkingDirectory();
        if (classpath == null) {
            String cp = System.getProperty("java.class.path");
            String home = System.getProperty("java.home");
            for (String e : cp.split(File.pathSeparator)) {
                if (!e.startsWith(home)) {
                    File f = new File(e);
                    String remoteName = scheduler.getCommands().getAbsolutePath(classpathdir, f.getName());
                    getFiles().put(f, remoteName);
                    remote_cp.append(remoteName).append(":");
                }
            }
        } else {
            remote_cp.append(classpath);
        }
        if (extendedClasspath != null) {
            if (remote_cp.length() > 0 && !remote_cp.toString().endsWith(":")) {
                remote_cp.append(":");
            }
            remote_cp.append(extendedClasspath);
        }
        //Ensure the classpath is available
        try {
            scheduler.getCommands().mkDir(classpathdir);
        } catch (ConnectionException e) {
            throw new RuntimeException("error creating classpath directory", e);
        }

        //write the callable to a local temp file
        try {
            File callableFile = File.createTempFile("jqstat-callable", ".file");
            ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(callableFile));
            try {
                out.writeObject(callable);
            } finally {
                out.close();
            }
            getFiles().put(callableFile, "callable.file");
        } catch (IOException e) {
            throw new RuntimeException("Unable to write java job to file : " + e.getMessage(), e);
        }
        //create the bash script
        final StringBuilder bash = new StringBuilder();
        bash.append("#!/bin/bash\n");
        bash.append("java -cp ").append(remote_cp).append(" de.cydaria.bioinf.scheduler.java.Runner callable.file\n");
        setBashScript(bash.toString());
        //register the result file for retrieval
        getResults().put("result.file", "result.file");
        super.prepare(scheduler);
    }

    /**
     * Returns the result of the callable
     *
     * @param scheduler the scheduler the job was submitted to
     * @return the deserialized result of the callable
     * @throws ConnectionException
     * @throws SchedulerException if the job is not done or the result cannot be read
     */
    public T getResult(Scheduler scheduler) throws ConnectionException, SchedulerException {
        File dir = null;
        try {
            dir = FileUtils.createTempDir("job-results");
            scheduler.fetchResults(this, dir);
        } catch (SchedulerException | ConnectionException e) {
            if (getState().contains(State.Done)) throw e;
            else throw new SchedulerException("Job not done", e);
        } catch (IOException e) {
            throw new SchedulerException("error writing temporary result files", e);
        }
        try {
            ObjectInputStream in = new ObjectInputStream(new FileInputStream(new File(dir, "result.file")));
            try {
                return (T) in.readObject();
            } finally {
                in.close();
            }
        } catch (IOException e) {
            throw new SchedulerException("error reading temporary result files", e);
        } catch (ClassNotFoundException e) {
            throw new SchedulerException("error deserializing result files", e);
        }
    }

    /**
     * @return the current classpath
     */
    public String getClasspath() {
        return classpath;
    }

    /**
     * Sets the classpath for this job. Note that no files will be copied to the remote server. Only the string set with this method is used.<br>
     * As an alternative the classpath can be set in the constructor
     *
     * @param classpath the classpath that is written to the bash script that runs the callable.
     */
    public void setClasspath(String classpath) {
        this.classpath = classpath;
    }

    /**
     * @return the currently set extended classpath
     */
    public String getExtendedClasspath() {
        return extendedClasspath;
    }

    /**
     * Sets the extended classpath. The extended classpath is appended at the end of the classpath when the bash script is prepared.
     *
     * @param extendedClasspath the classpath entries to append
     * @see JavaJob#setClasspath(String)
     * @see JavaJob#JavaJob(Callable, String)
     */
    public void setExtendedClasspath(String extendedClasspath) {
        this.extendedClasspath = extendedClasspath;
    }

    /**
     * Returns the currently set directory that is used for classpath uploading to the remote server.<br>
     * <p/>
     * <b>Note</b> that the classpath dir is independent of the classpath and is of no effect, if the classpath is set explicitly by {@link #setClasspath}
     *
     * @return the classpath dir
     */
    public String getClasspathdir() {
        return classpathdir;
    }

    /**
     * Sets the directory that is used for classpath uploading to the remote server .<br>
     * <p/>
     * <b>Note</b> that the classpath dir is independent of the classpath and is of no effect, if the classpath is set explicitly by {@link #setClasspath}
     *
     * @param classpathdir the new classpath dir
     */
    public void setClasspathdir(String classpathdir) {
        this.classpathdir = classpathdir;
    }

    @Override
    public String toString() {
        return "JavaJob "+getName()+" Id: " + Integer.toString(getId()) + ": " + getState();
    }
}
