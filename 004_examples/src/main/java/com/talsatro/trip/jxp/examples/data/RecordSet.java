package com.talsatro.trip.jxp.examples.data;

import com.talsatro.trip.jxp.TdbException;
import com.talsatro.trip.jxp.data.TdbComponent;
import com.talsatro.trip.jxp.data.TdbField;
import com.talsatro.trip.jxp.data.TdbFieldTemplate;
import com.talsatro.trip.jxp.data.TdbRecord;
import com.talsatro.trip.jxp.data.TdbRecordSet;
import com.talsatro.trip.jxp.database.TdbDatabaseDesign;
import com.talsatro.trip.jxp.examples.util.Console;
import com.talsatro.trip.jxp.examples.util.SessionFactory;
import com.talsatro.trip.jxp.session.TdbSession;

import java.util.Iterator;

/**
 * This class shows how to use TRIP XML Processor for Java to retrieve
 * set of records data from an existing database.
 */
public class RecordSet {
    private TdbSession m_session;

    public RecordSet() throws TdbException {
        m_session = SessionFactory.newInstance("**** Simple data retrieval example ****", false);
    }

    /**
     * Retrieves set of records from a TRIP database.
     * 
     * @param dbname
     *            - Name of the database to search in
     * @param thesname
     *            - Name of the thesaurus to use, or null
     * @param qry
     *            - Query to execute, or null
     * @param from
     *            - Position of first record
     * @param to
     *            - Position of last record
     * @param reversed
     *            - If 'true' the records are retrieved in reversed order
     * @param fieldSizeOnly
     *            - If 'true' only the size of each field is retrieved, not the content itself.
     */
    public void getRecords(String dbname, String thesname, String qry, int from, int to, boolean reversed, boolean fieldSizeOnly) throws TdbException {
        // The design is loaded first because the retrieval template below is built from it.
        TdbRecordSet rs = new TdbRecordSet(m_session);
        TdbDatabaseDesign db;

        // set main properties
        db = new TdbDatabaseDesign(m_session);
        db.get(dbname);
        rs.setDatabase(dbname);

        rs.setThesaurus(thesname);
        rs.setQuery(qry);
        rs.setFrom(from);
        rs.setTo(to);
        rs.setRetrieveReversed(reversed);

        // set user-created retrieval template
        TdbRecord tmpl = new TdbRecord(m_session, db, true);
        tmpl.setTemplateMarkup(">>", "<<");
        rs.setRetrievalTemplate(tmpl);

        // Switching content off per field template makes the fetched fields report only their
        // size. It must happen before rs.get(), which uses this template.
        if (fieldSizeOnly) {
            // This will set the retrieval of fields to only retrieve the size
            // of the content. Useful to find out how much data is stored in these fields.
            for (Iterator<TdbFieldTemplate> fti = tmpl.getFieldTemplates(); fti.hasNext();) {
                fti.next().setFieldContent(false);
            }
        }

        // retieve records
        rs.get();

        // Output the fetched records
        for (TdbRecord record : rs.records()) {
            System.out.println("\nRecord " + record.getRecordId() + "\n");

            // Output fields of record's head
            for (TdbField field : record.getHead().fields()) {
                System.out
                        .println(field.getName() + " [size: " + Integer.toString(field.getFieldSize()) + "]: " + field.toString());
            }
            // Output fields of record's parts
            for (TdbComponent part : record.parts()) {
                System.out.println("\nPart " + part.getId());

                for (TdbField field : part.fields()) {
                    System.out.println(field.getName() + " [size: " + Integer.toString(field.getFieldSize()) + "]: "
                            + field.toString());
                }
            }
        }

        // The session is logged out at the end, so getRecords can run only once per RecordSet
        // instance.
        m_session.logout();
    }

    public static void main(String[] args) {
        try {
            RecordSet rs = new RecordSet();

            // Create console handler
            Console stdin = new Console();

            // Get parameters
            String db = null;
            String qry = null;
            int from = 0;
            int to = 0;
            boolean rev = false;
            boolean fieldSizeOnly = false;
            String thes = null;

            for (; db == null; db = stdin.readln("Database", null))
                ;

            // Any non-zero reply means yes, here and for the later 1|0 questions.
            if (stdin.readint("Define thesaurus? (1|0)", 0, true) != 0) {
                for (; thes == null; thes = stdin.readln("Thesaurus", "THESALI"))
                    ;
            }

            qry = stdin.readln("Query (optional)", null);
            // From and To are passed on as entered, with no check that From does not exceed To.
            from = stdin.readint("From (1)", 1, true);
            to = stdin.readint("To (10)", 10, true);

            if (stdin.readint("Reverse retrieval? (1|0)", 0, true) != 0)
                rev = true;

            if (stdin.readint("Get field sizes only? (1|0)", 0, true) != 0)
                fieldSizeOnly = true;

            rs.getRecords(db, thes, qry, from, to, rev, fieldSizeOnly);

        }

        catch (TdbException e) {
            System.out.println(e.getDebugMessage());
        }
    }
}
