/*
 * Imports a file into an XML-enabled database, either as a new record or as a replacement for an
 * existing one. main must call setParameters before process, because process uses the m_rec and
 * m_design that setParameters builds; close always runs last. setParameters gathers the database,
 * an existing file, the record id (0 means insert), stream use, store-copy and validation flags,
 * and the record type, which decides together with the session kind which I/O modes are allowed.
 * It then builds the TdbXmlRecord, loading the stored record first when updating, and ends with
 * prepareImport. process commits, prints the resulting id, reindexes and prints the database's
 * messages.
 */
package com.talsatro.trip.jxp.examples.data;

import com.talsatro.trip.jxp.TdbException;
import com.talsatro.trip.jxp.TdbMessageProvider;
import com.talsatro.trip.jxp.data.TdbXmlRecord;
import com.talsatro.trip.jxp.database.TdbDatabaseDesign;
import com.talsatro.trip.jxp.examples.util.Console;
import com.talsatro.trip.jxp.examples.util.SessionFactory;
import com.talsatro.trip.jxp.session.TdbLocalSession;
import com.talsatro.trip.jxp.session.TdbSession;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;

/**
 * Example: Add a TRIPxml record (import / insert mode)
 *
 *
 */
public class XmlImport {

    // Session representing the connection to the database
    private TdbSession m_session = SessionFactory.newInstance("**** TRIPxml Import Example ****", false);

    /** Record object representing the document; receives the needed parameters */
    private TdbXmlRecord m_rec;

    /** Database object that is to accept or deliver the document */
    private TdbDatabaseDesign m_design;

    /**
     * Constructor
     */
    public XmlImport() throws TdbException {

    }

    /**
     * Same order as in the export example: clear the record, then log out while ignoring errors,
     * so close can run safely from main's finally block.
     */
    public void close() {
        if (m_rec != null) {
            m_rec.clear(true);
            m_rec = null;
        }
        m_design = null;
        try {
            if (null != m_session) {
                m_session.logout();
            }
        } catch (Exception e) {
            // do nothing
        }
        m_session = null;
    }

    /**
     * Print all messages of a message provider to standard output
     *
     * @param prv message provider
     */
    void showMessages(TdbMessageProvider prv) {
        // Each message is printed, then the list is reset, so a later call does not print the same
        // messages again.
        for (String msg : prv.messageList()) {
            System.out.println(msg);
        }
        prv.resetMessages();
    }

    /**
     * Checks if a String array contains a specific String
     *
     * @param str string to search for
     * @param arr array to search in
     *
     * @return true if String is found in String array,
     *         false otherwise
     */
    boolean arrayContains(String str, String[] arr) {
    	for (String item : arr) {
            if (item.equalsIgnoreCase(str))
                return true;
        }
        return false;
    }
    
    /**
     * Precondition: setParameters has completed; otherwise m_rec is null and the commit throws
     * NullPointerException.
     */
    public void process() throws TdbException {
        // doing a commit will change the record's ID if we are doing
        // an insert!
        m_rec.commit();
        System.out.println();
        // The id is read after commit so that an insert shows the id the record was given.
        System.out.println("Added record #" + Integer.toString(m_rec.getRecordId()));
        System.out.println();

        m_design.index(false, true); // ensure database is up-to-date
        // Messages collected on the design, including those produced by the index call, are
        // printed and then cleared.
        showMessages(m_design);
    }

    TdbDatabaseDesign selectDatabase(Console stdin) throws TdbException {
        TdbDatabaseDesign design = null;
        do {
            String db = null;
            while (db == null) {
                db = stdin.readln("XML Database", null);
            }
            design = new TdbDatabaseDesign(m_session);
            design.get(db);
            if (!design.isXmlEnabled()) {
                System.err.println("\nERROR: The database " + design.getName().toUpperCase() + " is not XML enabled.\n");
                design = null;
            }
        } while (design == null);
        return design;
    }

    /**
     * Unlike the export variant, both f and fname are reset on error, so the user is asked again.
     */
    String selectImportFile(Console stdin) throws TdbException {
        File f = null;
        String fname = null;

        while (true) {
            while (fname == null) {
                fname = stdin.readln("File to import", null);
            }
            f = new File(fname);
            // Rejects paths that do not exist and paths that are directories or other non-regular
            // files.
            if (!f.exists() || !f.isFile()) {
                System.err.println("\nERROR: specified file does not exist or is not a file.\n");
                f = null;
                fname = null;
            }
            if (f != null)
                return fname;
        }
    }

