/*
 * Runs a console program for managing users and groups: it opens one session through
 * SessionFactory and repeats a menu that creates, edits and removes users, creates and removes
 * groups, and adds or removes group members. Each operation builds a fresh TdbUser or TdbGroup on
 * the shared session, makes one call on it and prints that object's messages. The last user and
 * group names entered are kept in main and offered as defaults for later prompts. An exception
 * from one choice is printed and the menu repeats; choosing 0, the default, ends the loop and logs
 * out.
 */
package com.talsatro.trip.jxp.examples.users;

import com.talsatro.trip.jxp.TdbException;
import com.talsatro.trip.jxp.TdbMessageProvider;
import com.talsatro.trip.jxp.examples.util.Console;
import com.talsatro.trip.jxp.examples.util.SessionFactory;
import com.talsatro.trip.jxp.session.TdbSession;
import com.talsatro.trip.jxp.users.TdbGroup;
import com.talsatro.trip.jxp.users.TdbUser;

/**
 * System manager demonstration
 * 
 * 
 */
public class UsersAndGroups {

    /******************************************************
     * Class properties
     ******************************************************/

    private TdbSession m_session;

    /******************************************************
     * Class methods
     ******************************************************/

    private void showMsgs(TdbMessageProvider prv) {
        // Messages are printed but not reset; each provider passed in is created fresh inside one
        // method, so nothing carries over between operations.
        for (String msg : prv.messageList()) {
            System.out.println(msg);
        }
    }

    /**
     * Constructor
     * 
     * @throws TdbException
     */
    public UsersAndGroups() throws TdbException {
        // The session opened here is shared by every operation until terminate logs it out.
        m_session = SessionFactory.newInstance(
                "**** User / Group Management Example ****", false);
    }

    /**
     * Closes the connection
     * 
     * @throws TdbException
     */
    public void terminate() throws TdbException {
        m_session.logout();
    }

    /**
     * Create a new TRIP user
     * 
     * @param name User name
     * @param password User password
     * @throws TdbException
     */
    public void createUser(String name, String password) throws TdbException {

        // Any exception from create propagates to main's loop, so messages print only on success.
        TdbUser user = new TdbUser(m_session);

        // Create the user
        user.create(name, password);
        showMsgs(user);
    }

    /**
     * Create a new TRIP user group
     * 
     * @param name Group name
     * @throws TdbException
     */
    public void createGroup(String name) throws TdbException {

        TdbGroup group = new TdbGroup(m_session);

        // Create the group
        group.create(name);
        showMsgs(group);
    }

    /**
     * Modify an existing TRIP user
     * 
     * @param userName User name
     * @throws TdbException
     */
    public void modifyUser(String userName) throws TdbException {

        // The user record is loaded once, edited in memory by the menu below, and written back
        // with put only if option 1 ends the loop; option 0 throws the edits away.
        TdbUser user = new TdbUser(m_session);
        boolean quit = false;
        boolean save = false;
        Console stdin = new Console();

        // Load the user
        user.get(userName);

        // Show menu
        int val;
        String str;
        while (!quit && !save) {
            System.out.println("\n0) Quit without saving.");
            System.out.println("1) Save and exit.");
            System.out.println("2) Modify real name.");
            System.out.println("3) Modify login procedure.");
            System.out.println("4) Modify date format.");

            // The default option is 1, save and exit; a number with no case simply redisplays the
            // menu.
            val = stdin.readint("\nOption", 1, true);
            switch (val) {
                case 0:
                    quit = true;
                    break;
                case 1:
                    save = true;
                    break;
                case 2:
                    str = user.getRealName();
                    // The current value is shown only when non-empty; the new-value prompt
                    // defaults to an empty string.
                    if (str.length() > 0) {
                        System.out.println("Current value: " + str);
                    }
                    user.setRealName(stdin.readln("New value", ""));
                    break;
                case 3:
                    str = user.getLoginProcedure();
                    if (str.length() > 0) {
                        System.out.println("Current value: " + str);
                    }
                    user.setLoginProcedure(stdin.readln("New value", ""));
                    break;
                case 4:
                    System.out.println("Current dateform: " +
                            m_session.getDateform(user.getDateform()));
                    // The user's dateform is a zero-based index, while the list is numbered from 1
                    // and ix ends one past the last number; with three dateforms, ix ends at 4,
                    // choice 2 stores index 1, and 0 or 4 is rejected.
                    int ix = 1;
                    for (String df : m_session.dateforms()) {
                        System.out.println("" + ix++ + ") " + df);
                    }
                    val = stdin.readint("New value", 1, true);
                    if (val >= 1 && val < ix) {
                        user.setDateform(val - 1);
                    } else {
                        System.out.println("Invalid choice.");
                    }
                    break;
            }

        }

        // If ok to proceed then save data and leave
        if (!quit) {
            // Skipped on quit, so edits made before choosing 0 are never stored.
            user.put();
            showMsgs(user);
        }
    }

