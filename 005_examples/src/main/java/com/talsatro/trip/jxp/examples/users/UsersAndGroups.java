/*
 * Runs an interactive console menu that creates, edits and deletes users and groups over one
 * session, which is opened at construction and closed by terminate. main reads menu choices and
 * names through Console and passes them to one method per action. Each action builds a fresh
 * TdbUser or TdbGroup on the shared session, calls one operation on it and prints the messages
 * that object collected. modifyUser runs a nested menu that edits a loaded user in memory and
 * writes it back only when the user picks save.
 */
package com.talsatro.trip.jxp.examples.users;

import com.talsatro.trip.jxp.TdbException;
import com.talsatro.trip.jxp.TdbMessageProvider;
import com.talsatro.trip.jxp.examples.util.Console;
import com.talsatro.trip.jxp.examples.util.SessionFactory;
import com.talsatro.trip.jxp.session.TdbSession;
import com.talsatro.trip.jxp.users.TdbGroup;
import com.talsatro.trip.jxp.users.TdbUser;

import java.util.Iterator;

public class UsersAndGroups
{

   /**
    * Session shared by every action. It is set once by the constructor and logged out by
    * terminate, so terminate must be the last call.
    */
   private TdbSession m_session;

   /**
    * Prints each entry of the provider's message list on its own line; the cast expects every
    * entry to be a String. TdbUser and TdbGroup objects are passed here, so both are
    * TdbMessageProvider types.
    */
   private void showMsgs(TdbMessageProvider tmp)
   {
      Iterator iter = tmp.messageList().iterator();
      while (iter.hasNext())
         System.out.println((String)iter.next());
   }

   public UsersAndGroups() throws TdbException
   {
      // Prompts on the console for session type, server, port and credentials; false keeps the
      // grid option out of the choices.
      m_session = SessionFactory.newInstance("**** User / Group Management Example ****",
                                             false);
   }
   
   public void terminate() throws TdbException
   {
      m_session.logout();
   }

   public void createUser(String name, String passwd) throws TdbException
   {
      TdbUser u = new TdbUser(m_session);
      u.create(name, passwd);
      showMsgs(u);
   }

   public void createGroup(String group) throws TdbException
   {
      TdbGroup g = new TdbGroup(m_session);
      g.create(group);
      showMsgs(g);
   }

   public void modifyUser(String name) throws TdbException
   {
      TdbUser u = new TdbUser(m_session);
      boolean cancel = false;
      boolean write = false;
      Console con = new Console();
      int choice;
      // Loads the named user before the menu so its current real name, login procedure and date
      // format can be shown and changed.
      u.get(name);
      while ((!cancel) && (!write)) {
         System.out.println("\n0) Quit without saving.");
         System.out.println("1) Save and exit.");
         System.out.println("2) Modify real name.");
         System.out.println("3) Modify login procedure.");
         System.out.println("4) Modify date format.");
         // Default 1 means an empty line saves and exits. A number that is not listed matches no
         // case, and the menu repeats.
         choice = con.readint("\nOption",1, true);
         switch(choice) {
          case 0:
            cancel = true;
            break;
          case 1:
            write = true;
            break;
          case 2:
            String n = u.getRealName();
            if (n.length() > 0)
               System.out.println("Current value: "+n);
            // With an empty default, pressing Enter sets the field to an empty string.
            String s = con.readln("New value","");
            u.putRealName(s);
            break;
          case 3:
            n = u.getLoginProcedure();
            if (n.length() > 0)
               System.out.println("Current value: "+n);
            s = con.readln("New value","");
            u.putLoginProcedure(s);
            break;
          case 4:
            System.out.println("Current dateform: "+m_session.getDateform(u.getDateform()));
            int count = 1;
            // Lists the session's date formats numbered from 1. When the loop ends, count is one
            // past the last number; for example, three formats leave count at 4.
            for (Iterator iter = m_session.dateforms().iterator(); iter.hasNext(); count++) {
               String format = (String)iter.next();
               System.out.println(""+count+") "+format);
            }
            // Reusing choice here does no harm, because the outer loop tests only cancel and
            // write.
            choice = con.readint("New value",1,true);
            if ((choice < 0) || (choice >= count)) {
               System.out.println("Invalid choice.");
            } else {
               // Menu numbers start at 1 and stored indexes at 0, so picking 2 stores index 1.
               u.putDateform(choice -1);
            }
            break;
         }
      }
      // Changes are written only on option 1; quitting with 0 drops every edit made on the local
      // object.
      if (!cancel) {
         u.put();
         showMsgs(u);
      }
   }

