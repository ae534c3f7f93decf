/*
 * Tests JavaJob, which wraps a serializable callable into a bash script that starts a Runner on a
 * callable.file. The first case submits it to the Grid Engine host and checks the uploaded
 * classpath and the result. The second only calls prepare against an in-process scheduler and
 * checks the generated script and file map for an explicit classpath and for the automatic one.
 */
package de.cydaria.bioinf.scheduler.java;

import de.cydaria.bioinf.scheduler.SchedulerException;
import de.cydaria.bioinf.scheduler.local.JVMScheduler;
import de.cydaria.bioinf.scheduler.sge.SGEScheduler;

import java.io.File;
import java.io.Serializable;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static de.cydaria.bioinf.scheduler.TestHosts.*;
import static org.junit.Assert.*;

public class JavaJobTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Serializable so it can travel as callable.file; Multiply(7) yields 6 * 7 = 42.
     */
    public static class Multiply implements Callable<Integer>, Serializable {
        private static final long serialVersionUID = 1L;
        private final int factor;

        public Multiply(int factor) {
            this.factor = factor;
        }

        public Integer call() {
            return 6 * factor;
        }
    }

    @Test
    public void runsACallableOnTheClusterWithTheUploadedClasspath() throws Exception {
        SGEScheduler scheduler = sge();
        scheduler.validate();
        JavaJob<Integer> job = new JavaJob<Integer>(new Multiply(7));
        job.setBaseDir(BASE_DIR);
        assertTrue(scheduler.submit(job));
        try {
            // Asked right after submit, while the job cannot be done yet, so getResult must throw
            // "Job not done".
            job.getResult(scheduler);
            fail("a result before the job is done");
        } catch (SchedulerException e) {
            assertEquals("Job not done", e.getMessage());
        }
        // Lists the job's working directory on the cluster host; the test's own classes,
        // test-classes and JUnit jar must have been uploaded there.
        List<String> uploaded = Arrays.asList(scheduler.getCommands().create().executable("ls")
                .addParameter(job.getWorkingDirectory()).get().execute().getOutputLines());
        assertTrue(uploaded.toString(), uploaded.containsAll(Arrays.asList("classes", "test-classes", "junit-4.13.2.jar")));

        // The result is read only after the job has left the queue listing.
        awaitGone(scheduler, job);
        assertEquals(Integer.valueOf(42), job.getResult(scheduler));
        scheduler.dispose();
    }

    @Test
    public void explicitAndExtendedClasspathAreUsedAsWritten() throws Exception {
        JVMScheduler scheduler = new JVMScheduler();
        JavaJob<Integer> job = new JavaJob<Integer>(new Multiply(1));
        job.setWorkingDirectory(tmp.getRoot().getPath());
        // With an explicit classpath, the script uses it and the extended part exactly as given,
        // joined by ':'.
        job.setClasspath("/opt/app/app.jar");
        job.setExtendedClasspath("/opt/extra");
        job.prepare(scheduler);
        assertEquals("#!/bin/bash\njava -cp /opt/app/app.jar:/opt/extra de.cydaria.bioinf.scheduler.java.Runner callable.file\n",
                job.getBashScript());
        // Only the callable file is uploaded; no classpath entries are added.
        assertEquals(Arrays.asList("callable.file"), Arrays.asList(job.getFiles().values().toArray()));

        // Without setClasspath, prepare adds target/classes to the uploaded files and refers to it
        // below the working directory, followed by the extended part.
        JavaJob<Integer> automatic = new JavaJob<Integer>(new Multiply(1));
        automatic.setWorkingDirectory(tmp.getRoot().getPath());
        automatic.setExtendedClasspath("/opt/extra");
        automatic.prepare(scheduler);
        String classes = new File("target/classes").getAbsolutePath();
        assertTrue(automatic.getFiles().containsKey(new File(classes)));
        assertTrue(automatic.getBashScript(), automatic.getBashScript().contains(tmp.getRoot() + "/classes:"));
        assertTrue(automatic.getBashScript(), automatic.getBashScript().contains(":/opt/extra de.cydaria"));
        scheduler.dispose();
    }
}
