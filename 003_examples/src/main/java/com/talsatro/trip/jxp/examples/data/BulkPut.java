/*
 * Times how long it takes to fill one TEXT or PHRASE head field of a new record with many copies
 * of one string, and then to commit that record. main reads the database, the field name, the
 * value count and a bulk-or-single flag from the console and passes them to the setters, then
 * calls process. close must run last to log the session out. process looks up the field design and
 * refuses fields of other types. It then builds the value list, appends it by the path chosen
 * through m_optimized, and commits, printing the elapsed time after each of these three steps.
 */
package com.talsatro.trip.jxp.examples.data;

import com.talsatro.trip.jxp.TdbException;
import com.talsatro.trip.jxp.TdbFieldType;
import com.talsatro.trip.jxp.data.TdbField;
import com.talsatro.trip.jxp.data.TdbRecord;
import com.talsatro.trip.jxp.database.TdbDatabaseDesign;
import com.talsatro.trip.jxp.database.TdbFieldDesign;
import com.talsatro.trip.jxp.examples.util.Console;
import com.talsatro.trip.jxp.examples.util.SessionFactory;
import com.talsatro.trip.jxp.session.TdbSession;

import java.util.ArrayList;

/**
 * Stores a large collection of values in a TEXT or PHRASE field, either with a single call to
 * TdbField.appendValues() or with one call to TdbField.appendValue() per value, and prints the
 * time taken by each step.
 * 
 */
public class BulkPut
{
    /**
     * Open a session
     * 
     * @throws TdbException
     *             Thrown if TRIP fails for some reason
     */
    public BulkPut() throws TdbException
    {
        m_session = SessionFactory.newInstance("**** TRIPjxp TdbField.AppendValues example ****", false);
    }

    /**
     * Logs out at most once: m_session is set to null afterwards, so a second call does nothing.
     * Any logout exception is swallowed, so a failing logout does not throw out of main's finally
     * block.
     */
    void close()
    {
        if (m_session != null)
        {
            try
            {
                m_session.logout();
            }
            catch (Exception x)
            {
                // ignore exceptions while closing
            }
            m_session = null;
        }
    }

    private TdbSession m_session;
    private String m_database = null;
    private String m_textField = null;
    /**
     * Default count of values; main always overwrites it with the console answer.
     */
    private int m_maxValues = 100000;
    /**
     * True makes process use one appendValues call with the whole list; false makes it use one
     * appendValue call per value.
     */
    private boolean m_optimized = true;

    private void setDatabase(String db)
    {
        m_database = db;
    }

    private void setTextField(String tf)
    {
        m_textField = tf;
    }

    private void setMaxValues(int maxValues)
    {
        m_maxValues = maxValues;
    }

    private void setOptimized(boolean optimized)
    {
        m_optimized = optimized;
    }

    private void printElapsedTime(long startTime)
    {
        long elapsedMs = System.currentTimeMillis() - startTime;
        // Splits the milliseconds into whole seconds and a remainder, e.g. 12345 ms gives 12 and
        // 345, printed as 12.345 s; %03d pads the remainder so 1045 ms prints as 1.045 s, not 1.45
        // s.
        long secTime = elapsedMs / 1000;
        long msecTime = elapsedMs - secTime * 1000;
        System.out.println("... " + Long.toString(secTime) + "." + String.format("%03d", msecTime) + " s");
    }

    public void process() throws Exception
    {
        TdbRecord rec = null;
        TdbDatabaseDesign db = new TdbDatabaseDesign(m_session);
        db.get(m_database);
        TdbFieldDesign fdes = db.getFieldByName(m_textField);
        // A name that is not in the design gives null here; process then only prints an error and
        // returns before any record is created.
        if (fdes == null)
        {
            System.out.println("ERROR: Specified field does not exist: " + m_textField);
            return;
        }

        if (fdes.getTypeId() != TdbFieldType.TextField && fdes.getTypeId() != TdbFieldType.PhraseField)
        {
            System.out.println("ERROR: The field is not TEXT or PHRASE: " + m_textField);
            return;
        }

        rec = new TdbRecord(m_session, db, false);
        // The values are added to this field object in the record's head, so nothing reaches the
        // database until commit below.
        TdbField fld = rec.getHead().createField(fdes);
        System.out.println("Preparing data collection to store");
        long starttime = System.currentTimeMillis();
        String msg = "unde omnis iste natus error sit voluptatem accusantium";
        // Capacity is preset to the count so the list does not regrow while it fills; a negative
        // count throws IllegalArgumentException here, which main's generic handler prints.
        ArrayList<String> values = new ArrayList<String>(m_maxValues);
        for (int i = 0; i < m_maxValues; i++)
        {
            values.add(msg);
        }
        printElapsedTime(starttime);
        System.out.println("Adding " + Integer.toString(m_maxValues) + " values to the record");
        starttime = System.currentTimeMillis();
        // Both branches append m_maxValues copies of msg and differ only in the number of library
        // calls, which is what the printed timings compare; the list is built and timed even when
        // the per-value branch ignores it.
        if (m_optimized)
        {
            fld.appendValues(values);
        }
        else
        {
            for (int i = 0; i < m_maxValues; i++)
            {
                fld.appendValue(msg);
            }
        }
        printElapsedTime(starttime);
        System.out.println("Comitting the record");
        starttime = System.currentTimeMillis();
        rec.commit();
        printElapsedTime(starttime);
        System.out.println("Record " + Integer.toString(rec.getRecordId()) + " comitted to the database");
    }

    /**
     * application entry point for the bulk put example
     * 
     * @param args
     *            command line arguments, not supported for this example
     */
    public static void main(String[] args)
    {
        BulkPut program = null;
        try
        {
            program = new BulkPut();
            String db = null;
            String txt = null;
            String pname = null;
            String pval = null;

            Console stdin = new Console();

            System.out.println("This sample assumes a database design without record names and with no");
            System.out.println("mandatory fields. It must have at least one head field of type TEXT or ");
            System.out.println("PHRASE that allows an unlimited max number of values.");
            System.out.println();

            // The prompt repeats for as long as readln returns null, so setDatabase never receives
            // null.
            while (db == null)
            {
                db = stdin.readln("Database to add a record to", null);
            }
            program.setDatabase(db);

            while (txt == null)
            {
                txt = stdin.readln("Text or phrase field", null);
            }
            program.setTextField(txt);

            program.setMaxValues(stdin.readint("Nr of values to store", 100000, true));
            program.setOptimized(stdin.readbool("Optimized preparation", true, true));
            program.process();
        }
        catch (TdbException e)
        {
            // TRIP errors print their debug message, while any other exception prints a stack
            // trace; close runs in either case.
            System.out.println();
            System.out.println("[ERROR]");
            System.out.println(e.getDebugMessage());
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            // program is null when the constructor threw, so there is no session to log out.
            if (null != program)
            {
                program.close();
                program = null;
            }
        }
    }
}
