package com.talsatro.trip.jxp.examples.data;

import com.talsatro.trip.jxp.TdbException;
import com.talsatro.trip.jxp.TdbFieldType;
import com.talsatro.trip.jxp.TdbMessageProvider;
import com.talsatro.trip.jxp.data.TdbComponent;
import com.talsatro.trip.jxp.data.TdbRecord;
import com.talsatro.trip.jxp.data.TdbTuple;
import com.talsatro.trip.jxp.data.TdbTupleList;
import com.talsatro.trip.jxp.database.TdbDatabaseDesign;
import com.talsatro.trip.jxp.database.TdbFieldDesign;
import com.talsatro.trip.jxp.examples.util.Console;
import com.talsatro.trip.jxp.examples.util.SessionFactory;
import com.talsatro.trip.jxp.session.TdbSession;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * This example shows :
 * <ul><li>How to create a record with several tuple columns</li>
 *     <li>How to add several tuples to the record</li>
 *     <li>How to remove a specific tuple</li>
 *     <li>How to access contents of the fields using a tuple list</li>
 * </ul>
 */
public class Tuples {
    private TdbSession m_session;
    /**
     * m_db is set only by verifyDatabase and m_strRecordName only by createTuples. Every later
     * step depends on both, so main calls them in that order.
     */
    private TdbDatabaseDesign m_db = null;
    private String m_strRecordName = null;
        
    Tuples() throws TdbException {
        // Initialize a TRIP/Java session and print an instructive
        // message including name of the processing being performed.
        m_session = SessionFactory.newInstance("**** Tuple list example ****", false);
    }
    
    /**
     * Displays all messages collected in the specified message provider
     * using "standard output", then clears all messages in the provider. 
     * @param  prv The message provider.
     */  
    void showMessages(TdbMessageProvider prv) {
        // Messages are printed in provider order and then cleared, so a later call does not show
        // them again.
        for (String msg : prv.messageList())
            System.out.println(msg);
        prv.resetMessages();
    }
    
    /**
     * Verifies existence and type of the specified field in the specified database.
     * @param  db The database.
     * @param  fieldName Name of the field to be verified.
     * @param  type The required field type.
     * @return Whether the verification was successfull.
     */
    boolean verifyField(TdbDatabaseDesign db, String fieldName, TdbFieldType type) {
        TdbFieldDesign fd;
        if ((fd = db.getFieldByName(fieldName)) == null) {
            System.out.println("Required field \"" + fieldName + "\" does not exist.");
            return false;
        }
        // A field that exists but has another type also fails verification.
        if (fd.getTypeId() != type) {
            System.out.println("Required field \"" + fieldName + 
                "\" was of an invalid type.");
            return false;
        }
        return true;
    }
    
    /**
     * Formats the time of day as HH:mm:ss. 
     * @param  d The date.
     * @return String representation of the time.
     */
    String formatTime(Date d) {
        SimpleDateFormat tf = new SimpleDateFormat("HH:mm:ss");
        return tf.format(d);
    }

    /**
     * Formats a date into the standard TRIP representation. 
     * @param  d The date.
     * @return String representation of the date according to the date form 
     *         specified the current session instance.
     * @throws TdbException TRIP/Java exception.
     */
    String formatDate(Date d) throws TdbException {
        return m_session.getCurrentDateform().formatDate(d);
    }
    
