package com.talsatro.trip.jxp.examples.data;

import com.talsatro.trip.jxp.TdbException;
import com.talsatro.trip.jxp.TdbFieldType;
import com.talsatro.trip.jxp.ccl.TdbKernelWindow;
import com.talsatro.trip.jxp.ccl.TdbTerm;
import com.talsatro.trip.jxp.ccl.TdbTermList;
import com.talsatro.trip.jxp.ccl.TdbTermTree;
import com.talsatro.trip.jxp.ccl.TdbTreeEntry;
import com.talsatro.trip.jxp.data.TdbField;
import com.talsatro.trip.jxp.data.TdbFieldFetchType;
import com.talsatro.trip.jxp.data.TdbFieldTemplate;
import com.talsatro.trip.jxp.data.TdbRecord;
import com.talsatro.trip.jxp.data.TdbSearch;
import com.talsatro.trip.jxp.data.TdbSearchSet;
import com.talsatro.trip.jxp.database.TdbDatabaseDesign;
import com.talsatro.trip.jxp.database.TdbFieldDesign;
import com.talsatro.trip.jxp.examples.util.Console;
import com.talsatro.trip.jxp.examples.util.SessionFactory;
import com.talsatro.trip.jxp.session.TdbSession;

import java.util.Vector;

/**
 * Very simple example on how to use the TdbSearch class. After connecting a command-line-style interface is shown where
 * each command is sent through 'execute'.
 */
public class Search {
    // ------------------------------------------
    // Private Data Members
    // ------------------------------------------

    private TdbSession m_session;
    private TdbSearch m_search;
    private TdbDatabaseDesign m_db;

    /**
     * Indentation source for printThesTerm, which adds two characters per tree level. A depth
     * beyond this string's length would make substring throw.
     */
    private static final String spaces = "                                                      ";

    // ------------------------------------------
    // Construction/desctruction
    // ------------------------------------------

    public Search() throws TdbException {
        // Create console handler
        Console stdin = new Console();

        // Create TDB session
        m_session = SessionFactory.newInstance("**** Example CCL Interpreter Using TdbSearch ****", false);

        // Create the TdbSearch instance
        m_search = new TdbSearch(m_session);

        // Ask user which kind of retrieval template to use
        if (stdin.readint("Custom retrieval template? (1|0)", 0, true) == 0) {
            // With a custom template chosen, GETROWS builds one from the current database design
            // through createRetrievalTemplate.
            m_search.setAutomaticRetrievalTemplate(true);
        } else {
            m_search.setAutomaticRetrievalTemplate(false);
        }

        String strOut;

        System.out.println();
        strOut = "Connected to TRIP " + m_session.getVersion() + " using the " + m_session.getCharacterSet() + " ["
                + m_session.getCharacterSetName() + "] character set.";
        System.out.println(strOut);
        System.out.println();
        System.out.println("Type GETROWS [FROMIDX] [TOIDX] to retrieve data using a template.");
        System.out.println();
    }

    /**
     * Errors while closing the search are ignored and logout is still attempted. Both fields are
     * nulled in finally, so a second call does nothing.
     */
    public void close() {
        try {
            if (m_search != null)
                m_search.close();
        } catch (TdbException e) {
        } finally {
            m_search = null;
        }

        try {
            if (m_session != null)
                m_session.logout();
        } catch (TdbException e) {
            return;
        } finally {
            m_session = null;
        }
    }

    // ------------------------------------------
    // Command line parser callbacks
    // ------------------------------------------

    private void printHistory(TdbSearchSet searchSet) {
        // Fixed columns: the id is padded to 8 chars and the count to 18, e.g. "S=3     <42>
        // " followed by the command. Longer values just push the next column right.
        StringBuilder sbLine = new StringBuilder();

        sbLine.append("S=" + Integer.toString(searchSet.getSearchId()));

        while (sbLine.length() < 8)
            sbLine.append(' ');
        sbLine.append("<");

        sbLine.append(Integer.toString(searchSet.getRecordCount()));

        sbLine.append(">");

        while (sbLine.length() < 18)
            sbLine.append(' ');

        sbLine.append(searchSet.getParsedCommand());

        System.out.println(sbLine.toString());
    }

