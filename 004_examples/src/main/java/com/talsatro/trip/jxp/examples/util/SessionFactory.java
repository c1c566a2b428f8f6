/*
 * Builds a Trip session from answers typed at the console, then logs it in. It first asks for a
 * session type and asks again until the first character is recognised. For net, web and grid it
 * then asks for a server and port, and for net whether to encrypt. It then asks for a username and
 * password and logs in or, for grid, authenticates before returning the session. Null is returned
 * only if input ends while the type is being asked for.
 */
package com.talsatro.trip.jxp.examples.util;

import com.talsatro.trip.jxp.TdbException;
import com.talsatro.trip.jxp.session.TdbGridSession;
import com.talsatro.trip.jxp.session.TdbLocalSession;
import com.talsatro.trip.jxp.session.TdbSession;
import com.talsatro.trip.jxp.session.TdbTripNetSession;
import com.talsatro.trip.jxp.session.TdbWebSession;

/**
 * Factory class for creating Trip session objects.
 *
 */
public class SessionFactory {
  private SessionFactory() {
  }

  /** Creates a session object based on the user's response to questions.
  */
  public static TdbSession newInstance(String prompt, boolean allowGrid)
    throws TdbException
  {
    TdbSession s   = null;
    Console    sin = new Console();
    String     username = null;
    String     password = null;
    boolean    encrypted = false;

    System.out.println(prompt+"\n");

    char ct;
    String type;
    while(true) {
      if(allowGrid) {
        type = sin.readln("Session type (net, local, web, grid)","net");
        if(type == null) return null;
        // Blank input returns the non-empty default "net", so charAt(0) has a character. Only the
        // first character is checked, and case matters, so "nope" selects net and "Net" is
        // refused.
        ct = type.charAt(0);
        if(ct == 'n' || ct == 'w' || ct == 'g' || ct == 'l') break;
      } else {
        type = sin.readln("Session type (net, local, web)","net");
        if(type == null) return null;
        ct = type.charAt(0);
        if(ct == 'n' || ct == 'w' || ct == 'l') break;
      }
    }

    // Net sessions default to port 23457, while web and grid default to 80.
    int defaultPort = (ct == 'n' ? 23457 : 80);
    String server;
    int    port;
    if(ct == 'l') {
      server = "localhost";  // not used
      port = defaultPort;    // not used.
    } else {
      server = sin.readln("Server","localhost");
      // If input ends here, readint throws TdbException rather than returning.
      port   = sin.readint("Port#",defaultPort,true);
    }
    if(ct == 'n') {
      encrypted = sin.readbool("Encrypt the session?",false,true);
    }
    switch(ct) {
    case 'n':
      s = new TdbTripNetSession(server,port,encrypted);
      break;
    case 'l':
      s = new TdbLocalSession();
      break;
    case 'w':
      s = new TdbWebSession(server,port);
      break;
    case 'g':
      s = new TdbGridSession(server,port);
      break;
    }

    while(username == null) username = sin.readln("Username",null);
    while(password == null) password = sin.readln("Password",null);

    // Grid sessions authenticate; all others log in
    if(ct == 'g') {
      // Grid sessions use authenticate where the other types use login.
      s.authenticate(username,password);
    } else {
      s.login(username,password);
    }

    return s;
  }
}