    void setParameters() throws TdbException, FileNotFoundException {
        Console stdin   = new Console();
        m_design        = selectDatabase(stdin);
        String importFile = selectImportFile(stdin);

        // Starting at -1 makes the loop run; negative answers are asked again, 0 selects insert,
        // and a positive value selects update.
        int nRid = -1;
        while (nRid < 0) {
            nRid = stdin.readint("Record to update (0 = insert)", 0, true);
        }

        InputStream stream = null;
        if (0 != stdin.readint("InputStream import ( Yes=1 No=0 )", 0, true)) {
            // Answering no leaves stream null, and prepareImport then receives null together with
            // the file name.
            stream = new FileInputStream(importFile);
        }

        // The default answer is 1, so pressing Enter keeps storing a copy.
        boolean bStoreCopy = true;
        if (0 == stdin.readint("Store copy ( Yes=1 No=0 )", 1, true))
            bStoreCopy = false;

        TdbXmlRecord.XmlRecordType rtype = TdbXmlRecord.XmlRecordType.UNKNOWN;
        // The extension check ignores case, so "Doc.XML" counts as XML without asking; answering
        // no at the prompt leaves the type UNKNOWN.
        if (importFile.toLowerCase().endsWith(".xml") ||
            importFile.toLowerCase().endsWith(".xsl")) {
            rtype = TdbXmlRecord.XmlRecordType.XML;
        } else {
            if (0 != stdin.readint("Is the file an XML file? ( Yes=1 No=0 )", 0, true)) {
                rtype = TdbXmlRecord.XmlRecordType.XML;
            }
        }

        // Only allow local i/o if server is on same machine
        // Only allow stream i/o for XML documents
        String[] validModes = null;
        // Four cases: local with XML allows inline, stream and file; local non-XML allows inline
        // and file; remote XML allows inline and stream; remote non-XML allows only inline.
        if (m_session instanceof TdbLocalSession &&
            rtype == TdbXmlRecord.XmlRecordType.XML) {
            validModes = new String[] { "inline", "stream", "file" };
        } else if (m_session instanceof TdbLocalSession &&
            rtype != TdbXmlRecord.XmlRecordType.XML) {
            validModes = new String[] { "inline", "file"};
        } else if (!(m_session instanceof TdbLocalSession) &&
            rtype == TdbXmlRecord.XmlRecordType.XML) {
            validModes = new String[] { "inline", "stream" };
        } else {
            validModes = new String[] { "inline" };
        }
        StringBuilder strModePrompt = new StringBuilder("I/O Mode (");
        for (int m=0; m<validModes.length; m++) {
            if (m > 0) strModePrompt.append(",");
            strModePrompt.append(validModes[m]);
        }
        strModePrompt.append(")");

        // check for valid I/O mode
        String strIOMode = null;
        TdbXmlRecord.IOMode ioMode = TdbXmlRecord.IOMode.Inline;
        // Invalid entries are reset to null and asked again; pressing Enter gives "inline".
        while (true)  {
            while (strIOMode == null) {
                strIOMode = stdin.readln(strModePrompt.toString(), "inline");
            }
            if (!arrayContains(strIOMode, validModes))
                strIOMode = null;
            if (strIOMode != null) {
                if (strIOMode.equalsIgnoreCase("stream"))
                    ioMode = TdbXmlRecord.IOMode.Stream;
                else if (strIOMode.equalsIgnoreCase("file"))
                    ioMode = TdbXmlRecord.IOMode.File;
                else
                    ioMode = TdbXmlRecord.IOMode.Inline;
                break;
            }
        }

        // Documents only validate if they're XMLs
        boolean bValidate = false;
        // Because of short-circuit evaluation, the validation question is asked only when the type
        // is XML.
        if (rtype == TdbXmlRecord.XmlRecordType.XML &&
            0 != stdin.readint("Validate document? ( Yes=1 No=0 )", 0, true)) {
            bValidate = true;
        }

        m_rec = new TdbXmlRecord(m_session, m_design, false);
        // When updating, the stored record is fetched before the import settings below are
        // applied; an insert skips the fetch and keeps the new, empty record.
        if (nRid > 0) {
            m_rec.setRecordId(nRid); // Update mode;
            m_rec.get();             // load existing values
        }

        m_rec.setStoreCopy(bStoreCopy);
        m_rec.setValidate(bValidate);
        m_rec.setInputOutputMode(ioMode);
        // prepareImport runs after the store-copy, validate and I/O mode settings, and receives
        // the record type and the file name along with the stream.
        m_rec.prepareImport(stream, rtype, importFile);
        System.out.println();
    }

    /**
     * Program mainline
     *
     * @param args command line arguments (unused)
     */
    public static void main(String[] args) {
        // app stays null if construction or opening the session fails, and close is then skipped.
        XmlImport app = null;
        try {
            app = new XmlImport();
            app.setParameters();
            app.process();
        } catch (TdbException e) {
            System.out.println(e.getDebugMessage());
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (null != app) app.close();
        }
    }
}