    // ------------------------------------------
    // Query
    // ------------------------------------------

    private void printThesTerm(TdbTreeEntry entry, int indent) {
        System.out.println(spaces.substring(0, indent) + entry.getName());

        for (TdbTreeEntry child : entry.children())
            printThesTerm(child, indent + 2);
    }

    // Create a template for retrieval of an entire record
    private TdbRecord createRetrievalTemplate() throws TdbException {
        TdbFieldDesign f;
        TdbRecord r;
        int i;

        // The design is reloaded only when the current base differs from the cached one.
        if (m_db == null || (m_db != null && !m_db.getName().equals(m_search.getCurrentBase()))) {
            m_db = new TdbDatabaseDesign(m_session);
            m_db.get(m_search.getCurrentBase());
        }

        // create a TdbRecord based on the current database
        r = new TdbRecord(m_session, m_db, false);

        // add the fields of the database to the retrieval template
        for (i = 0; i < m_db.getFieldCount(); i++) {
            f = m_db.getFieldByIndex(i);

            // XML databases take only non-string fields named "D_...". Other databases take all
            // non-string head fields, leaving out part fields.
            if (m_db.isXmlEnabled()) {
                // XML databases: add all non-string fields beginning with "D_"
                if (f.getName().startsWith("D_") && f.getTypeId() != TdbFieldType.StringField) {
                    // text fields are fetched as focus or extract, for all
                    // other fields only the fieldname is added
                    if (f.getTypeId() == TdbFieldType.TextField) {
                        r.addToTemplate(new TdbFieldTemplate(f.getName(), TdbFieldFetchType.FocusOrExtract, 80));
                    } else {
                        r.addToTemplate(f.getName());
                    }
                }
            } else // not an XML database
            {
                // add all fields that are neither part fields nor of type String
                if (f.getTypeId() != TdbFieldType.StringField && !f.isPartField()) {
                    if (f.getTypeId() == TdbFieldType.TextField) {
                        // text fields are fetched as focus or extract, for all
                        // other fields only the fieldname is added
                        r.addToTemplate(new TdbFieldTemplate(f.getName(), TdbFieldFetchType.FocusOrExtract, 80));
                    } else {
                        r.addToTemplate(f.getName());
                    }
                }
            }
        }

        return r;
    }

    /**
     * Tokenizes a statement and ignores surplus spaces.
     * 
     * @param str
     *            The statement to tokenize.
     */
    private String[] tokenize(String str) {
        String candidateTokens[];
        Vector<String> tokenVector = new Vector<String>();
        String tokens[];

        // Splits on single spaces and drops the empty pieces that runs of spaces produce, e.g.
        // "GETROWS  2   5" gives GETROWS, 2, 5.
        candidateTokens = str.trim().split(" ");
        for (String t : candidateTokens) {
            if (t.length() > 0)
                tokenVector.add(t);
        }

        tokens = new String[tokenVector.size()];
        return tokenVector.toArray(tokens);
    }