    /**
     * Checks for existence of the specified database. If the database does
     * not yet exist, the user is asked whether it should be created.
     * @param  dbname Name of the database to verify.
     * @return <code>true</code> if the database with the specified name 
     *          exists or was created. <code>false</code> otherwise.
     * @throws TdbException TRIP/Java exception.
     */    
    boolean verifyDatabase(String dbname) throws TdbException {
        boolean bExists = true;
        TdbDatabaseDesign db = null;
        try {
            db = new TdbDatabaseDesign(m_session);
            db.get(dbname);
        }
        catch (TdbException x) {
            // Error code 610 indicates that the database does not exist.
            if (x.getCode() != 610) {
                // Any error other than 610 ends verification with false; only 610 leads to the
                // creation branch.
                System.out.println(x.getDebugMessage());
                return false;
            }
            bExists = false;
        }
        if (bExists) {
            // An existing database must have all six fields with exactly these types. The first
            // mismatch stops the checks.
            if (!verifyField(db, "R_INV_LOCATION", TdbFieldType.PhraseField)) return false;
            if (!verifyField(db, "T_PROD_NAME", TdbFieldType.PhraseField)) return false;
            if (!verifyField(db, "T_PROD_PRICE", TdbFieldType.NumberField)) return false;
            if (!verifyField(db, "T_INV_COUNT", TdbFieldType.IntegerField)) return false;
            if (!verifyField(db, "T_INV_DATE", TdbFieldType.DateField)) return false;
            if (!verifyField(db, "T_INV_TIME", TdbFieldType.TimeField)) return false;
        }
        else {
            // Ask for permision to create the database. 
            Console stdin = new Console();
            // Loop used to receive "Y"/"N"/<Enter> answers only
            String strYN = null;
            do {
                strYN = stdin.readln("Database does not exist. Create it?", "Y");
                    
                if (strYN != null) {
                    // "N" returns false without creating anything, and main then aborts.
                    if (strYN.equalsIgnoreCase("N"))
                        return false;
                    else if (!strYN.equalsIgnoreCase("Y"))
                        strYN = null;
                }
            } while (strYN == null);
            
            // Get name of the file location (logical name) under which the
            // database should be created.
            String location = null;
            
            do {
                location = stdin.readln("File location (logical name)", "");
            } while (location == null);
            
            // Create the database
            db = new TdbDatabaseDesign(m_session);
            
            // For location "DATA" and database "JXPTUPLES" the three files are DATA:JXPTUPLES.BAF,
            // .BIF and .VIF.
            db.setBafFile(location + ":" + dbname + ".BAF");
            db.setBifFile(location + ":" + dbname + ".BIF");
            db.setVifFile(location + ":" + dbname + ".VIF");
        
            // The names and types created here must match those checked in the existing-database
            // branch, or a database created by one run would fail verification on the next.
            TdbFieldDesign f = new TdbFieldDesign();
            f.setName("R_INV_LOCATION");
            f.setType("PHRASE");
            // R_INV_LOCATION is the record-name field, which lets createTuples and getRecord
            // address the record by its location name.
            f.setRecordNameField(true);
            db.addField(f);
            
            f = new TdbFieldDesign();
            f.setName("T_PROD_NAME");
            f.setType("PHRASE");
            db.addField(f);
        
            f = new TdbFieldDesign();
            f.setName("T_PROD_PRICE");
            f.setType("NUMBER");
            db.addField(f);
        
            f = new TdbFieldDesign();
            f.setName("T_INV_COUNT");
            f.setType("INTEGER");
            db.addField(f);
        
            f = new TdbFieldDesign();
            f.setName("T_INV_DATE");
            f.setType("DATE");
            db.addField(f);
        
            f = new TdbFieldDesign();
            f.setName("T_INV_TIME");
            f.setType("TIME");
            db.addField(f);
        
            db.put(dbname);
            // Messages collected while storing the design are shown and then cleared.
            showMessages(db);
        }
        
        // m_db is assigned only on the success paths; every false return leaves it null.
        m_db = db;
        return true;
    }
    
    /**
     * Creates a record and adds tuples to its tuple fields.
     * @param stdin The console.
     * @throws TdbException TRIP/Java exception.
     */
    void createTuples(Console stdin) throws TdbException {
        Date now = new Date();
        
        TdbRecord rec = new TdbRecord(m_session, m_db, false);
        
        TdbComponent head = rec.getHead();
        
        // Fields are created from their designs so that they get the types
        // defined in the database.
        head.createField(m_db.getFieldByName("R_INV_LOCATION"));
        // The six lookups cannot return null here, because verifyDatabase has checked or created
        // each of these fields.
        head.createField(m_db.getFieldByName("T_PROD_NAME"));
        head.createField(m_db.getFieldByName("T_PROD_PRICE"));
        head.createField(m_db.getFieldByName("T_INV_COUNT"));
        head.createField(m_db.getFieldByName("T_INV_DATE"));
        head.createField(m_db.getFieldByName("T_INV_TIME"));
        
        m_strRecordName = null;
        do {
            // The prompt repeats until a location name that no existing record uses.
            m_strRecordName = stdin.readln("Inventory Location", "WarehouseOne");
            
            try {
                // Throws exception if there is no record with the specified
                // name, otherwise, the record is in fact found.
                TdbRecord rchk = new TdbRecord(m_session, m_db, true);
                rchk.setRecordName(m_strRecordName);
                rchk.get();
                // The method has not thrown so far, which means that the 
                // record already exists. A different name must be specified.
                rchk = null;
                System.err.println("Record alreay exists. Please specify another location name.");
                m_strRecordName = null;
            }
            catch (TdbException e1) {
                // The logic is reversed in this catch block - failing to
                // retrieve the record means that the name is free to use.
            }
            
        } while (m_strRecordName == null);
            
        // Set the record name.
        rec.setRecordName(m_strRecordName);
        
        // The order of this list fixes the column indexes used by setValue: 0 name, 1 price, 2
        // count, 3 date, 4 time. It must match the list in createTupleList.
        TdbTupleList tlist = new TdbTupleList(m_session, head,
            "T_PROD_NAME;T_PROD_PRICE;T_INV_COUNT;T_INV_DATE;T_INV_TIME");
        
        // Tuple #1
        TdbTuple t = tlist.append();
        t.setValue(0, "pencil, ball-point");
        // All values are passed as strings; Double.toString(2.5) gives "2.5".
        t.setValue(1, Double.toString(2.5));
        t.setValue(2, Integer.toString(17));
        // All three tuples use the same moment, so they share one date and one time.
        t.setValue(3, formatDate(now));
        t.setValue(4, formatTime(now));
        
        // Tuple #2
        t = tlist.append();
        t.setValue(0, "eraser");
        t.setValue(1, Double.toString(1.15));
        t.setValue(2, Integer.toString(9));
        t.setValue(3, formatDate(now));
        t.setValue(4, formatTime(now));
        
        // Tuple #3
        t = tlist.append();
        t.setValue(0, "binder, A4, black");
        t.setValue(1, Double.toString(3.45));
        t.setValue(2, Integer.toString(21));
        t.setValue(3, formatDate(now));
        t.setValue(4, formatTime(now));
        
        // Commit the record so that the rest of this example can read it.
        rec.commit();
        
        // Re-index the database so that searches pick up the changes.
        m_db.index(false, true);
    }
    
