package com.talsatro.trip.jxp.examples.data;

import com.talsatro.trip.jxp.TdbException;
import com.talsatro.trip.jxp.data.TdbDataFormat;
import com.talsatro.trip.jxp.data.TdbFieldFetchType;
import com.talsatro.trip.jxp.data.TdbFieldTemplate;
import com.talsatro.trip.jxp.data.TdbRecord;
import com.talsatro.trip.jxp.data.TdbRecordSet;
import com.talsatro.trip.jxp.examples.util.Console;
import com.talsatro.trip.jxp.examples.util.SessionFactory;
import com.talsatro.trip.jxp.session.TdbSession;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.w3c.dom.Document;

/**
 * This example demonstrates how to retrieve records and convert their
 * content into a stream.
 */
public class Transform {
    /** The result */
    private Document m_result = null;
    
    /**
     * Retrieves records from the "Alice" database as an XML document.
     * @param  qry Optional query.
     * @param  from The number of the first record to be returned.
     * @param  to Record number of the last record to be returned.
     * @throws TdbException TRIP/Java error.
     */
    public void getRecords(String qry, int from, int to) throws TdbException {
        // Object used to handle the TRIP/Java session.
        TdbSession session = SessionFactory.newInstance(
                "**** Transforming data retrieval example ****", false);
        
        // TdbRecordSet is used to streamline the retrieval of multiple records.
        TdbRecordSet rs = new TdbRecordSet(session);
        
        // If the query is specified, fetch the extracted fields, otherwise
        // the entire content of the fields will be retrieved.
        TdbFieldFetchType textFetchMode = ((qry != null) ? 
            TdbFieldFetchType.FocusOrExtract 
            : TdbFieldFetchType.EntireValue);
        
        // Tell the record set what to retrieve.
        rs.setDatabase("Alice");
        // A null query is allowed. In that case textFetchMode is EntireValue and the whole Txt
        // field is fetched.
        rs.setQuery(qry);
        // From and to are record numbers in the result; main passes 1 and 10, so at most ten
        // records are returned.
        rs.setFrom(from);
        rs.setTo(to);
        
        // Create the retrieval template.
        TdbRecord tmpl = new TdbRecord(session);
        tmpl.addToTemplate("Chapter");
        tmpl.addToTemplate("Speaker");
        // Only Txt uses the query-dependent fetch mode. Chapter and Speaker are added by name
        // alone.
        tmpl.addToTemplate(new TdbFieldTemplate("Txt", textFetchMode, 0));
        // The template must be set before rs.get, which builds the document that transform reads.
        rs.setRetrievalTemplate(tmpl);
        
        // Get the records.
        m_result = rs.get(TdbDataFormat.ELEMENT);
        
        // Logout from the server.
        session.logout();
    }
    
    /**
     * Transforms the results of the search to a string using an XSLT
     * style transformation.
     * @param  html If <code>true</code>, the output will be in the HTML
     *         markup, plain text otherwise.
     * @return The resulting string.
     * @throws Exception See {@link #getRecords}.
     */
    public String transform(boolean html) throws Exception {
        // Load appropriate stylesheet
        String name = "com/talsatro/jxp/examples/data/" + 
            ((html) ? "html.xsl" : "text.xsl");
        
        // Create stylesheet source
        InputStream is = getClass().getClassLoader().getResourceAsStream(name);
    
        // Create destination for the transformation result
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        
        // Get the stylesheet implementation
        TransformerFactory.newInstance().newTransformer(
            new StreamSource(is)).transform(
                // Use records retrieved by getRecords() as the input
                new DOMSource(m_result), 
                // Store the output
                new StreamResult(os));
        
        // Close the input stream
        is.close();
        
        // Return the transformation result
        return os.toString();
    }
    
    /**
     * Main entry point
     * @param  args Not used.
     */
    public static void main(String[] args) {
        try {
            // getRecords must run before transform, because transform reads the document stored in
            // m_result.
            Transform tx = new Transform();
            Console stdin = new Console();
            
            // Query
            String qry = stdin.readln("Query (optional)", null);
            // Transformation type
            String type = stdin.readln("Transformation (text, html)", "text");
            
            // Retrieve the records
            tx.getRecords(qry, 1, 10);
            
            // Perform the transformation
            System.out.println(tx.transform(type.equalsIgnoreCase("html")));
        }
        catch (Exception e) {
            // Every failure, including TdbException and transformation errors, ends here with only
            // a stack trace.
            e.printStackTrace();
        }
    }
}