    /**
     * @param stmt
     *            Command line statement user typed in.
     * @returns true, when user is finished and wants to exit the client application.
     */
    public boolean handleStatement(String stmt) {
        TdbSearchSet searchSet;
        String strCmd = "";

        boolean finished = false;

        // A null statement is not an exit request, so the input loop simply asks again.
        if (null == stmt)
            return false;

        try {
            searchSet = m_search.getLastSearchSet();

            // The command word is the text before the first space. With no space, or a leading
            // one, the whole trimmed statement is used.
            int i = stmt.indexOf(' ');
            if (i > 0)
                strCmd = stmt.substring(0, i).trim();
            else
                strCmd = stmt.trim();

            // Handling of retrieval
            if ((null != searchSet) && strCmd.equalsIgnoreCase("GETROWS")) {
                // set user-defined retrieval template once before using
                // it
                if (!m_search.getAutomaticRetrievalTemplate())
                    searchSet.setRetrievalTemplate(createRetrievalTemplate());

                // set the records to return
                int nStart = 0;
                // Indexes are 0-based and default to the whole set. The loop also stops at the
                // record count, e.g. with 25 records "GETROWS 5 100" shows indexes 5 to 24, and an
                // empty set shows nothing.
                int nStop = searchSet.getRecordCount() - 1;

                // Optional number of records to return can be overwritten
                // by statement entered
                String[] tokenized = tokenize(stmt);
                if (tokenized.length > 1)
                    nStart = Integer.parseInt(tokenized[1]);
                if (tokenized.length > 2)
                    nStop = Integer.parseInt(tokenized[2]);

                for (i = nStart; (i <= nStop) && (i < searchSet.getRecordCount()); ++i) {
                    // Get retrieved data based on the retrieval template
                    TdbRecord record = searchSet.getRecord(i);

                    System.out.println("\nRecord " + record.getRecordId() + "\n");

                    // Output fields of record's head
                    for (TdbField field : record.getHead().fields()) {
                        System.out.println(field.getName() + ": " + field.toString());
                    }
                }

                // GETROWS never reaches execute.
                return false;
            }
            // Regular execute
            m_search.resetMessages();
            m_search.execute(stmt);

            // Display all messages
            for (String msg : m_search.messageList())
                System.out.println(msg);

            // Display command-specific result
            switch (m_search.getCommandType()) {
            // Logging out here and setting finished ends the loop in main.
            case Abort:
                m_session.logout();
                finished = true;
                break;

            case HistoryUpdate:
                printHistory(m_search.getLastSearchSet());
                break;

            case HistoryReplace:
                // A replaced history is printed in full, one line per search set.
                for (TdbSearchSet ss : m_search)
                    printHistory(ss);
                break;

            case TermList: {
                TdbTermList list = m_search.getTermList();

                // Terms are numbered from 1 in the listing.
                i = 1;
                System.out.println("" + list.size() + " terms");
                for (TdbTerm term : list) {
                    System.out.println("T=" + (i++) + "\t<" + term.getRecordCount() + ">\t" + term.getTerm());
                }

                break;
            }

            case TermTree: {
                TdbTermTree tree = m_search.getTermTree();

                System.out.println("" + tree.getRootCount() + " main terms.\n");

                for (TdbTreeEntry entry : tree.roots())
                    printThesTerm(entry, 0);

                break;
            }

            case Output: {
                TdbKernelWindow w = m_search.getAffectedWindow();
                System.out.println(w.toString());
                // The window shows one page at a time; the hint appears while more output remains.
                if (!w.isAtBottom())
                    System.out.println("Type More to continue");
                break;
            }
            default:
                break;
            }

        } catch (TdbException e) {
            System.out.println(e.getDebugMessage());
        } catch (NumberFormatException e) {
            System.out.println("Invalid record index: " + e.getMessage());
        }

        return finished;
    }

    // ------------------------------------------
    // Entry point
    // ------------------------------------------

    public static void main(String[] args) {
        try {
            boolean done = false;
            String strCmd;

            // Create console handler
            Console stdin = new Console();

            // Create the CCL command parser and interpreter
            Search app = new Search();

            while (!done) {
                // Get next CCL statement
                strCmd = stdin.readln("* ", null, false);

                // Handle statement
                done = app.handleStatement(strCmd);
            }

            // close runs only on a normal exit from the loop, not when a TdbException reaches this
            // catch.
            app.close();
        } catch (TdbException e) {
            System.out.println(e.getDebugMessage());
        }
    }
}
