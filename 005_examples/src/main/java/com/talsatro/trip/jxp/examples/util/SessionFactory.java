/*
 * Asks on the console for a session type, server, port and credentials, then builds the matching
 * session and logs it in. The type prompt repeats until the reply starts with an allowed letter.
 * Grid is offered only when allow_grid is true, and it uses authenticate instead of login. Returns
 * null if input ends at the type prompt.
 */
package com.talsatro.trip.jxp.examples.util;

import com.talsatro.trip.jxp.TdbException;
import com.talsatro.trip.jxp.session.TdbGridSession;
import com.talsatro.trip.jxp.session.TdbSession;
import com.talsatro.trip.jxp.session.TdbTripNetSession;
import com.talsatro.trip.jxp.session.TdbWebSession;

public class SessionFactory
{
   private SessionFactory()
   {
   }
   
   public static TdbSession newInstance(String message, boolean allow_grid) throws TdbException
   {
      TdbSession session = null;
      char prot;
      String hostname;
      Console con = new Console();
      System.out.println(message + "\n");
      while (true) {
         if (allow_grid) {
            String pr = con.readln("Session type (net, web, grid)","net");
            if (pr == null)
               return null;
            // Only the first letter counts, so "web" and "w" match alike. An empty reply never
            // gets here, because readln substitutes "net".
            prot = pr.charAt(0); 
            if ((prot == 'n') || (prot == 'w') || (prot == 'g'))
               break;
         } else {
            String pr = con.readln("Session type (net, web)","net");
            if (pr == null)
               return null;
            prot = pr.charAt(0); 
            if ((prot == 'n') || (prot == 'w'))
               break;
         }
      }
      int portdef;
      // 23457 is the default port for net; web and grid default to 80.
      if (prot == 'n')
         portdef = 23457;
      else
         portdef = 80;
      hostname = con.readln("Server","localhost");
      int port = con.readint("Port#",portdef,true);
      switch (prot) {
         case 'n' :
            session = new TdbTripNetSession(hostname,port);
            break;
         case 'w' :
            session = new TdbWebSession(hostname, port);
            break;
         case 'g' :
            session = new TdbGridSession(hostname, port);
            break;
      }
      // With no default, an empty reply is passed on as an empty string.
      String username = con.readln("Username",null);
      String userpass = con.readln("Password",null);
      if (prot == 'g')
         session.authenticate(username, userpass);
      else
         session.login(username, userpass);
      return session;
   }

}
