/*
 * Drains a stream on its own thread line by line and hands each line to listeners through lineRead
 * and fireReadLine, which call them in the order added. The loop ends at end of stream or on
 * interrupt. StreamInputStreamGobbler also echoes lines to a Logger or the console, while
 * FileInputStreamGobbler replaces run() to tail a file on disk from a remembered byte offset.
 */
package de.cydaria.bioinf.scheduler.commands;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

public class InputStreamGobbler extends Thread {
    protected InputStream is;

    protected List<GobblerListener> listeners;

    public InputStreamGobbler() {
    }

    public InputStreamGobbler(InputStream is) {
        this();
        this.is = is;
    }

    /**
     * Adds a GobblerListener to the end of the outgoing list.
     *
     * @param listener GobblerListener
     */
    public void addGobblerListener(GobblerListener listener) {
        if (listener == null) {
            return;
        }
        if (listeners == null) {
            listeners = new ArrayList<GobblerListener>();
        }
        // Null and already present listeners are ignored, so each listener gets each line once;
        // the list itself is created on the first add.
        if (!listeners.contains(listener))
            listeners.add(listener);
    }

    /**
     * Removes a GobblerListener from the outgoing list.
     *
     * @param listener GobblerListener
     */
    public void removeGobblerListener(GobblerListener listener) {
        if (listener == null) {
            return;
        }
        if (listeners == null) {
            return;
        }
        listeners.remove(listener);
    }

    public void setInputStream(InputStream is) {
        this.is = is;
    }

    /**
     * StreamInputStreamGobbler overrides this and calls super first, so listeners still see every
     * line.
     */
    protected void lineRead(String line) {
        fireReadLine(line);
    }

    protected void fireReadLine(final String line) {
        if (listeners != null) {
            for (GobblerListener listener : listeners) {
                listener.readLine(line);
            }
        }
    }

    @Override
    public void run() {
        // The stream must be set, by constructor or setInputStream, before start(); it is decoded
        // with the platform default charset.
        try {
            InputStreamReader isr = new InputStreamReader(is);
            BufferedReader br = new BufferedReader(isr);
            String line = null;
            // The interrupt flag is checked only after readLine returns, so a thread blocked on
            // input keeps waiting for a line or end of stream.
            while ((line = br.readLine()) != null && !Thread.currentThread().isInterrupted()) {
                lineRead(line);
            }

        } catch (IOException e) {
            // An interrupt during the wait ends the thread silently; any other IOException is
            // printed and ends reading.
            if ("Unconnected pipe".equals(e.getMessage())) {
                // the pipe is not connected yet; wait and try again
                try {
                    Thread.sleep(1000);
                    run();
                } catch (InterruptedException e1) {
                }
            } else {
                e.printStackTrace();
            }
        }
    }

    /**
     * With log set, echoes each line after notifying listeners: without a Logger to System.out, or
     * System.err if error is set; with one at INFO, or at FINE if error is set.
     */
    public static class StreamInputStreamGobbler extends InputStreamGobbler {

        private Logger out;
        private boolean error;
        private boolean log;

        public StreamInputStreamGobbler(InputStream is, Logger out, boolean log) {
            this(is, out, log, false);
        }

        public StreamInputStreamGobbler(InputStream is, Logger out, boolean log, boolean error) {
            this.log = log;
            this.is = is;
            this.out = out;
            this.error = error;
        }

        @Override
        protected void lineRead(String line) {
            super.lineRead(line);
            if (log) {
                if (out == null) {
                    if (error) {
                        System.err.println(line);
                    } else {
                        System.out.println(line);
                    }
                } else {
                    if (error) {
                        out.fine(line);
                    } else {
                        out.info(line);
                    }
                }
            }
        }
    }

    /**
     * Built with the no-argument constructor, it needs setInputStream before start().
     */
    public static class DevNullInputStreamGobbler extends InputStreamGobbler {
    }

    /**
     * Polls a file every updateInterval milliseconds while read is true and prints the bytes past
     * filePointer line by line. Its run() never calls lineRead, so listeners added to it receive
     * nothing.
     */
    public static class FileInputStreamGobbler extends InputStreamGobbler {

        private Logger out;
        private boolean read = true;
        private boolean error;
        private BufferedReader reader;
        private File file;
        /**
         * Byte offset already shown; setFile resets it to 0 so a new file is read from its start.
         */
        private long filePointer;
        private long updateInterval = 500;

        public FileInputStreamGobbler(Logger out, boolean error) {
            this.out = out;
            this.error = error;
        }

        public synchronized boolean isRead() {
            return read;
        }

        public synchronized void setRead(boolean read) {
            this.read = read;
        }

        public synchronized File getFile() {
            return file;
        }

        public synchronized void setFile(File file) {
            this.file = file;
            this.filePointer = 0;
        }

        public synchronized long getUpdateInterval() {
            return updateInterval;
        }

        public synchronized void setUpdateInterval(long updateInterval) {
            this.updateInterval = updateInterval;
        }

        @Override
        public void run() {
            // Only setRead(false) ends the loop, seen once per poll; an interrupt during the sleep
            // is printed and polling goes on.
            while (isRead()) {
                try {
                    if (file != null && file.exists() && file.canRead()) {
                        long len = file.length();
                        // A file shorter than the pointer counts as truncated and is reread from 0
                        // on the next poll; e.g. pointer 800 with length 120 resets, while with
                        // length 950 bytes 800 to 950 are read.
                        if (len < filePointer) {
                            System.err.println("Log file was reset. Restarting logging from start of file.");
                            filePointer = 0;
                        } else if (len > filePointer) {
                            RandomAccessFile raf = new RandomAccessFile(file, "r");
                            raf.seek(filePointer);
                            String line = null;
                            // RandomAccessFile.readLine maps each byte to one char, so multibyte
                            // text is not decoded as such.
                            while ((line = raf.readLine()) != null && !Thread.currentThread().isInterrupted()) {
                                if (out == null) {
                                    if (error) {
                                        System.err.println(line);
                                    } else {
                                        System.out.println(line);
                                    }
                                } else {
                                    if (error) {
                                        out.fine(line);
                                    } else {
                                        out.info(line);
                                    }
                                }
                            }
                            filePointer = raf.getFilePointer();
                            raf.close();
                        }
                    }
                } catch (Exception err) {
                    // A failing poll is printed and polling continues.
                    err.printStackTrace();
                }
                try {
                    Thread.sleep(updateInterval);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

}
