package com.talsatro.trip.jxp.examples.session;

import com.talsatro.trip.jxp.TdbException;
import com.talsatro.trip.jxp.examples.util.Console;
import com.talsatro.trip.jxp.session.TdbSession;
import com.talsatro.trip.jxp.session.TdbTripNetSession;

/**
 * Example program which uses TDB login ticket functionality.
 */
public class LoginTicket
{
    /**
     * host and port persist across calls, so the server is asked for only on the first login and
     * later logins reuse it.
     */
    private String  host = null;
    private int     port = 0;
    /**
     * Set when a ticket login succeeds. main reads it after the first login to decide whether to
     * request a new ticket, and it is never reset.
     */
    private boolean ticketUsed = false;
    private String  oldTicket = null;

    LoginTicket()
    {
    }

    private boolean loginWithTicket(TdbSession sess, String ticket)
    {
        try
        {
            // A ticket login is a login with an empty username and the ticket as the password.
            sess.login("", ticket);
            // If we get here, then the login was successful
            return true;
        }
        catch (TdbException x)
        {
            // The ticket is not valid
            return false;
        }
    }

    private TdbSession login(String ticket)
        throws TdbException
    {
        String username = null;
        String password = null;
        boolean usernameRequired = false;
        Console stdin = new Console();

        // Get the host/port
        if ((host == null) || (port < 1))
        {
            System.out.println("**** Login ticket example ****\n");

            host = stdin.readln("Server", "localhost");
            port = stdin.readint("Port#", 23457, true);
        }

        TdbTripNetSession session = null;
        try
        {
            // The third argument is the encryption flag, as in SessionFactory, so this example
            // always connects unencrypted.
            session = new TdbTripNetSession(host, port, false);
        }
        catch (TdbException x)
        {
            // Log out on error
            if (session != null)
            {
                try
                {
                    session.logout();
                }
                catch (Exception logoutx)
                {
                    // Ignore
                }
            }
            throw x;
        }

        // See if there's a ticket we need to try
        if ((ticket != null) && (ticket.length() > 0))
        {
            // We were passed a ticket, try it
            if (loginWithTicket(session, ticket))
            {
                ticketUsed = true;
                // Returning here skips the username and password prompts entirely.
                return session;
            }

            System.out.println();
            System.out.println("FAILED to login using ticket!");
            System.out.println("Reverting to regular login behavior...");
            System.out.println();
            // After a rejected ticket the username prompt has no default, so blank input
            // re-prompts instead of allowing another ticket entry.
            usernameRequired = true;
        }

        // Get the username
        if (usernameRequired)
        {
            // Continue prompting while the username is null
            while (username == null)
                username = stdin.readln("Username", null);
        }
        else
            username = stdin.readln("Username", "");

        // Continue prompting while the password is null
        while (password == null)
            password = stdin.readpw("Password", true);

        // If the user entered an empty username, use the supplied
        // password as a ticket.
        if (username.length() == 0)
        {
            // An empty username means the password field holds a ticket. Saving it in oldTicket
            // lets main reuse it instead of asking the server for a new one.
            if (loginWithTicket(session, password))
            {
                // Save the ticket for use by main()
                ticketUsed = true;
                oldTicket = password;
                return session;
            }

            System.out.println();
            System.out.println("ERROR: Invalid ticket. Please supply username and password.");
            System.out.println();

            // Prompt for normal username/password
            username = null;
            // A null default makes blank input loop until a real username is typed, so a second
            // ticket attempt is not possible here.
            while (username == null)
                username = stdin.readln("Username", null);
            password = null;
            while (password == null)
                password = stdin.readpw("Password", true);
        }

        // Login with username/password
        session.login(username, password);
        return session;
    }


    public static void main(String[] args)
    {
        TdbSession session = null;
        LoginTicket prg = new LoginTicket();

        try
        {
            /*
             * Start off with a normal login
             */
            session = prg.login("");
            System.out.println("Login 1: User \"" +session.getUsername()+ "\" logged in");

            /*
             * Get/set the login ticket.
             */
            String ticket = null;

            if (prg.ticketUsed)
            {
                // The user did a ticket login. No need to request a new ticket in
                // that case, we should just reuse the old one.
                ticket = prg.oldTicket;
            }
            else
            {
                // The user did the normal username/password login, so have TDB
                // give us a ticket to re-use.
                ticket = session.requestLoginTicket();

                System.out.println("TICKET: \"" +ticket+ "\"");
            }

            // Logout
            session.logout();
            // Cleared so the finally block does not log out this session again if the next login
            // throws.
            session = null;

            /*
             * Try to login with the ticket
             */
            session = prg.login(ticket);
            System.out.println("Login 2: User \"" +session.getUsername()+ "\" logged in");

            // Logout
            session.logout();
            session = null;

            /*
             * Now, try again with the same ticket.
             */
            session = prg.login(ticket);
            // Logins 2 and 3 use the same ticket, showing it outlasts a logout and can be used
            // more than once until it is revoked below.
            System.out.println("Login 3: User \"" +session.getUsername()+ "\" logged in");

            /*
             * Revoke the login ticket
             */
            session.revokeLoginTicket(ticket);
            System.out.println("Ticket revoked");
        }
        catch (TdbException x)
        {
            System.out.println(x.getDebugMessage());
        }    
        catch (Exception x)
        {
            x.printStackTrace();
        }
        finally
        {
            // Log out
            if (session != null)
            {
                // Logout failures are ignored so they do not hide the exception already reported
                // above.
                try
                {
                    session.logout();
                }
                catch (Exception x)
                {
                    // Ignore
                }
            }
        }
    }
}
