package com.talsatro.trip.jxp.examples.util;

import com.talsatro.trip.jxp.TdbException;
import com.talsatro.trip.jxp.session.TdbGridSession;
import com.talsatro.trip.jxp.session.TdbLocalSession;
import com.talsatro.trip.jxp.session.TdbSession;
import com.talsatro.trip.jxp.session.TdbTripNetSession;
import com.talsatro.trip.jxp.session.TdbWebSession;

/**
 * Session creation utility that prompts the user for connection, authentication,
 * and encryption options.
 *
 * Example:
 *
 *   // Create a new session based on user-supplied options
 *   TdbSession session = SessionFactory.newInstance("*** My Program ***", false);
 *
 * Alternately, you can allow the user to make use of grid-login functionality:
 *
 *   TdbSession session = SessionFactory.newInstance("*** My Program ***", true);
 */
public class SessionFactory
{
    /**
     * This class is not meant to be instantiated; use the static factory method
     */
    private SessionFactory()
    {
    }

    /**
     * Creates a new TDB session based on user-provided login information.
     *
     * @param prompt The prompt to display (e.g. the name of the program)
     * @param allowGrid If true, the user can select the "grid" login option.
     * If false, this option is disabled.
     *
     * @return A new session, as selected by the user, which is owned
     *         by the caller.
     *
     * @throws TdbException If a problem occurs creating, connecting, or logging
     * on to the session
     */
    public static TdbSession newInstance(String prompt, boolean allowGrid)
        throws TdbException
    {
        TdbSession session = null;
        Console stdin = new Console();
        String host = null;
        String username = null;
        String password = null;
        boolean encrypted = false;
        char sessionType;
        int port;

        // Prompt for the type of session
        System.out.println(prompt + "\n");
        
        while (true)
        {
            if (allowGrid)
            {
                String type = stdin.readln("Session type (net, local, web, grid)", "net");
                // At end of input no session is created and null is returned, so callers must
                // handle a null result.
                if (type == null)
                    return null;
                // Only the first character decides. Blank input gives "net", and any word starting
                // with n, w, g or l is accepted. Case matters, so "Net" re-prompts.
                sessionType = type.charAt(0);
                if ((sessionType == 'n') ||
                    (sessionType == 'w') ||
                    (sessionType == 'g') ||
                    (sessionType == 'l'))
                {
                    break;
                }
            }
            else
            {
                String type = stdin.readln("Session type (net, local, web)", "net");
                if (type == null)
                    return null;
                // 'g' is not accepted here, so typing grid re-prompts when grid is disallowed.
                sessionType = type.charAt(0);
                if ((sessionType == 'n') ||
                    (sessionType == 'w') ||
                    (sessionType == 'l'))
                break;
            }
        }
        
        // Set the default port
        if (sessionType == 'n')
            port = 23457;
        else
            port = 80;        

        // net defaults to port 23457, web and grid to 80. Local sessions skip the host and port
        // prompts, so host is fixed to localhost and port goes unused.
        if (sessionType != 'l')
        {
            // Prompt for the server and port
            host = stdin.readln("Server", "localhost");
            port = stdin.readint("Port#", port, true);
        }
        else
            host = "localhost";

        // Ask if they want encryption if using NET
        if (sessionType == 'n')
            encrypted = stdin.readbool("Encrypt the session?", false, true);

        // Only net sessions take the encryption flag. The loop above exits only on n, w, l or g,
        // so the default case is never reached and session is always set.
        switch (sessionType)
        {
            case 'n':
                session = new TdbTripNetSession(host, port, encrypted);
                break;

            case 'w':
                session = new TdbWebSession(host, port);
                break;

            case 'l':
                session = new TdbLocalSession();
                break;

            // Grid sessions are authenticated below rather than logged in.
            case 'g':
                session = new TdbGridSession(host, port);
                break;

            default:
                break;
        }

        // Get the username
        while (username == null)
            username = stdin.readln("Username", null);

        // Get the password
        while (password == null)
            password = stdin.readpw("Password", true);

        // Perform an authentication for grid sessions, and a login for
        // all others.
        if (sessionType == 'g')
            session.authenticate(username, password);
        else
            session.login(username, password);

        // Done; ready to go
        return session;
    }
}
