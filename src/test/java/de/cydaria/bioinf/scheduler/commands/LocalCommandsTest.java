/*
 * Tests LocalCommands, which runs processes and file operations on this machine behind the same
 * interface the remote commands use. The cases cover output, error output and exit code, shell
 * expansion, cancelling a running process, environment and executable lookup, copying in both
 * directions with scp-like directory placement, deletion, and how IO failures are reported. Every
 * file operation works inside a JUnit temporary folder.
 */
package de.cydaria.bioinf.scheduler.commands;

import de.cydaria.bioinf.scheduler.ConnectionException;
import de.cydaria.bioinf.scheduler.TestHosts;

import java.io.File;
import java.util.concurrent.Callable;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static de.cydaria.bioinf.scheduler.TestHosts.read;
import static de.cydaria.bioinf.scheduler.TestHosts.write;
import static org.junit.Assert.*;

public class LocalCommandsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final LocalCommands commands = new LocalCommands();

    @Test
    public void executesWithOutputErrorAndExitCode() throws Exception {
        // GREETING reaches the process environment; the output "  hi  " comes back trimmed to
        // "hi", with "oops" on stderr and exit code 3.
        Command.Output o = commands.create().executable("sh").addParameter("-c")
                .addParameter("echo \"  $GREETING  \"; echo oops >&2; exit 3")
                .addEnvironment("GREETING", "hi").get().execute();
        assertEquals("hi", o.getOutput());
        assertEquals("oops", o.getError());
        assertEquals(3, o.getExit());

        // Run through a shell, $GREETING expands and the two parameters are joined with a space
        // into "shell a".
        o = commands.create().executable("echo").addParameter("$GREETING").addParameter("a")
                .addEnvironment("GREETING", "shell").get().executeInShell();
        assertArrayEquals(new String[] {"shell a"}, o.getOutputLines());
        // Nothing was written to stderr, so getError returns null.
        assertNull(o.getError());
        assertEquals(0, o.getExit());
    }

    @Test
    public void cancelStopsARunningCommand() throws Exception {
        // Cast to LocalCommand to reach getStdout and cancel; execute blocks for the 60 s sleep,
        // so it runs on its own thread.
        final LocalCommand sleep = (LocalCommand) commands.create().executable("sleep").addParameter("60").get();
        Thread runner = new Thread() {
            public void run() {
                sleep.execute();
            }
        };
        runner.start();
        // A non-null stdout means the process has started, so cancel acts on a live process.
        TestHosts.await("the process to start", new Callable<Boolean>() {
            public Boolean call() {
                return sleep.getStdout() != null;
            }
        });
        sleep.cancel();
        // Ten seconds is far below the 60 s sleep, so a finished thread shows cancel ended the
        // process.
        runner.join(10000);
        assertFalse(runner.isAlive());
    }

    @Test
    public void findsEnvironmentAndExecutables() throws Exception {
        assertEquals(System.getenv("PATH"), commands.getEnvironment("PATH"));
        assertTrue(commands.getWhich("sh").endsWith("/sh"));
        assertNull(commands.getWhich("no-such-program-here"));
    }

    @Test
    public void copiesCreatesAndDeletesFilesAndDirectories() throws Exception {
        File source = tmp.newFolder("source");
        write(new File(source, "a.txt"), "A");
        new File(source, "sub").mkdir();
        write(new File(source, "sub/b.txt"), "B");
        String base = new File(tmp.getRoot(), "base").getPath();

        // base does not exist yet; mkTempDir creates it and puts the new directory directly below
        // it.
        String dir = commands.mkTempDir(base);
        assertEquals(base, new File(dir).getParent());
        assertTrue(commands.mkDir(commands.getAbsolutePath(dir, "new/deep")));
        // A second mkDir of an existing path returns false.
        assertFalse(commands.mkDir(commands.getAbsolutePath(dir, "new/deep")));

        commands.copyTo(new File(source, "a.txt"), commands.getAbsolutePath(dir, "copy.txt"));
        // As with scp, copying a directory into an existing directory places it under its own
        // name, here dir/source.
        commands.copyTo(source, dir);
        assertEquals("B", read(new File(dir, "source/sub/b.txt")));
        File back = tmp.newFolder("back");
        commands.copyFrom(commands.getAbsolutePath(dir, "copy.txt"), new File(back, "a.txt"));
        // Copying back follows the same rule, giving back/source.
        commands.copyFrom(commands.getAbsolutePath(dir, "source"), back);
        assertEquals("A", read(new File(back, "a.txt")));
        assertEquals("B", read(new File(back, "source/sub/b.txt")));

        assertTrue(commands.delete(dir));
        assertFalse(new File(dir).exists());
        // Once the tree is gone, delete returns false.
        assertFalse(commands.delete(dir));
        // An absolute second argument is returned unchanged, ignoring the base.
        assertEquals("/x/y", commands.getAbsolutePath(dir, "/x/y"));
        assertTrue(commands.isAbsolutePath("/x"));
        assertFalse(commands.isAbsolutePath("x/y"));
    }

    @Test
    public void failedCopyAndTempDirRaiseConnectionException() throws Exception {
        File missing = new File(tmp.getRoot(), "missing");
        File file = tmp.newFile("file");
        try {
            // Each failing operation wraps its IO failure in a ConnectionException whose message
            // starts with "IO error".
            commands.copyTo(missing, tmp.getRoot().getPath() + "/x");
            fail("copyTo of a missing file");
        } catch (ConnectionException e) {
            assertTrue(e.getMessage(), e.getMessage().startsWith("IO error"));
        }
        try {
            commands.copyFrom(file.getPath(), new File(missing, "sub/x"));
            fail("copyFrom into a missing directory");
        } catch (ConnectionException e) {
            assertTrue(e.getMessage(), e.getMessage().startsWith("IO error"));
        }
        try {
            // A regular file cannot serve as the base for a temporary directory.
            commands.mkTempDir(file.getPath());
            fail("mkTempDir below a file");
        } catch (ConnectionException e) {
            assertTrue(e.getMessage(), e.getMessage().startsWith("IO error"));
        }
    }
}