    /**
     * Adds a user to a user group
     * 
     * @param groupName Group name
     * @param userName User name
     * @throws TdbException
     */
    public void addUserToGroup(String groupName, String userName)
        throws TdbException {
        TdbGroup group = new TdbGroup(m_session);
        // add takes the user name first and the group name second, the reverse of this method's
        // parameters; the same holds for remove below.
        group.add(userName, groupName);
        showMsgs(group);
    }

    /**
     * Removes a user from a user group.
     * 
     * @param groupName Group name
     * @param userName User name
     * @throws TdbException
     */
    public void removeUserFromGroup(String groupName, String userName)
        throws TdbException {
        TdbGroup group = new TdbGroup(m_session);
        group.remove(userName, groupName);
        showMsgs(group);
    }

    /**
     * Removes a user.
     * 
     * @param name User name
     * @throws TdbException
     */
    public void removeUser(String name) throws TdbException {
        TdbUser user = new TdbUser(m_session);
        user.delete(name);
        showMsgs(user);
    }

    /**
     * Removes a user group.
     * 
     * @param name Group name
     * @throws TdbException
     */
    public void removeGroup(String name) throws TdbException {
        TdbGroup group = new TdbGroup(m_session);
        group.delete(name);
        showMsgs(group);
    }

    /******************************************************
     * Main program
     ******************************************************/
    public static void main(String[] args) {

        try {
            UsersAndGroups ug = new UsersAndGroups();
            Console stdin = new Console();
            boolean quit = false;
            // These names persist across loop passes, so each later prompt offers the last value
            // entered as its default; the password is never offered again.
            String user = "";
            String password = "";
            String group = "";

            // Execute session
            while (!quit) {
                try {
                    System.out.println("\n0) Quit (default)");
                    System.out.println("1) Create new user.");
                    System.out.println("2) Modify existing user.");
                    System.out.println("3) Remove existing user.");
                    System.out.println("4) Create new group.");
                    System.out.println("5) Add user to group.");
                    System.out.println("6) Remove user from group.");
                    System.out.println("7) Remove group.");

                    // The default of 0 means pressing Enter quits; unlisted numbers match no case
                    // and the menu is just shown again.
                    switch (stdin.readint("\nChoose function", 0, true)) {
                        case 0:
                            quit = true;
                            break;
                        case 1:// Create user
                            user = stdin.readln("New user's name", "");
                            // An empty name skips creation and the password prompt; both breaks
                            // leave only the switch.
                            if (user.length() > 0) {
                                password = stdin.readln("New user's password",
                                        "");
                                ug.createUser(user, password);
                                break;
                            }
                            break;
                        case 2:// Modify an existing user
                            user = stdin.readln("User's name", user);
                            if (user.length() > 0) {
                                ug.modifyUser(user);
                            }
                            break;
                        case 3:// Drop a user
                            user = stdin.readln("User's name", user);
                            if (user.length() > 0) {
                                ug.removeUser(user);
                            }
                            break;
                        case 4:// Create a group
                            group = stdin.readln("Group name", group);
                            if (group.length() > 0) {
                                ug.createGroup(group);
                            }
                            break;
                        case 5:// Add a user to a group
                            group = stdin.readln("Group name", group);
                            if (group.length() > 0) {
                                // The user's name is asked for only after a non-empty group name.
                                user = stdin.readln("User's name", user);
                                if (user.length() > 0) {
                                    ug.addUserToGroup(group, user);
                                }
                            }
                            break;
                        case 6:// Remove user from group
                            group = stdin.readln("Group name", group);
                            if (group.length() > 0) {
                                user = stdin.readln("User's name", user);
                                if (user.length() > 0) {
                                    ug.removeUserFromGroup(group, user);
                                }
                            }
                            break;
                        case 7:// Drop a group
                            group = stdin.readln("Group name", group);
                            if (group.length() > 0) {
                                ug.removeGroup(group);
                            }
                            break;
                    }
                } catch (Exception e) {
                    // Catching here keeps a failed operation from ending the program; only its
                    // message is printed.
                    System.out.println(e.getMessage());
                }
            }

            // Log out of connection
            ug.terminate();

        } catch (TdbException e) {
            // Reached when opening the session or logging out throws, and prints the fuller debug
            // message.
            System.out.println(e.getDebugMessage());
        }
    }

}
