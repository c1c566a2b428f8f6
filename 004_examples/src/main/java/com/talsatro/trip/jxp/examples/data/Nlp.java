/*
 * Interactive console example that runs natural-language analysis on one stored record and prints
 * what it wrote back. The main method asks for a database, a record id, input text or phrase
 * fields, and a keyword field, metadata mapping or both, passing each choice to a helper on one
 * Nlp instance. setDatabase must run before setRecord, because the record is built against m_db,
 * and setRecord must run before any NLP helper, because they all use m_nlp. Each output field name
 * is collected in m_allOutputFields. process commits the record, then fetches and prints exactly
 * those fields.
 */
package com.talsatro.trip.jxp.examples.data;

import com.talsatro.trip.jxp.TdbException;
import com.talsatro.trip.jxp.TdbFieldType;
import com.talsatro.trip.jxp.data.TdbComponent;
import com.talsatro.trip.jxp.data.TdbField;
import com.talsatro.trip.jxp.data.TdbNlpInfo;
import com.talsatro.trip.jxp.data.TdbRecord;
import com.talsatro.trip.jxp.database.TdbDatabaseDesign;
import com.talsatro.trip.jxp.database.TdbFieldDesign;
import com.talsatro.trip.jxp.examples.util.Console;
import com.talsatro.trip.jxp.examples.util.SessionFactory;
import com.talsatro.trip.jxp.logging.TdbConsoleLogger;
import com.talsatro.trip.jxp.session.TdbSession;

import java.util.ArrayList;

/**
 * This example shows how to use TDB Natural Language Processing (NLP) to fill a
 * set of output fields in a record with automatically generated keywords and/or
 * metadata.
 */
public class Nlp
{
    //-----------------------------------------
    // Private Data Members
    //-----------------------------------------

    private TdbSession          m_session;
    /**
     * Null until setDatabase runs; setRecord and both field-type checks dereference it.
     */
    private TdbDatabaseDesign   m_db;
    private TdbRecord           m_rec;
    /**
     * Taken from the fetched record in setRecord; every configuration helper writes to it.
     */
    private TdbNlpInfo          m_nlp;

    private int                 m_inputFieldCount = 0;
    /**
     * Counts only fields added through mapMetadataField, not keyword or tuple fields; main uses it
     * to decide when a blank category may end entry.
     */
    private int                 m_outputFieldCount = 0;
    /**
     * Output field names in the order they were registered; process both adds them to the
     * retrieval template and prints them in this order.
     */
    private ArrayList<String>   m_allOutputFields = new ArrayList<String>();


    //-----------------------------------------
    // Construction/initialization
    //-----------------------------------------

    public Nlp() throws TdbException
    {
        // Created in the constructor, so a connection failure surfaces as a TdbException from new
        // Nlp() and reaches main's handler.
        m_session = SessionFactory.newInstance("**** TRIPnlp example ****", false);
    }


    //-----------------------------------------
    // Private helper methods
    //-----------------------------------------

    private void setDatabase(String dbname) throws TdbException
    {
        m_db = new TdbDatabaseDesign(m_session);
        // Loads the design for the named database; setRecord binds the record to this design.
        m_db.get(dbname);
    }


    private void setRecord(int rid) throws TdbException
    {
        // Built against the current m_db, so setDatabase must already have run.
        m_rec = new TdbRecord(m_session, m_db, false);
        m_rec.setRecordId(rid);
        // Fetches the stored record by id before its NLP info is read.
        m_rec.get();

        // Replaced on every call, so settings made on an earlier record's NLP info do not carry
        // over.
        m_nlp = m_rec.getNlpInfo();
    }


    private void addInputField(String fieldname) throws TdbException
    {
        m_nlp.addInputField(fieldname);
        // The count rises only after addInputField returns; if it throws, the exception goes to
        // main and the count is unchanged.
        ++m_inputFieldCount;
    }


    private int getInputFieldCount()
    {
        return m_inputFieldCount;
    }


    private void setKeywordField(String fieldname) throws TdbException
    {
        m_nlp.setKeywordField(fieldname);
        m_allOutputFields.add(fieldname);

        // Registering a keyword field also turns keyword extraction on, so the caller needs no
        // separate switch.
        m_nlp.setExtractKeywords(true);
    }


    private void setMetadataOutputType(TdbNlpInfo.FieldMappingType mapType)
    {
        // main sets this before choosing between the tuple pair and per-category fields, so the
        // mapping type matches the fields that follow.
        m_nlp.setFieldMapping(mapType);
    }


