/*
 * Runs a bash job and a serializable Java callable through one SchedulerPoller and waits until the
 * poller has reported both as finished. Each jobsFinished event counts a shared latch down once
 * per finished job, so the main thread can block on it with a time limit. After that it reads the
 * bash job's log and the callable's result, then cleans up both jobs. The finally block stops the
 * poller and disposes the scheduler even when the wait times out.
 */
import de.cydaria.bioinf.scheduler.Job;
import de.cydaria.bioinf.scheduler.SchedulerPoller;
import de.cydaria.bioinf.scheduler.SchedulerPollerAdapter;
import de.cydaria.bioinf.scheduler.SchedulerPollerEvent;
import de.cydaria.bioinf.scheduler.Schedulers;
import de.cydaria.bioinf.scheduler.java.JavaJob;
import de.cydaria.bioinf.scheduler.sge.SGEScheduler;

import java.io.File;
import java.io.Serializable;
import java.nio.file.Files;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Runs a bash job and a Java callable on the Grid Engine cluster reached over SSH, with the
 * settings SCHED_HOST, SCHED_PORT, SCHED_USER, SCHED_PASSWORD and SCHED_SGE_ROOT (see README).
 */
public class Example {

    /**
     * Serializable as well as Callable so the job can ship it to the cluster; call returns 1 + 2 +
     * ... + 1000 = 1000 * 1001 / 2 = 500500.
     */
    public static class Sum implements Callable<Long>, Serializable {
        private static final long serialVersionUID = 1L;

        public Long call() {
            long sum = 0;
            for (int i = 1; i <= 1000; i++)
                sum += i;
            return sum;
        }
    }

    /**
     * An empty variable counts as unset, so SCHED_PORT="" still yields "2222".
     */
    private static String setting(String name, String defaultValue) {
        String value = System.getenv(name);
        return value == null || value.length() == 0 ? defaultValue : value;
    }

    public static void main(String[] args) throws Exception {
        SGEScheduler scheduler = Schedulers.createSGESSH(setting("SCHED_HOST", "localhost"),
                setting("SCHED_USER", "sgeuser"), setting("SCHED_PASSWORD", "sgepass"),
                Integer.parseInt(setting("SCHED_PORT", "2222")), setting("SCHED_SGE_ROOT", "/var/lib/gridengine"));
        scheduler.validate();

        Job bash = new Job();
        bash.setBaseDir("/tmp/scheduler-example");
        bash.setName("hello");
        bash.setBashScript("echo Hello from $(hostname)\n");
        JavaJob<Long> java = new JavaJob<Long>(new Sum());
        java.setBaseDir("/tmp/scheduler-example");

        // One count per job, so the two finished reports may arrive in one event or in two.
        final CountDownLatch done = new CountDownLatch(2);
        SchedulerPoller poller = new SchedulerPoller(scheduler);
        poller.addSchedulerPollerListener(new SchedulerPollerAdapter() {
            public void jobsFinished(SchedulerPollerEvent event) {
                try {
                    for (Job job : event.getFinishedJobs()) {
                        System.out.println("finished: " + job);
                        done.countDown();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        poller.submit(bash);
        poller.submit(java);
        poller.setInterval(1000);
        poller.start();
        try {
            // A false result means fewer than two jobs were reported in five minutes; the finally
            // block still runs.
            if (!done.await(5, TimeUnit.MINUTES))
                throw new IllegalStateException("jobs not finished in time");

            File stdout = File.createTempFile("hello", ".log");
            // Fetched only after the latch opened, so the bash job has already ended; trim below
            // removes echo's trailing newline.
            scheduler.fetchLogFile(bash, stdout);
            System.out.println("bash job printed: " + new String(Files.readAllBytes(stdout.toPath())).trim());
            // Asked only once the job is reported finished, since getResult refuses a job that is
            // not done.
            System.out.println("callable computed: " + java.getResult(scheduler));
            stdout.delete();
            scheduler.cleanUp(bash);
            scheduler.cleanUp(java);
        } finally {
            // The poller is stopped before the scheduler it polls through is disposed.
            poller.stop();
            scheduler.dispose();
        }
    }
}