   public void addUserToGroup(String group, String user) throws TdbException
   {
      TdbGroup g = new TdbGroup(m_session);
      g.add(user, group);
      showMsgs(g);
   }

   public void removeUserFromGroup(String group, String user) throws TdbException
   {
      TdbGroup g = new TdbGroup(m_session);
      g.remove(user, group);
      showMsgs(g);
   }

   public void removeUser(String name) throws TdbException
   {
      TdbUser u = new TdbUser(m_session);
      u.delete(name);
      showMsgs(u);
   }

   public void removeGroup(String group) throws TdbException
   {
      TdbGroup g = new TdbGroup(m_session);
      g.delete(group);
      showMsgs(g);
   }

   public static void main(String[] argv)
   {
      try {
         UsersAndGroups users = new UsersAndGroups();
         Console con = new Console();
         boolean done = false;
         int choice;
         // name and group persist across iterations and become the default for the next prompt, so
         // repeated actions on the same user or group need only Enter. Creating a new user is the
         // one action that starts from an empty default.
         String name = "";
         String group = "";
         String passwd = "";
         while (!done) {
            try {
               System.out.println("\n0) Quit (default)");
               System.out.println("1) Create new user.");
               System.out.println("2) Modify existing user.");
               System.out.println("3) Remove existing user.");
               System.out.println("4) Create new group.");
               System.out.println("5) Add user to group.");
               System.out.println("6) Remove user from group.");
               System.out.println("7) Remove group.");
               // Default 0 makes a bare Enter quit.
               choice = con.readint("\nChoose function", 0, true);
               switch (choice) {
               case 0:
                  done = true;
                  break;
               case 1:
                  name = con.readln("New user's name", "");
                  // An empty name skips the action without asking for anything more.
                  if (name.length() > 0) {
                     passwd = con.readln("New user's password", "");
                     users.createUser(name, passwd);
                  }
                  break;
               case 2:
                  name = con.readln("User's name", name);
                  if (name.length() > 0) {
                     users.modifyUser(name);
                  }
                  break;
               case 3:
                  name = con.readln("User's name", name);
                  if (name.length() > 0) {
                     users.removeUser(name);
                  }
                  break;
               case 4:
                  group = con.readln("Group name", group);
                  if (group.length() > 0) {
                     users.createGroup(group);
                  }
                  break;
               case 5:
                  group = con.readln("Group name", group);
                  if (group.length() > 0) {
                     name = con.readln("User's name", name);
                     if (name.length() > 0) {
                        users.addUserToGroup(group, name);
                     }
                  }
                  break;
               case 6:
                  group = con.readln("Group name", group);
                  if (group.length() > 0) {
                     name = con.readln("User's name", name);
                     if (name.length() > 0) {
                        users.removeUserFromGroup(group, name);
                     }
                  }
                  break;
               case 7:
                  group = con.readln("Group name", group);
                  if (group.length() > 0) {
                     users.removeGroup(group);
                  }
                  break;
               }
            } catch (Exception e) {
               // Any failure in one action is printed and the menu continues. Only errors from the
               // constructor or terminate reach the outer handler.
               System.out.println(e.getMessage());
            }
         }
         users.terminate();
      } catch (TdbException t) {
         // TdbException carries a debug message, which is printed here instead of getMessage.
         System.out.println(t.getDebugMessage());
      }
   }
}
