package com.talsatro.trip.jxp.examples.data;

import com.talsatro.trip.jxp.TdbException;
import com.talsatro.trip.jxp.data.TdbField;
import com.talsatro.trip.jxp.data.TdbFieldFetchType;
import com.talsatro.trip.jxp.data.TdbFieldTemplate;
import com.talsatro.trip.jxp.data.TdbRecord;
import com.talsatro.trip.jxp.data.TdbSearch;
import com.talsatro.trip.jxp.data.TdbSearchSet;
import com.talsatro.trip.jxp.data.TdbStructuredField;
import com.talsatro.trip.jxp.data.TdbTextField;
import com.talsatro.trip.jxp.database.TdbDatabaseDesign;
import com.talsatro.trip.jxp.examples.util.Console;
import com.talsatro.trip.jxp.examples.util.SessionFactory;
import com.talsatro.trip.jxp.session.TdbSession;

/**
 * This example performs a search based on a query read from the console and retrieves a preformatted virtual field.
 * 
 * It uses the search handle to execute a CCL search command and prints the retrieved records to stdout.
 * 
 */
public class FormattedValues
{
    /**
     * The session opens during field initialization, which is why the otherwise empty constructor
     * declares TdbException.
     */
    private TdbSession m_session = SessionFactory.newInstance("**** FormattedValues example ****", false);
    private TdbDatabaseDesign m_db;
    private TdbSearch m_searchHandler;

    public FormattedValues() throws TdbException
    {
    }

    /**
     * Must be called before search; until then the search handler and database design are null.
     */
    public void initialize(String database) throws TdbException
    {
        m_searchHandler = new TdbSearch(m_session);
        m_db = new TdbDatabaseDesign(m_session);
        m_db.get(database);
    }

    public void search(String qry, int maxRecords) throws TdbException
    {
        int recordIdx = 0;

        // Use a simple record template
        TdbRecord template = null;
        template = new TdbRecord(m_session, m_db, false);
        template.addToTemplate("PERSON");
        template.addToTemplate("SPEAKER");

        // Add a virtual field fetched as its formatted value
        TdbFieldTemplate virtualField = new TdbFieldTemplate("SHORT", TdbFieldFetchType.FormattedValue, 0);
        template.addToTemplate(virtualField);
        // Automatic templates are turned off so that only PERSON, SPEAKER and the formatted SHORT
        // field are fetched.
        m_searchHandler.setAutomaticRetrievalTemplate(false);
        m_searchHandler.setRetrievalTemplate(template);

        // Open the database
        m_searchHandler.execute("BASE " + m_db.getName());

        // Perform the search
        if (qry != null)
        {
            m_searchHandler.clear();
            m_searchHandler.execute("FIND " + qry);
        }

        // Get and print the records
        TdbSearchSet searchSet = m_searchHandler.getLastSearchSet();
        // With a null query no FIND runs, so this is the set left by the BASE command, reported by
        // main as the database search set.
        for (TdbRecord rec : searchSet)
        {
            System.out.print("\nRecord #");
            System.out.println(Integer.toString(rec.getRecordId()));
            for (TdbField f : rec.getHead().fields())
            {
                System.out.print(f.getName());
                System.out.print(": ");
                // Structured fields print their subfields comma-separated on one line, and text
                // fields print their text on the following line. Any other field type prints only
                // its name without a newline.
                if (f instanceof TdbStructuredField)
                {
                    boolean bFirstSubfield = true;
                    for (String subfield : f.values())
                    {
                        if (bFirstSubfield)
                        {
                            bFirstSubfield = false;
                        } else
                        {
                            System.out.print(", ");
                        }
                        System.out.print(subfield);
                    }
                    System.out.println();
                }
                else if (f instanceof TdbTextField)
                {
                    TdbTextField txtField = (TdbTextField) f;

                    System.out.println();
                    System.out.println(txtField.getText());
                }
            }
            // The limit is checked after a record is printed, so a maximum of zero or less still
            // shows the first record.
            System.out.println();
            // Limit the number of records
            if (++recordIdx >= maxRecords)
                break;
        }

        // Clears the handler after iterating so its search set is not carried into a later search.
        m_searchHandler.clear();
    }

    /**
     * application entry point for the formatted values example
     * 
     * @param args
     *            command line arguments, not supported for this example
     */
    public static void main(String[] args)
    {
        try
        {
            FormattedValues app = new FormattedValues();
            Console stdin = new Console();
            String db = null;
            String qry = null;
            int maxRecords = 0;

            app.initialize("ALICE");
            qry = stdin.readln("Query (omit \"FIND\" or \"FUZZ\" keyword)", null);
            if (null == qry)
                System.out.println("Using the database search set\n");
            maxRecords = stdin.readint("Max records to retrieve (3)", 3, true);
            app.search(qry, maxRecords);
        }

        catch (TdbException e)
        {
            System.out.println(e.getDebugMessage());
        }
    }
}
