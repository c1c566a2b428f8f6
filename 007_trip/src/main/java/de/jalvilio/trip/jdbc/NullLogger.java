/*
 * A TfxLogger used for level 0. Every logging method shown has an empty body, checkPriority
 * reports false, and setting a file target throws.
 */
package de.jalvilio.trip.jdbc;

import com.talsatro.trip.util.TfxLogger;

import java.io.File;
import java.io.IOException;

/**
 * Logger which does nothing.
 */
class NullLogger extends TfxLogger {
    protected NullLogger(String loggerName) {
        super(loggerName);
    }
    public synchronized void log(int priority, String msg) {
    }
    public synchronized void log(int priority, String msg, Throwable thr) {
    }
    public synchronized void debug(String msg) {
    }
    public synchronized void debug(String msg, Throwable thr) {
    }
    public synchronized void info(String msg) {
    }
    public synchronized void info(String msg, Throwable thr) {
    }
    public synchronized void warn(String msg) {
    }
    public synchronized void warn(String msg, Throwable thr) {
    }
    public synchronized void error(String msg) {
    }
    public synchronized void error(String msg, Throwable thr) {
    }
    public synchronized void fatalError(String msg) {
    }
    public synchronized void fatalError(String msg, Throwable thr) {
    }
    /**
     * Callers that check the priority before building a message get false, whatever priority was
     * set.
     */
    public synchronized boolean checkPriority(int prio) {
        return false;
    }
    /**
     * Because this throws, JdbcLogger.createLogger falls back to System.out when JTK_LOGFILE is
     * set but logging is off.
     */
    public synchronized void setTarget(File file, boolean append) throws IOException {
        throw new IOException("Cannot set file target on null logger.");
    }
}