    /**
     * Displays tuples stored.
     * @throws TdbException TRIP/Java exception.
     */
    void showTuples() throws TdbException {
        TdbRecord rec = getRecord();
        TdbTupleList tlist = createTupleList(rec);
        
        System.out.println("RECORD: \"" + rec.getRecordName() + "\"");
        // Rows are zero based but are printed as Tuple #1, #2 and so on.
        for (int i = 0; i < tlist.getRowCount(); i++) {
            // Get tuple at index i (zero based)
            TdbTuple t = tlist.get(i);
            
            // Subfield values are accessed by subfield index
            System.out.println("----[Tuple #" + Integer.toString(i + 1) + 
                "]------------------");
            for (int j = 0; j < tlist.getColumnCount(); j++)
                System.out.println("  " + tlist.getColumnName(j) + ": " + 
                    t.getValue(j));
        }
        System.out.println();
    }
    
    /**
     * Removes specific tuple.
     * @throws TdbException TRIP/Java exception.
     */
    void removeTuples() throws TdbException {
        // Removing the middle tuple.
        System.out.println("Removing middle tuple.");
        
        TdbRecord rec = getRecord();
        TdbTupleList tlist = createTupleList(rec);
        // Index 1 is the second of the three tuples created, "eraser". After the commit, the row
        // count drops from 3 to 2.
        tlist.remove(1);
        
        // Commit changes.
        rec.commit();
        rec = null;
    }
    
    /** 
     * Display number of tuples stored at this moment
     */
    void showTupleCount() throws TdbException {
        TdbRecord rec = getRecord();
        TdbTupleList tlist = createTupleList(rec);
        System.out.println("Record " + m_strRecordName + " now has " + 
            tlist.getRowCount() + " tuples.");
    }
    
    /**
     * Retrieves the database record used in this example.
     * @return The record.
     * @throws TdbException TRIP/Java exception.
     */
    private TdbRecord getRecord() throws TdbException {
        // The record is found by the name chosen in createTuples, so m_strRecordName must already
        // be set.
        TdbRecord rec = new TdbRecord(m_session, m_db, true);
        rec.setRecordName(m_strRecordName);
        rec.get();
        return rec;
    
    }
    
    /**
     * Creates tuple list tracking contexts of fields of interest.
     * @param  rec The record the tuple list is to be used on.
     * @return The created tuple list.
     * @throws TdbException TRIP/Java exception.
     */
    private TdbTupleList createTupleList(TdbRecord rec) throws TdbException{
        // The column list is the same as in createTuples, so the indexes mean the same fields.
        return new TdbTupleList(m_session, rec.getHead(), 
                "T_PROD_NAME;T_PROD_PRICE;T_INV_COUNT;T_INV_DATE;T_INV_TIME");
    }
        
    /**
     * Main entry point
     */
    public static void main(String[] args) {
        try {
            Tuples prg = new Tuples();
            
            Console stdin = new Console();
            
            String db;
            
            // Database name (defaults to JXPTUPLES).
            for (db = null; db == null; 
                db = stdin.readln("Database", "JXPTUPLES"));
            
            // Make sure database exists and is capable of storing record
            // we want to try to store.
            if (!prg.verifyDatabase(db)) {
                System.out.println("Database verification failed - program aborted!");
                return;
            }
            
            // Run the tuple examples
            prg.createTuples(stdin);
            prg.showTuples();
            // The count is shown before and after removeTuples and should read 3, then 2.
            prg.showTupleCount();
            prg.removeTuples();
            prg.showTupleCount();
        }
        catch (TdbException e) {
            System.out.println(e.getDebugMessage());
            // For TdbException, the debug message is printed before the stack trace.
            e.printStackTrace();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }
}
