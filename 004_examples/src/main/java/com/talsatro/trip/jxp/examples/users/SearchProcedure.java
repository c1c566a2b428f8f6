/*
 * Runs a console program that opens one session through SessionFactory and then repeats a numbered
 * menu. The menu lets the user run CCL searches, view the search-set history, save a search set as
 * a stored procedure, and list, show, run or delete procedures. Every search, including running a
 * procedure, goes through one TdbSearch that is created on the first search and then kept, so the
 * history printed after each search covers all searches run so far. Each procedure operation
 * builds a fresh TdbProcedure on the shared session. An error in one menu choice is printed and
 * the menu carries on, and the session is logged out only after choice 9 ends the loop.
 */
package com.talsatro.trip.jxp.examples.users;

import com.talsatro.trip.jxp.TdbControlObject;
import com.talsatro.trip.jxp.TdbException;
import com.talsatro.trip.jxp.TdbMessageProvider;
import com.talsatro.trip.jxp.control.TdbProcedureList;
import com.talsatro.trip.jxp.data.TdbSearch;
import com.talsatro.trip.jxp.data.TdbSearchSet;
import com.talsatro.trip.jxp.examples.util.Console;
import com.talsatro.trip.jxp.examples.util.SessionFactory;
import com.talsatro.trip.jxp.session.TdbSession;
import com.talsatro.trip.jxp.users.TdbProcedure;

/**
 * Search procedure demonstration program.
 * 
 * 
 */
public class SearchProcedure {

    /******************************************************
     * Class properties
     ******************************************************/

    private TdbSession m_session;
    /**
     * Stays null until the first executeSearch and is then reused for the rest of the run, so its
     * search sets build up one history; showHistory relies on the null to detect that no search
     * has run.
     */
    private TdbSearch m_search;

    /******************************************************
     * Class methods
     ******************************************************/

    private void showMsgs(TdbMessageProvider prv) {
        for (String msg : prv.messageList()) {
            System.out.println(msg);
        }
        // Clearing after printing stops the same messages from showing again on the next call with
        // this provider, which matters for m_search because it lives across many searches.
        prv.resetMessages();
    }

