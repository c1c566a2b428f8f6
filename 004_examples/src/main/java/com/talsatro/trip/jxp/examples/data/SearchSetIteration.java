package com.talsatro.trip.jxp.examples.data;

import com.talsatro.trip.jxp.TdbException;
import com.talsatro.trip.jxp.data.TdbField;
import com.talsatro.trip.jxp.data.TdbRecord;
import com.talsatro.trip.jxp.data.TdbSearch;
import com.talsatro.trip.jxp.data.TdbSearchSet;
import com.talsatro.trip.jxp.data.TdbStructuredField;
import com.talsatro.trip.jxp.data.TdbTextField;
import com.talsatro.trip.jxp.database.TdbDatabaseDesign;
import com.talsatro.trip.jxp.examples.util.Console;
import com.talsatro.trip.jxp.examples.util.SessionFactory;
import com.talsatro.trip.jxp.session.TdbSession;

import java.util.Vector;

/**
 * The program iterates over all records in a search set for a given query and
 * displays all fields for the retrieved records on the console.
 */
public class SearchSetIteration {
    /** The TRIP/Java session. */
    private TdbSession m_session = SessionFactory.newInstance(
        "**** TdbSearchSet record iteration example ****", false);

    /** The database being searched. */
    private TdbDatabaseDesign m_db;
    
    /**
     * Constructor - no initialization required.
     * @throws TdbException TRIP/Java exception.
     */
    public SearchSetIteration() throws TdbException {
        // Nothing to do
    }
    
    /**
     * Loads the design of the specified database to the class field.
     * @param  database Name of the database.
     * @throws TdbException TRIP/Java exception.
     */
    public void loadDatabaseDesign(String database) throws TdbException {
        // m_db stays null until this runs, and both isDatabaseHeadField and search read it, so the
        // design must be loaded first.
        m_db = new TdbDatabaseDesign(m_session);
        m_db.get(database);
    }
    
    /**
     * Checks whether the specified field name is a valid
     * head field in the loaded database.
     * @param  fieldname Name of the field to check.
     * @return <code>true</code> if the name given denotes a valid head field.
     *         <code>false</code>otherwise.
     */
    public boolean isDatabaseHeadField(String fieldname) {
        // A null lookup result means the name is not a field of the loaded database. Calling this
        // before loadDatabaseDesign throws a NullPointerException.
        return (m_db.getFieldByName(fieldname) != null);
    }
    
