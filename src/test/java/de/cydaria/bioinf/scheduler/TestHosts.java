package de.cydaria.bioinf.scheduler;

import de.cydaria.bioinf.scheduler.remote.SSHConnection;
import de.cydaria.bioinf.scheduler.sge.SGEScheduler;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertTrue;

/**
 * The hosts started by .ci/hosts.sh, from the settings SCHED_HOST, SCHED_PORT, SCHED_USER,
 * SCHED_PASSWORD and SCHED_SGE_ROOT, which default to this machine.
 */
public class TestHosts {
    public static final String HOST = setting("SCHED_HOST", "localhost");
    public static final int PORT = Integer.parseInt(setting("SCHED_PORT", "2222"));
    public static final String USER = setting("SCHED_USER", "sgeuser");
    public static final String PASSWORD = setting("SCHED_PASSWORD", "sgepass");
    public static final String SGE_ROOT = setting("SCHED_SGE_ROOT", "/var/lib/gridengine");
    /** the directory on the cluster host below which the tests work */
    public static final String BASE_DIR = "/tmp/scheduler-test";

    private static String setting(String name, String defaultValue) {
        String value = System.getenv(name);
        return value == null || value.length() == 0 ? defaultValue : value;
    }

    public static SSHConnection connection() {
        return SSHConnection.create(HOST, PORT, USER, PASSWORD);
    }

    public static SGEScheduler sge() {
        return Schedulers.createSGESSH(HOST, USER, PASSWORD, PORT, SGE_ROOT);
    }

    /**
     * Appends the text to the local file.
     */
    public static void write(File file, String text) throws IOException {
        FileWriter writer = new FileWriter(file, true);
        writer.write(text);
        writer.close();
    }

    public static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()));
    }

    /**
     * A port on this machine that nothing listens on.
     */
    public static int closedPort() throws IOException {
        ServerSocket socket = new ServerSocket(0);
        socket.close();
        return socket.getLocalPort();
    }

    /**
     * Waits up to 60 s for the condition.
     */
    public static void await(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 60000;
        while (!condition.call()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            Thread.sleep(200);
        }
    }

    /**
     * Waits until the scheduler no longer lists the job.
     */
    public static void awaitGone(final Scheduler<?> scheduler, final Job job) throws Exception {
        await("job " + job.getId() + " to leave the queue", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                for (JobState state : scheduler.list()) {
                    if (state.getId() == job.getId())
                        return false;
                }
                return true;
            }
        });
    }
}