    private void setTupledCategoryFields(String namefield, String valuefield) throws TdbException
    {
        m_nlp.setMetadataTupleFields(namefield, valuefield);
        m_allOutputFields.add(namefield);
        m_allOutputFields.add(valuefield);

        // Metadata extraction is enabled only here and in the tuple path; the per-category path
        // relies on the mapping calls alone.
        m_nlp.setExtractMetadata(true);
    }


    private void mapMetadataField(String category, String fieldname) throws TdbException
    {
        // The same field can be mapped for several categories; each call adds another entry to the
        // output list and the counter.
        m_nlp.mapMetadataField(category, fieldname);
        m_allOutputFields.add(fieldname);
        ++m_outputFieldCount;
    }


    private int getOutputFieldCount()
    {
        return m_outputFieldCount;
    }


    private boolean isFieldOfType(String fieldname, TdbFieldType type)
    {
        // An unknown name yields null and the method returns false rather than throwing.
        TdbFieldDesign fd = m_db.getFieldByName(fieldname);
        return (null != fd) && (fd.getTypeId() == type);
    }


    private boolean isFieldOfTypes(String fieldname, TdbFieldType[] types)
    {
        // With an empty types array, or no field by that name, the result is false.
        TdbFieldDesign fd = m_db.getFieldByName(fieldname);
        if (null == fd)
            return false;
        for (TdbFieldType type : types)
        {
            if (type == fd.getTypeId())
                return true;
        }
        return false;
    }


    //-----------------------------------------
    // Execution
    //-----------------------------------------

    void process() throws TdbException
    {
        // Returns before any commit, so nothing is written when the NLP info reports it is not
        // enabled.
        if (!m_nlp.isEnabled())
        {
            System.out.println("Insufficient number of parameters specified to NLP info object.");
            System.out.println("ANALYSIS FAILED");
            return;
        }

        // Turn on logging
        m_session.setActivityLog(new TdbConsoleLogger(true));

        // An exception here skips the success message and is printed by main together with
        // ANALYSIS FAILED.
        m_rec.commit();

        System.out.println("\nANALYSIS SUCCEEDED\n");

        // Get newly filled data from database
        for (String fieldname : m_allOutputFields)
            m_rec.addToTemplate(fieldname);
        // The second fetch re-reads the record with the output fields added to the template, so
        // the printout shows the values stored after the commit.
        m_rec.get();

        // Show NLP results
        System.out.println("Analysis results are:\n");

        TdbComponent head = m_rec.getHead();
        for (String fieldname : m_allOutputFields)
        {
            TdbField fld = head.getField(fieldname);
            System.out.print(fld.getName() + ": ");
            // Values are joined with commas, so values A and B print as "name: A, B"; a field with
            // no values prints only its name.
            for (int i = 0; i < fld.getValueCount(); i++)
            {
                if (i > 0)
                    System.out.print(", ");
                System.out.print(fld.getValue(i));
            }
            // The extra newline leaves a blank line between fields.
            System.out.println("\n");
        }
    }


    //-----------------------------------------
    // Entry point
    //-----------------------------------------