    /**
     * Constructor
     * 
     * @throws TdbException
     */
    public SearchProcedure() throws TdbException {
        // The session is opened once here and shared by every operation until terminate logs it
        // out.
        m_session = SessionFactory.newInstance(
                "**** Search Procedure Example ****", false);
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
     * Prints nothing when size is zero or negative, because the loop body never runs.
     */
    private static void printPadding(int size) {
        for (int i = 0; i < size; i++) {
            System.out.print(" ");
        }
    }

    /**
     * Pads on the right to a fixed column width; for example "S=12" with size 10 prints 6 trailing
     * spaces, while a string longer than size prints whole with no padding and pushes the next
     * column along.
     */
    private static void printRightPadded(String str, int size) {
        System.out.print(str);
        printPadding(size - str.length());
    }

    /**
     * Pads on the left so the text ends at column size; for example "42" with size 5 prints three
     * spaces and then "42".
     */
    private static void printLeftPadded(String str, int size) {
        printPadding(size - str.length());
        System.out.print(str);
    }

    /**
     * Save a search as a search procedure
     * 
     * @param searchSetNumber Search set to be saved
     * @param name Name of new procedure
     * @param owner Owner of procedure (user or group)
     * @param comment A comment describing the procedure
     * @throws TdbException
     */
    public void createProcedure(int searchSetNumber, String name,
        String owner, String comment) throws TdbException {

        TdbProcedure proc = new TdbProcedure(m_session);
        try {
            // saveSearch takes owner before name, the reverse of this method's parameters; a
            // failed save is caught and printed here, so the caller never sees that exception.
            proc.saveSearch(searchSetNumber, owner, name, comment);
            System.out.println("Procedure saved");
        } catch (TdbException x) {
            System.out.println("ERROR: " + x.getMessage());
        }
    }

    /**
     * Execute a search, showing the messages and search history
     * 
     * @throws TdbException
     */
    public void executeSearch(String command) throws TdbException {

        if (null == m_search) {
            // The search object is bound to m_session on first use, and later calls reuse it so
            // their sets add to the same history.
            m_search = new TdbSearch(m_session);
        }
        try {
            // Messages and the full history are printed only after a successful execute; a
            // TdbException is printed and not rethrown, so the menu loop keeps running.
            m_search.execute(command);
            showMsgs(m_search);
            showHistory();
        } catch (TdbException x) {
            System.out.println("ERROR: " + x.getMessage());
        }
    }

    /**
     * Show search set history
     */
    private void showHistory() {
        // No search executed yet, so there is no history
        if (m_search == null) {
            return;
        }
        // Iterating the search yields its search sets; each row shows the set number in 10
        // columns, the record count in angle brackets in 14 columns, then the parsed command, e.g.
        // set 3 with 120 records gives "S=3" plus 7 spaces and "<120>" plus 9 spaces.
        for (TdbSearchSet ss : m_search) {
            // Extract and print S# and record count
            String str = "S=" + Integer.toString(ss.getSearchId());
            printRightPadded(str, 10);
            str = "<" + Integer.toString(ss.getRecordCount()) + ">";
            printRightPadded(str, 14);
            System.out.println(ss.getParsedCommand());
        }
    }

    /**
     * Show the text of a procedure
     * 
     * @param owner Owner of the procedure
     * @param name Name of the procedure
     * @throws TdbException
     */
    public void showProcedureText(String owner, String name)
        throws TdbException {
        TdbProcedure proc = new TdbProcedure(m_session);
        // get loads the named procedure into proc, after which iterating proc yields its text line
        // by line; an exception here reaches the menu loop's catch.
        proc.get(owner, name);
        for (String line : proc) {
            System.out.println(line);
        }
    }

    /**
     * Delete a procedure
     * 
     * @param owner Owner of the procedure
     * @param name Name of the procedure
     * @throws TdbException
     */
    public void deleteProcedure(String owner, String name) throws TdbException {
        TdbProcedure proc = new TdbProcedure(m_session);
        // Any exception from the delete passes up to the menu loop, which prints it; otherwise the
        // library's messages are shown and cleared.
        proc.delete(owner, name);
        showMsgs(proc);
    }

    /**
     * List all available procedures for an owner
     * 
     * @param owner Owner name
     * @throws TdbException
     */
    public void listProcedures(String owner) throws TdbException {

        TdbProcedureList proclist = new TdbProcedureList(m_session, owner);

        // Iterate through the list...
        for (TdbControlObject o : proclist) {
            // Show procedure ID and description
            String id = o.getOwnerName() + "." + o.getName();
            // Each entry prints as owner.name padded to 34 columns, followed by its comment.
            printRightPadded(id, 34);
            System.out.println(o.getComment());
        }
    }

    /******************************************************
     * Console Menu
     ******************************************************/
    private static void printMenu() {
        System.out.println();
        System.out.println("1) Execute CCL command");
        System.out.println("2) Show search history");
        System.out.println("3) Create procedure for search set");
        System.out.println("4) List proceures");
        System.out.println("5) Show procedure text");
        System.out.println("6) Execute search procedure");
        System.out.println("7) Delete procedure");
        System.out.println("9) Exit");
    }

    /******************************************************
     * Main program
     ******************************************************/
    public static void main(String[] args) {
        try {
            SearchProcedure prg = new SearchProcedure();
            Console stdin = new Console();
            boolean quit = false;

            // Execute
            printMenu();
            while (!quit) {
                try {
                    // The default of 0 matches no case, so pressing Enter, like any unlisted
                    // number, reprints the menu.
                    switch (stdin.readint("\nChoose function", 0, true)) {
                        case 1:// Search with CCL command
                        {
                            String ccl = stdin.readln(
                                    "CCL search command (BASE, FIND or FUZZ): ",
                                    "");
                            // An empty reply skips the search entirely.
                            if (ccl.length() > 0) {
                                prg.executeSearch(ccl);
                            }
                        }
                            break;
                        case 2:// Show history
                            prg.showHistory();
                            break;
                        case 3:// Create procedure
                        {
                            String name = stdin.readln("Procedure Name", "");
                            // This break leaves only the switch, not the loop, so the menu prompt
                            // returns.
                            if (name.length() == 0) {
                                System.out
                                        .println("No name specified. Aborting...");
                                break;
                            }
                            // The owner defaults to the session's own username.
                            String owner = stdin.readln("Owner",
                                    prg.m_session.getUsername());
                            // The search set number defaults to 0 when nothing is entered.
                            int searchSet = stdin.readint("Search Set #", 0,
                                    true);
                            String cmt = stdin.readln("Comment", "");
                            prg.createProcedure(searchSet, name, owner, cmt);
                        }
                            break;
                        case 4:// List procedures
                        {
                            String owner = stdin.readln("User/Group", "");
                            prg.listProcedures(owner);
                            break;
                        }
                        case 5:// Show procedure text
                        {
                            String name = stdin.readln("Procedure Name", "");
                            if (name.length() == 0) {
                                System.out
                                        .println("No name specified. Aborting...");
                                break;
                            }
                            String owner = stdin.readln("Owner",
                                    prg.m_session.getUsername());
                            prg.showProcedureText(owner, name);
                            break;
                        }
                        case 6:// Execute procedure
                        {
                            String name = stdin.readln("Procedure Name", "");
                            if (name.length() == 0) {
                                System.out
                                        .println("No name specified. Aborting...");
                                break;
                            }
                            // Running a procedure is sent as the search command "FIND SAVE
                            // <name>", so it goes through executeSearch and its result joins the
                            // search history; no owner is asked for here.
                            prg.executeSearch("FIND SAVE " + name);
                            break;
                        }
                        case 7:// Delete procedure
                        {
                            String name = stdin.readln("Procedure Name", "");
                            if (name.length() == 0) {
                                System.out
                                        .println("No name specified. Aborting...");
                                break;
                            }
                            String owner = stdin.readln("Owner",
                                    prg.m_session.getUsername());
                            prg.deleteProcedure(owner, name);
                            break;
                        }
                        case 9:// Quit
                            quit = true;
                            break;
                        default:
                            printMenu();
                    }
                } catch (Exception e) {
                    // Catching here keeps one failed choice from ending the program; only the
                    // message is printed.
                    System.out.println(e.getMessage());
                }
            }

            // Log out of connection
            prg.terminate();
        } catch (TdbException e) {
            // Reached when creating the session or logging out throws, and prints the fuller debug
            // message instead of the plain one.
            System.out.println(e.getDebugMessage());
        }
    }
}
