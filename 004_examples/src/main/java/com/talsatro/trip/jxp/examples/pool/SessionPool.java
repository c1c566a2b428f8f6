package com.talsatro.trip.jxp.examples.pool;

import com.talsatro.trip.jxp.TdbException;
import com.talsatro.trip.jxp.TdbLanguage;
import com.talsatro.trip.jxp.ccl.TdbCclCommand;
import com.talsatro.trip.jxp.examples.util.Console;
import com.talsatro.trip.jxp.logging.TdbConsoleLogger;
import com.talsatro.trip.jxp.pool.TdbConnectionPool;
import com.talsatro.trip.jxp.pool.TdbPoolInitializer;
import com.talsatro.trip.jxp.pool.TdbPooledSession;
import com.talsatro.trip.jxp.pool.TdbTripNetConnectionPool;
import com.talsatro.trip.jxp.pool.TdbWebConnectionPool;
import com.talsatro.trip.jxp.session.TdbSession;

import java.util.List;

/**
 * Demonstrates creation and use of a pooled session.
 *
 */
public class SessionPool implements TdbPoolInitializer {

    /**
     * Create session pool
     * 
     * @param prompt - The prompt to display
     * @param stepping - Number of connections created at once
     * @return A connection pool
     * @throws TdbException
     */
    private TdbConnectionPool createPool(String prompt, int stepping)
        throws TdbException {

        // Returns null, without building a pool, when input ends at the type prompt.
        TdbConnectionPool pool = null;
        Console stdin = new Console();
        System.out.println(prompt + "\n");

        char ct;
        do {
            String type = stdin.readln("Session type (net, web)", "net");
            if (type == null) {
                return null;
            }
            // Only the first character counts, and the test is case-sensitive: "web2" is taken as
            // 'w', but "Net" is asked again.
            ct = type.charAt(0);
        } while (ct != 'n' && ct != 'w');

        int dfltport;
        // The default port depends on the session type: 23457 for net, 80 for web. The user may
        // enter another.
        if (ct == 'n') {
            dfltport = 23457;
        } else {
            dfltport = 80;
        }
        String host = stdin.readln("Server", "localhost");
        int port = stdin.readint("Port#", dfltport, true);
        String username = stdin.readln("Username", null);
        String password = stdin.readln("Password", null);

        // The loop above leaves ct as 'n' or 'w', so one of these cases always runs.
        switch (ct) {
            case 'n':
                pool = new TdbTripNetConnectionPool(host, port, username,
                        password, TdbLanguage.English, stepping);
                break;
            case 'w':
                pool = new TdbWebConnectionPool(host, port, username, password,
                        TdbLanguage.English, stepping);
                break;
        }
        if (pool != null) {
            // Registers this object as the pool's initializer, which is the
            // initializePooledSession method below.
            pool.setPoolInitializer(this);
        }
        return pool;
    }

    /**
     * TDB pool initializer
     */
    @Override
    public void initializePooledSession(TdbPooledSession session)
        throws TdbException {

        // Runs the same CCL command on every pooled session. The printed ID is the Java hash code,
        // useful only to tell sessions apart in the output.
        TdbCclCommand cmd = new TdbCclCommand(session);
        cmd.execDirect("DEFINE FIND MIN=0");
        System.out.println("   Session initialized: ID=" + session.hashCode());
    }

    /**
     * Demonstrate pooled session
     * 
     * @param args
     */
    public static void main(String[] args) {
        TdbSession session = null;
        TdbConnectionPool pool = null;
        SessionPool example = null;
        List<String> products = null;
        Console stdin = new Console();

        try {
            example = new SessionPool();

            // Create the pool (stepping determines number of connections
            // created all at once)
            pool = example.createPool("**** Simple session pool example ****",
                    2);

            // Set up logging if wanted
            if (stdin.readbool("Pool logging", false, true)) {
                pool.setActivityLog(new TdbConsoleLogger(true));
            }

            // Set up the purge thread: idle timeout, purge interval, the
            // minimum number of idle connections and the pool limit.
            System.out.println("Setting up purge thread");
            pool.setIdleTimeout(5);
            pool.setPurgeInterval(10);
            pool.setMinIdle(5);
            pool.setLimit(10);

            // Reserve sessions up to the pool limit
            System.out.println("Reserving up to limit of " + pool.getLimit() +
                    " sessions");
            // Asks for 20 sessions, twice the limit of 10 set above, so the size printed next
            // shows the effect of the limit.
            pool.reserve(20);
            System.out.println("The pool is of size " + pool.getSize());

            // Acquire a connection from the pool.
            session = pool.acquire(-1L);
            System.out.println("Session acquired");

            // Do something with the session.
            products = session.licensedProducts();
            System.out.println("Licensed TRIP products:");
            for (String product : products) {
                System.out.println("   " + product);
            }

            // Log out of the session
            session.logout();
            // Drops the reference so nothing later uses the logged-out session.
            session = null;

            System.out
                    .println("Waiting 15 seconds to give purge routine a chance to run.");
            // Sleeps 15000 ms, which is 15 seconds. Idle connections may be purged during this
            // time, so the second size can be smaller than the first.
            Thread.sleep(15000);

            // Show the pool size after the purge routine had a chance to run
            System.out.println("The pool is now of size " + pool.getSize());

            // Close pool
            pool.close();
        } catch (Exception x) {
            // Also catches InterruptedException from the sleep above. Every failure ends the demo
            // with only a stack trace.
            x.printStackTrace();
        }
    }
}
