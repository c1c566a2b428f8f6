/*
 * Prompts for an XML-enabled database, a record and a target, then exports that one record's
 * document to a file or an output stream. main creates the object, whose field initializer opens
 * the session, runs process, and always calls close in its finally block. process asks for either
 * a FIND query (with optional hit markup) or a positive record id, the export target, whether to
 * write through a stream, and an I/O mode chosen from a list that depends on whether the session
 * is local. A record id is fetched directly with TdbXmlRecord.get; a query runs through a
 * TdbRecordSet limited to its first hit, with the XML record as retrieval template.
 */
package com.talsatro.trip.jxp.examples.data;

import com.talsatro.trip.jxp.TdbException;
import com.talsatro.trip.jxp.data.TdbRecordSet;
import com.talsatro.trip.jxp.data.TdbXmlRecord;
import com.talsatro.trip.jxp.database.TdbDatabaseDesign;
import com.talsatro.trip.jxp.examples.util.Console;
import com.talsatro.trip.jxp.examples.util.SessionFactory;
import com.talsatro.trip.jxp.session.TdbLocalSession;
import com.talsatro.trip.jxp.session.TdbSession;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * Example: Export a TRIPxml record
 *
 *
 */
public class XmlExport {

    // Session representing the connection to the database
    private TdbSession m_session = SessionFactory.newInstance("**** TRIPxml Import Example ****", false);

    /** Record object representing the document; receives the needed parameters */
    private TdbXmlRecord m_rec;

    /** Database object that is to accept or deliver the document */
    private TdbDatabaseDesign m_design;

    /**
     * Constructor
     */
    public XmlExport() throws TdbException {
    }

    /**
     * Clears the record before logging out. Exceptions from logout are swallowed, so close does
     * not throw out of main's finally block, and the nulled session makes a second call skip
     * logout.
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
     * Checks if a String array contains a specific String
     *
     * @param str string to search for
     * @param arr array to search in
     *
     * @return true if String is found in String array,
     *         false otherwise
     */
    boolean arrayContains(String str, String[] arr) {
        // The match ignores case, so a typed "Stream" matches "stream"; a null str gives false
        // because equalsIgnoreCase(null) is false.
        for (String item : arr) {
            if (item.equalsIgnoreCase(str))
                return true;
        }
        return false;
    }

    /**
     * Repeats until a database that reports XML support is chosen; a TdbException from get leaves
     * the loop and goes to the caller.
     */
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
     * Accepts any name that is not an existing directory, so a path that does not exist yet is
     * returned as is.
     */
    String selectImportFile(Console stdin) throws TdbException {
        File f = null;
        String fname = null;

        while (true) {
            while (fname == null) {
                fname = stdin.readln("File to export to", null);
            }
            f = new File(fname);
            if (f.isDirectory()) {
                System.err.println("\nERROR: specified file does not exist or is not a file.\n");
                f = null;
            }
            if (f != null)
                return fname;
        }
    }

    /**
     * Does the work
     */
    void process() throws TdbException, FileNotFoundException {
        Console stdin   = new Console();
        String  strQuery = null;
        boolean bHighlight = false;
        // Stays 0 on the query path; the nRid > 0 test further down uses this to choose between
        // fetching by id and running the query.
        int nRid = 0;

        m_design = selectDatabase(stdin);

        // User wants to search for the record
        if (0 != stdin.readint("Search for record (1) or specify rid (0)", 0, true)) {
            while (strQuery == null) {
                strQuery = stdin.readln("FIND order (include FIND or FUZZ)", null);
            }
            if (0 != stdin.readint("Apply hit markup? ( Yes=1 No=0 )", 0, true)) {
                bHighlight = true;
            }
        } else {
            // With a default of 0, the loop keeps asking until a positive id is typed, so this
            // path always ends with nRid > 0.
            while (nRid < 1) {
                nRid = stdin.readint("Record ID", 0, true);
            }
        }

        String strExportFile = null;
        while (strExportFile == null) {
            strExportFile = stdin.readln("File to export to", null);
        }

        OutputStream stream = null;
        File exportFile = new File(strExportFile);
        // A stream is offered only when the target is not a directory; FileOutputStream creates or
        // truncates the file here, before any export runs. If stream stays null, prepareExport
        // gets the file name instead.
        if (!exportFile.isDirectory() &&
            0 != stdin.readint("OutputStream export ( Yes=1 No=0 )", 0, true)) {
            stream = new FileOutputStream(exportFile);
        }

        // Only allow local i/o if server is on same machine
        String[] validModes = null;
        // The "file" mode is offered only for a TdbLocalSession; for any other session the prompt
        // becomes "I/O Mode (inline,stream)".
        if (m_session instanceof TdbLocalSession) {
            validModes = new String[] { "inline", "stream", "file" };
        } else {
            validModes = new String[] { "inline", "stream" };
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
        // An answer not in validModes is reset to null, which forces the inner loop to ask again.
        // Pressing Enter gives "inline".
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

        // get data
        if (nRid > 0) {
            // Record id, I/O mode and export target are all set before get, which performs the
            // fetch.
            m_rec = new TdbXmlRecord(m_session, m_design, false);
            m_rec.setRecordId(nRid); // Retrieval mode; set record id
            m_rec.setInputOutputMode(ioMode);
            if (stream != null)
                m_rec.prepareExport(stream);
            else
                m_rec.prepareExport(strExportFile);
            m_rec.get();
        } else {
            // 1. create a record set and execute the query
            TdbRecordSet rs = new TdbRecordSet(m_session);
            // From 1 to 1 limits retrieval to the first hit, so at most one document is exported
            // even when the query matches several records.
            rs.setFrom(1);
            rs.setTo(1);
            rs.setDatabase(m_design.getName());
            rs.setQuery(strQuery);
            // 2. create xml record and set hit markup according to user input
            m_rec = new TdbXmlRecord(m_session, m_design, false);
            m_rec.setHitMarkup(bHighlight);
            m_rec.setInputOutputMode(ioMode);
            if (stream != null)
                m_rec.prepareExport(stream);
            else
                m_rec.prepareExport(strExportFile);
            // The XML record, already carrying hit markup, I/O mode and export target, serves as
            // the retrieval template; rs.get runs the query and retrieves through it.
            rs.setRetrievalTemplate(m_rec);
            rs.get();
        }
        System.out.println("Document exported");
    }

    /**
     * Program mainline
     *
     * @param args command line arguments (unused)
     */
    public static void main(String[] args) {
        // app stays null if the constructor throws (for example, when opening the session fails),
        // and the finally block then skips close.
        XmlExport app = null;
        try {
            app = new XmlExport();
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