    public static void main(String[] args)
    {
        try
        {
            Nlp                         prg                       = new Nlp();
            String                      db                        = null;
            String                      txt                       = null;
            String                      kwfld                     = null;
            // Default is tuples; it is overwritten only when metadata analysis is chosen.
            String                      outputType                = "T";
            boolean                     keywordAnalysis           = false;
            boolean                     metadataAnalysis          = false;
            // Input fields must be text or phrase fields; anything else is rejected by
            // isFieldOfTypes.
            TdbFieldType[]              validinput                = { TdbFieldType.PhraseField, TdbFieldType.TextField };
            TdbNlpInfo.FieldMappingType mapType                   = TdbNlpInfo.FieldMappingType.Tuples;

            // Create console handler
            Console stdin = new Console();

            // Get database
            for (; db == null; db = stdin.readln("Database", null))
                ;
            prg.setDatabase(db);

            // Get record
            int rid;
            do
            {
                // The default is 0, so a blank answer repeats the prompt; any value below 1 is
                // refused.
                rid = stdin.readint("Specify record id (RID) of record to process", 0, true);
            }
            while (rid < 1);
            prg.setRecord(rid);

            System.out.println("Specify one or more input fields (end with a blank line).");
            // Repeats while the last answer was a valid field or none has been added yet. Once one
            // field exists, a blank line or a rejected name, which is reset to null, ends the
            // loop. Example: one valid field, then a non-text name, exits after the warning.
            do
            {
                // Get next input field
                txt = stdin.readln("Input field (text or phrase)", null);
                if (null != txt)
                {
                    if (!prg.isFieldOfTypes(txt, validinput))
                    {
                        System.out.println("Please specify a text or phrase field!");
                        txt = null;
                    }
                    else
                        prg.addInputField(txt);
                }
            }
            while ((null != txt) || (prg.getInputFieldCount() == 0));

            do
            {
                // Both questions are asked on every pass; the loop repeats only when both answers
                // are false.
                keywordAnalysis = stdin.readbool("Keyword analysis", true, true);
                metadataAnalysis = stdin.readbool("Metadata analysis", true, true);

                if (!keywordAnalysis && !metadataAnalysis)
                    System.out.println("Choose one or both of keyword and metadata analysis!");
            }
            while (!keywordAnalysis && !metadataAnalysis);

            if (keywordAnalysis)
            {
                // Prompts until a phrase field is given; blank answers keep kwfld null and repeat.
                while (kwfld == null)
                {
                    kwfld = stdin.readln("Keyword output field", null);
                    if (kwfld != null)
                    {
                        if (!prg.isFieldOfType(kwfld, TdbFieldType.PhraseField))
                        {
                            System.out.println("Please specify a phrase field!");
                            kwfld = null;
                        }
                        else
                            prg.setKeywordField(kwfld);
                    }
                }
            }

            if (metadataAnalysis)
            {
                do
                {
                    // Blank input takes the default "T"; any answer other than T or F in either
                    // case is asked again.
                    outputType = stdin.readln("Metadata output [T]tuples or [F]fields", "T");
                }
                while (!outputType.equalsIgnoreCase("T") && !outputType.equalsIgnoreCase("F"));
                mapType = (outputType.equalsIgnoreCase("T")) ? TdbNlpInfo.FieldMappingType.Tuples : TdbNlpInfo.FieldMappingType.Fields;
                prg.setMetadataOutputType(mapType);

                if (mapType == TdbNlpInfo.FieldMappingType.Tuples)
                {
                    String tn = null, tv = null;
                    do
                    {
                        tn = stdin.readln("Phrase field for category names", null);
                        // A blank answer also leaves tn null, so the name field cannot be skipped.
                        if (null != tn && !prg.isFieldOfType(tn, TdbFieldType.PhraseField))
                        {
                            System.out.println("Please specify a phrase field!");
                            tn = null;
                        }
                    }
                    while (null == tn);

                    do
                    {
                        tv = stdin.readln("Phrase field for category values", null);
                        if (null != tv)
                        {
                            // The value field must be a phrase field and must differ from the name
                            // field, compared without regard to case.
                            if (!prg.isFieldOfType(tv, TdbFieldType.PhraseField))
                            {
                                System.out.println("Please specify a phrase field!");
                                tv = null;
                            }
                            else if (tv.equalsIgnoreCase(tn))
                            {
                                System.out.println("Please specify a different phrase field!");
                                tv = null;
                            }
                        }
                    }
                    while (null == tv);
                    // Both tuple fields are registered together only after both pass validation.
                    prg.setTupledCategoryFields(tn, tv);
                }
                else
                {
                    System.out.println("Specify one or more output fields (end with a blank category).");
                    while (true)
                    {
                        String catname = null;
                        String catfield = null;

                        // Blank category names are refused until at least one field is mapped;
                        // after that, a blank name ends entry at the following check.
                        do
                        {
                            // Get next category name
                            catname = stdin.readln("Category name", null);
                        }
                        while ((catname == null) && (prg.getOutputFieldCount() <= 0));

                        if ((catname == null) && (prg.getOutputFieldCount() > 0))
                            break;

                        // Keeps reading fields for the current category until a blank line. A
                        // rejected name is also reset to null and returns to the category prompt,
                        // so a category may end up with no field.
                        do
                        {
                            // Get next field for the category
                            catfield = stdin.readln("Field for category values", null);
                            if (catfield != null)
                            {
                                if (!prg.isFieldOfType(catfield, TdbFieldType.PhraseField))
                                {
                                    System.out.println("Please specify a phrase field!");
                                    catfield = null;
                                }
                                else
                                    prg.mapMetadataField(catname, catfield);
                            }
                        }
                        while (catfield != null);
                    }
                }
            }

            // Execute analysis and show results
            prg.process();
        }
        catch (TdbException e)
        {
            // Library errors print their debug message; any other exception prints a stack trace
            // in the handler below.
            System.out.println(e.getDebugMessage());
            System.out.println("\nANALYSIS FAILED");
        }
        catch (Exception e)
        {
            e.printStackTrace();
            System.out.println("\nANALYSIS FAILED");
        }
    }

}
