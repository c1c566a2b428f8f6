// Stand-in for com.talsatro.trip.util.TfxLogger of the TRIP Java toolkit (TRIPjtk), with only the
// members the JDBC driver (007_trip) uses: a named logger with a priority filter and one target.
package com.talsatro.trip.util;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.Writer;
import java.time.LocalDateTime;

public class TfxLogger
{
    /** Priorities: 1 fatal, 2 error, 3 warn, 4 info, 5 debug; 0 logs nothing. */
    public static final int FATAL = 1, ERROR = 2, WARN = 3, INFO = 4, DEBUG = 5;
    private static final String[] NAMES = { "", "FATAL", "ERROR", "WARN", "INFO", "DEBUG" };

    private final String name;
    private int priority = INFO;
    private PrintWriter out = new PrintWriter(System.err, true);

    public TfxLogger(String name)
    {
        this.name = name;
    }

    public void setPriority(int priority)
    {
        this.priority = priority;
    }

    public void setTarget(File file, boolean append) throws IOException
    {
        out = new PrintWriter(new FileWriter(file, append), true);
    }

    public void setTarget(PrintStream stream)
    {
        out = new PrintWriter(stream, true);
    }

    public void setTarget(Writer writer)
    {
        out = new PrintWriter(writer, true);
    }

    public synchronized boolean checkPriority(int prio)
    {
        return prio > 0 && prio <= priority;
    }

    public synchronized void log(int prio, String msg)
    {
        log(prio, msg, null);
    }

    public synchronized void log(int prio, String msg, Throwable thr)
    {
        if (!checkPriority(prio))
            return;
        out.println(LocalDateTime.now() + " [" + name + "] " + NAMES[Math.min(prio, DEBUG)] + ": " + msg);
        if (thr != null)
            thr.printStackTrace(out);
        out.flush();
    }

    public void debug(String msg) { log(DEBUG, msg); }
    public void debug(String msg, Throwable thr) { log(DEBUG, msg, thr); }
    public void info(String msg) { log(INFO, msg); }
    public void info(String msg, Throwable thr) { log(INFO, msg, thr); }
    public void warn(String msg) { log(WARN, msg); }
    public void warn(String msg, Throwable thr) { log(WARN, msg, thr); }
    public void error(String msg) { log(ERROR, msg); }
    public void error(String msg, Throwable thr) { log(ERROR, msg, thr); }
    public void fatalError(String msg) { log(FATAL, msg); }
    public void fatalError(String msg, Throwable thr) { log(FATAL, msg, thr); }
}
