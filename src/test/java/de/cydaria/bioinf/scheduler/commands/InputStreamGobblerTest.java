/*
 * Checks that InputStreamGobbler variants read lines from a stream or a growing file, hand them to
 * listeners and log them. Log records go through a private anonymous logger into a synchronized
 * list, because the gobblers run as threads that publish while the test reads. Each gobbler is
 * joined, or stopped with setRead(false), before its results are compared.
 */
package de.cydaria.bioinf.scheduler.commands;

import de.cydaria.bioinf.scheduler.TestHosts;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertEquals;

public class InputStreamGobblerTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Synchronized because gobbler threads publish records while the test thread polls the list;
     * lines is read only after joins.
     */
    private final List<String> logged = Collections.synchronizedList(new ArrayList<String>());
    private final List<String> lines = new ArrayList<String>();
    private final GobblerListener listener = new GobblerListener() {
        public void readLine(String line) {
            lines.add(line);
        }
    };
    private Logger logger;

    @Before
    public void captureLog() {
        logger = Logger.getAnonymousLogger();
        // Without parent handlers the records reach only this handler, and Level.ALL lets FINE
        // records through.
        logger.setUseParentHandlers(false);
        logger.setLevel(Level.ALL);
        logger.addHandler(new Handler() {
            public void publish(LogRecord record) {
                logged.add(record.getLevel() + " " + record.getMessage());
            }

            public void flush() {
            }

            public void close() {
            }
        });
    }

    private static ByteArrayInputStream stream(String text) {
        return new ByteArrayInputStream(text.getBytes());
    }

    @Test
    public void gobblersHandLinesToListenersAndEchoThem() throws Exception {
        // A final line without a newline, "two", is still delivered; with the extra true argument,
        // lines are logged at FINE.
        InputStreamGobbler errors = new InputStreamGobbler.StreamInputStreamGobbler(stream("one\ntwo"), logger, true, true);
        errors.addGobblerListener(listener);
        errors.start();
        errors.join();
        // No listener is registered here, so "three" is only logged, at INFO.
        InputStreamGobbler output = new InputStreamGobbler.StreamInputStreamGobbler(stream("three\n"), logger, true);
        output.start();
        output.join();
        // The dev-null gobbler logs nothing but still passes "four" to its listener.
        InputStreamGobbler devNull = new InputStreamGobbler.DevNullInputStreamGobbler();
        devNull.setInputStream(stream("four\n"));
        devNull.addGobblerListener(listener);
        devNull.start();
        devNull.join();

        assertEquals(Arrays.asList("one", "two", "four"), lines);
        assertEquals(Arrays.asList("FINE one", "FINE two", "INFO three"), logged);
    }

    @Test
    public void fileGobblerTailsAGrowingFile() throws Exception {
        File file = tmp.newFile("growing.log");
        // Logs at INFO, as the final check shows.
        InputStreamGobbler.FileInputStreamGobbler tail = new InputStreamGobbler.FileInputStreamGobbler(logger, false);
        // A short interval lets the tail pick up appended text quickly.
        tail.setUpdateInterval(50);
        tail.setFile(file);
        tail.start();
        TestHosts.write(file, "first\n");
        TestHosts.await("the first line", new Callable<Boolean>() {
            public Boolean call() {
                return logged.size() == 1;
            }
        });
        TestHosts.write(file, "second\nthird\n");
        TestHosts.await("the next lines", new Callable<Boolean>() {
            public Boolean call() {
                return logged.size() == 3;
            }
        });
        // Ends the tailing loop; join is bounded so a tail that keeps running cannot hang the
        // test.
        tail.setRead(false);
        tail.join(5000);
        assertEquals(Arrays.asList("INFO first", "INFO second", "INFO third"), logged);
    }
}