    /**
     * Executes a search and prints out field values for all retrieved
     * records.
     * @param  qry The query.
     * @param  refinement When not <code>null</code>, the refinement query.
     * @param  fetchFields Search results template - a Vector of TdbField names.
     *         If empty, then the automatic retrieval template will be used.
     * @param  maxRecords The maximal number of records to retrieve.
     * @throws TdbException TRIP/Java exception.
     */
    public void search(String qry, String refinement, Vector<String> fetchFields, 
            int maxRecords) throws TdbException {
        int recordIdx = 0;
        TdbRecord template = null;
        
        // Object to execute the search
        TdbSearch searchHandler = new TdbSearch(m_session);
        
        // Specify the retrieval template
        if (fetchFields.size() == 0) {
            // When no field names are given, let TRIP handle the retrieval template.
            searchHandler.setAutomaticRetrievalTemplate(true);
        }
        else {
            // Specific field retrievals - build a retrieval template for them.
            template = new TdbRecord(m_session, m_db, false);
            // Each name adds one field to the template. Names are not checked here; main only
            // passes names that passed isDatabaseHeadField.
            for (String fld : fetchFields) {
                template.addToTemplate(fld);
            }
            // Automatic retrieval is switched off before the custom template is attached, so only
            // the listed fields are fetched.
            searchHandler.setAutomaticRetrievalTemplate(false);
            searchHandler.setRetrievalTemplate(template);
        }
        
        // Select the database to search in.
        searchHandler.execute("BASE " + m_db.getName());
        // BASE must come before FIND so that the query runs against the loaded database.
        searchHandler.clear();
        
        // Execute the first query
        searchHandler.execute("FIND " + qry);
        
        // Execute the refinement query, if supplied.
        if (refinement != null) {
            // The refinement is combined with the previous set through its search id. For id 3 and
            // refinement "A OR B" this gives "FIND S=3 AND ( A OR B )". The parentheses keep an OR
            // in the refinement from binding to S=3 alone.
            String strSearch;
            strSearch = "FIND " + "S=" + 
                Integer.toString(searchHandler.getLastSearchSet().getSearchId())
                + " AND ( " + refinement + " )";
                
            searchHandler.execute(strSearch);
        }
        
        // Get the resulting search set
        TdbSearchSet searchSet = searchHandler.getLastSearchSet();
        
        // Run through all records in the search set
        for (TdbRecord rec : searchSet) {
            // The limit is tested only after a record has been printed. A maxRecords of 0 or less
            // therefore still prints one record, and an empty set prints nothing.
            System.out.print("\nRecord #");
            System.out.println(Integer.toString(rec.getRecordId()));
            
            // Run through all head fields in the record
            for (TdbField f : rec.getHead().fields()) {
                // Print the field value
                System.out.print(f.getName());
                System.out.print(": ");
            
                // A field that is neither structured nor text gets its name and ": " printed but
                // no value and no line end, so the next field name continues on the same line.
                if (f instanceof TdbStructuredField) {
                    // Subfields in structured fields are separated by "," and
                    // a space
                    boolean bFirstSubfield = true;
                    TdbStructuredField strField = (TdbStructuredField)f;
                    for (String subfield : strField.values()) {
                        // The flag puts ", " only between values: subfields a, b and c print as
                        // "a, b, c".
                        if (bFirstSubfield)
                            bFirstSubfield = false;
                        else
                            System.out.print(", ");
                        
                        // Print the subfield
                        System.out.print(subfield);
                    }
                    // Terminate line defined by structured field
                    System.out.println();
                }
                // Text fields allow retrieval from instances of TdbTextField
                else if (f instanceof TdbTextField) {
                    TdbTextField txtField = (TdbTextField)f;
                    
                    // Text is output on the next line
                    System.out.println();
                    System.out.println(txtField.getText());
                }
            }   // Iterating through the record head fields
            
            // Empty line to separate records
            System.out.println();
            
            // Check if max. records to receive has been reached.
            if (++recordIdx >= maxRecords) break;
        }   // Run through all records in the result search set.
        
        // Close the search handler instance
        searchHandler.close();
    }
    
    /**
     * Main entry point.
     */
    public static void main(String[] args) {
        try {
            // Example instance
            SearchSetIteration app = new SearchSetIteration();
            
            // Used for input of the query, etc
            Console stdin = new Console();
            
            // Parameters to be specified
            String db = null;
            String qry = null;
            String refinement = null;
            String fld = null;
            Vector<String> fetchFields = new Vector<String>();
            int maxRecords = 0;
            
            // Database name must be specified.
            while (db == null) {
                // A null answer repeats the prompt, so a database name is mandatory.
                db = stdin.readln("Database", null);
            }
            app.loadDatabaseDesign(db);
            
            // Optional retrieval template definition
            if (stdin.readint("Custom retrieval template? (1|0)", 1, true) != 0) {
                // Once a custom template is chosen, the loop ends only on a null answer after at
                // least one valid field was added. Unknown names are reported and dropped.
                do {
                    fld = stdin.readln("Field", null);
                    if (fld != null) {
                        // Head subfield names must be valid for the specified 
                        // database.
                        if (app.isDatabaseHeadField(fld))
                            fetchFields.add(fld);
                        else {
                            System.out.println(
                                "ERROR: No such field in the specified database.");
                        }
                    }
                } while ((fetchFields.size() == 0) || (fld != null));
            }
            
            // Query must be specified
            while (qry == null) {
                // The query is mandatory. The refinement below may stay null, in which case search
                // skips it.
                qry = stdin.readln("Query (omit \"FIND\" keyword)", null);
            }
            
            // Optional refinement
            refinement = stdin.readln("Refinement query (omit \"FIND\" keyword)", 
                null);
            
            // Max. records to retrieve
            maxRecords = stdin.readint("Max records to retrieve (10)", 10, true);
            
            // Execute the search
            app.search(qry, refinement, fetchFields, maxRecords); 
        }
        catch (TdbException e) {
            // Only TdbException is caught here; any other exception leaves main.
            System.out.println(e.getDebugMessage());
        }
    }
}
