/*
 * Runs SSHCommands against the test host from TestHosts.connection(), and the connection is closed
 * after each test. Commands are built with the create()...get() builder and run either directly
 * with execute or through the shell with executeInShell. The output, error text and exit code are
 * checked. Files and directory trees are copied to the host and back, then deleted.
 */
package de.cydaria.bioinf.scheduler.remote;

import de.cydaria.bioinf.scheduler.commands.Command;

import java.io.File;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static de.cydaria.bioinf.scheduler.TestHosts.*;
import static org.junit.Assert.*;

public class SSHCommandsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final SSHCommands commands = new SSHCommands(connection());

    @After
    public void disconnect() {
        commands.disconnect();
    }

    @Test
    public void runsCommandsInExecChannelAndLoginShell() throws Exception {
        // The single quotes keep the whole script as one argument to sh -c, so stdout, stderr and
        // the exit code 4 can each be checked on their own.
        Command.Output o = commands.create().executable("sh").addParameter("-c")
                .addParameter("'echo out; echo err >&2; exit 4'").get().execute();
        assertEquals("out", o.getOutput());
        assertEquals("err", o.getError());
        assertEquals(4, o.getExit());

        // commands longer than 200 characters, in 80 lengths in a row: each column of the echoed
        // "exit;" meets a multiple of 80 once
        StringBuilder words = new StringBuilder("$GREETING");
        // Adds " word" plus the current length until the text has at least 200 characters; the
        // loop below then adds one x per pass.
        while (words.length() < 200)
            words.append(" word").append(words.length());
        for (int i = 0; i < 80; i++) {
            words.append("x");
            o = commands.create().executable("echo").addParameter(words.toString())
                    .addEnvironment("GREETING", "hi").get().executeInShell();
            // The shell expands $GREETING from the environment set with addEnvironment, so the
            // expected text is the same string with hi in its place.
            assertEquals(words.toString().replace("$GREETING", "hi"), o.getOutput());
            assertEquals(0, o.getExit());
        }
        // The value holds two spaces and single quotes, and it must come back exactly as given, so
        // executeInShell has to pass environment values without splitting or unquoting them.
        o = commands.create().executable("echo").addParameter("\"$OPTIONS\"")
                .addEnvironment("OPTIONS", "-Xmx1g  -Dname='a b'").get().executeInShell();
        assertEquals("-Xmx1g  -Dname='a b'", o.getOutput());

        // getEnvironment returns null for an unset variable, and getWhich returns null for a
        // missing program.
        assertEquals(SGE_ROOT, commands.getEnvironment("SGE_ROOT"));
        assertNull(commands.getEnvironment("NO_SUCH_VARIABLE_HERE"));
        assertTrue(commands.getWhich("qsub").endsWith("/qsub"));
        assertNull(commands.getWhich("no-such-program-here"));
    }

    @Test
    public void copiesFilesAndTreesAndDeletes() throws Exception {
        File tree = tmp.newFolder("tree");
        new File(tree, "sub").mkdir();
        write(new File(tree, "sub/b.txt"), "B");

        String dir = commands.mkTempDir(BASE_DIR);
        // mkTempDir creates a fresh directory named run-… under the base directory.
        assertTrue(dir, dir.startsWith(BASE_DIR + "/run-"));
        assertTrue(commands.mkDir(dir + "/made/deep"));
        commands.copyTo(new File(tree, "sub/b.txt"), dir + "/copy.txt");
        commands.copyTo(tree, dir + "/tree");
        Command.Output found = commands.create().executable("find").addParameter(dir).addParameter("-type")
                .addParameter("f").get().execute();
        // Only copy.txt and tree/sub/b.txt are files; the made/deep directories add nothing to
        // find -type f.
        assertEquals(2, found.getOutputLines().length);
        // A relative target is accepted. Deleting the file and then its directory must both report
        // success.
        commands.copyTo(tree, "tree");
        assertTrue(commands.delete("tree/sub/b.txt"));
        assertTrue(commands.delete("tree"));

        File back = tmp.newFolder("back");
        commands.copyFrom(dir + "/tree", back);
        commands.copyFrom(dir + "/copy.txt", new File(back, "copy.txt"));
        assertEquals("B", read(new File(back, "tree/sub/b.txt")));
        assertEquals("B", read(new File(back, "copy.txt")));

        assertTrue(commands.delete(dir + "/copy.txt"));
        assertTrue(commands.delete(dir));
        // A second delete of the same directory returns false, because the directory is already
        // gone.
        assertFalse(commands.delete(dir));
    }
}
