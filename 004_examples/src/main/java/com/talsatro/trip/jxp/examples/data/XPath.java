package com.talsatro.trip.jxp.examples.data;

import com.talsatro.trip.jxp.TdbException;
import com.talsatro.trip.jxp.data.TdbSearch;
import com.talsatro.trip.jxp.data.TdbSearchSet;
import com.talsatro.trip.jxp.database.TdbDatabaseDesign;
import com.talsatro.trip.jxp.examples.util.Console;
import com.talsatro.trip.jxp.examples.util.SessionFactory;
import com.talsatro.trip.jxp.session.TdbSession;

import java.io.FileOutputStream;
import java.io.OutputStream;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

/**
 * Example: XPath - application of XPath statements on a record of an XML-enabled database
 *
 *
 */
public class XPath {

    // Session representing the connection to the database
    private TdbSession m_session = SessionFactory.newInstance("**** TRIPxml XPath Example ****", false);

    /** Database object that is to accept or deliver the document */
    private TdbDatabaseDesign m_design;

    /**
     * Constructor
     */
    public XPath() throws TdbException {
    }

    /**
     * Never throws: logout failures are ignored. Nulling the session makes a second call a no-op,
     * so main's finally can call this after any failure.
     */
    public void close() {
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
     * Re-prompts until the named database is XML-enabled. A TdbException from get() leaves the
     * loop and propagates.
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
     * Does the work
     */
    void process() throws Exception {
        Console stdin   = new Console();
        String  strQuery = null;
        String    strFragmentExpr	= null;
        String  strFile	= null;
        boolean bHighlight = false;
        boolean bXPathQuery = true;

        m_design = selectDatabase(stdin);

        // Query type
        if (0 != stdin.readint("Search using CCL (1) or XPath (0)", 0, true)) {
            bXPathQuery = false;
            while (strQuery == null) {
                strQuery = stdin.readln("FIND order (include FIND or FUZZ)", null);
            }
        } else {
            while (strQuery == null) {
                strQuery = stdin.readln("XPath statement for query", null);
            }
        }

        // Execute Search
        // NOTE: TdbSearch is used instead of TdbRecordSet;
        // 		 the search has to be closed explicitly
        TdbSearch srch = new TdbSearch(m_session);
        // The BASE command runs on the same search object before the query, so the query applies
        // to the chosen database.
        srch.execute("BASE " + m_design.getName());
        srch.clear();
        if (bXPathQuery)
            srch.executeXPath(strQuery);
        else
            srch.execute(strQuery);
        // Get the search result
        TdbSearchSet ss = srch.getLastSearchSet();
        System.out.println();
        System.out.println("S=" + Integer.toString(ss.getSearchId()) + "\t<" + Integer.toString(ss.getRecordCount()) + ">\t" + ss.getParsedCommand());
        System.out.println();

        // Get result as a fragment set
        if (0 != stdin.readint("Get result as fragment set? ( Yes=1 No=0 )", 0, true)) {
            // Get Fragment Expr
            while (strFragmentExpr == null) {
                strFragmentExpr = stdin.readln("XPath statement for fragments", null);
            }
            
            // Get highlight option
            if (0 != stdin.readint("Apply hit markup? ( Yes=1 No=0 )", 0, true)) {
                bHighlight = true;
            }

            // Get from/to
            int nFrom = stdin.readint("First record in search to fetch?", 1, true);
            // The last-record default is the hit count, so accepting both defaults fetches every
            // hit from record 1 on.
            int nTo = stdin.readint("Last record in search to fetch?", ss.getRecordCount(), true);
            
            // Create fragment set
            Document fragmentDoc = ss.asFragmentSet(strFragmentExpr, nFrom, nTo, bHighlight);

            // Get number of fragments in set
            String ns = "http://www.tieto.com/trip/xml";          
            // Counts only FRAGMENT elements in this namespace; same-named elements in other
            // namespaces are ignored.
            NodeList fragmentNodes = fragmentDoc.getElementsByTagNameNS(ns, "FRAGMENT");
            System.out.println("The fragment set contains " + Integer.toString(fragmentNodes.getLength()) + " fragments.");
            
            // Serialize to output stream
            if (0 != stdin.readint("Write result to file? ( Yes=1 No=0 )", 0, true)) {
                while (strFile == null) {
                	strFile = stdin.readln("File name", null);
                }
                serialize(fragmentDoc, new FileOutputStream(strFile));
            } else {
                serialize(fragmentDoc, System.out);
            }               
        }

        // The search must be closed explicitly. The set is dropped first because it came from this
        // search.
        ss = null;
        srch.close();
    }

    /**
     * Serialize a document to an output stream
     *
     * @param doc input document
     * @param out stream to write XML to
     * @throws TransformerException if serialization fails
     */
    public void serialize(Document doc, OutputStream out) throws TransformerException {
        // Identity transform with indentation. The stream is left open, so System.out can be
        // passed.
        TransformerFactory trfact = TransformerFactory.newInstance();
        Transformer serializer = trfact.newTransformer();
        serializer.setOutputProperty(OutputKeys.INDENT, "yes");
        serializer.transform(new DOMSource(doc), new StreamResult(out));
    }

    /**
     * Program mainline
     *
     * @param args command line arguments (unused)
     */
    public static void main(String[] args) {
        // app stays null if the constructor throws, so close() runs only on a constructed
        // instance.
        XPath app = null;
        try {
            app = new XPath();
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
