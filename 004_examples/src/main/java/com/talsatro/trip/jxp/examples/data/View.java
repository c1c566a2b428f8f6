package com.talsatro.trip.jxp.examples.data;

import com.talsatro.trip.jxp.TdbException;
import com.talsatro.trip.jxp.TdbFieldType;
import com.talsatro.trip.jxp.data.TdbFieldTemplate;
import com.talsatro.trip.jxp.data.TdbRecord;
import com.talsatro.trip.jxp.data.TdbRendition;
import com.talsatro.trip.jxp.data.TdbRenditionType;
import com.talsatro.trip.jxp.data.TdbStringField;
import com.talsatro.trip.jxp.examples.util.Console;
import com.talsatro.trip.jxp.examples.util.SessionFactory;
import com.talsatro.trip.jxp.logging.TdbConsoleLogger;
import com.talsatro.trip.jxp.session.TdbSession;

/**
 * This class demonstrates TRIPview object usage: files are stored in a
 * string field with a text field as extraction target, and can be
 * retrieved either as stored or as a rendition.
 * The example will ask for parameters every cycle.
 */
public class View {
    private TdbSession m_session = SessionFactory.newInstance(
        "**** TRIPview example ****", false);
    
    /**
     * Constructor - logs in then sets the activity log to the console.
     * @throws TdbException TRIP/Java exception.
     */
    public View() throws TdbException {
        // Activity from this session is logged to the console for every later operation.
        m_session.setActivityLog(new TdbConsoleLogger(true));
    }
    
    /**
     * Stores or retrieves the rendition of the file specified by the user.
     * @param  dbname The name of the database.
     * @param  strfield String field to hold the file content.
     * @param  txtfield Text field to hold the extracted text.
     * @throws Exception Thrown in case of an unexpected error.
     */
    public void process(String dbname, String strfield, String txtfield) 
            throws Exception {
        boolean brk = false;
        // The loop runs until a mode other than 0 or 1 is entered, or a retrieval asks for a
        // rendition outside 0 to 2.
        while (! brk) {
            // Each cycle starts with a new record bound to the database.
            TdbRecord rec = new TdbRecord(m_session);
            rec.setDatabaseName(dbname);
            
            Console stdin = new Console();
            int mode = stdin.readint("Mode (0 = store, 1 = retrieve)", 0, true);
            switch (mode) {
                case 0:
                    // Store
                    String name;
                    
                    TdbStringField fld; 
                    for (name = null; name == null; name = stdin.readln("File name", null));
                    // The field is created as a string field, which makes the cast valid.
                    fld = (TdbStringField)rec.getHead().createField(strfield, 
                        TdbFieldType.StringField);
                    fld.copyFromFile(name);
                    // Text extracted from the stored file goes to txtfield.
                    fld.setExtractionTarget(txtfield);
                    rec.commit();
                break;
                case 1:
                    // Retrieve :
                    int recnr = stdin.readint("Record #", 1, true);
                    int rend = stdin.readint("Rendition (0-none, 1-HTML, 2-MHT)", 0, true);
                    Object o = null;
                    
                    // 0 fetches the content as stored, 1 basic HTML, 2 MIME-encoded HTML. Any
                    // other value ends the loop without retrieving anything.
                    switch (rend) {
                        case 1:
                            o = new TdbRendition(strfield, 
                                TdbRenditionType.BasicHTML);
                            break;
                        case 2:
                            o = new TdbRendition(strfield, 
                                TdbRenditionType.MimeEncodedHtml);
                            break;
                        case 0:
                            o = new TdbFieldTemplate(strfield);
                            break;
                        default:
                            brk = true;
                    }
                    
                    if (!brk) {
                        rec.setRecordId(recnr);
                        rec.addToTemplate((TdbFieldTemplate)o);
                        rec.get();
                        for (name = null; name == null; name = stdin.readln("File name", null));
                        TdbStringField str = 
                            (TdbStringField)rec.getHead().getField(strfield);
                        str.copyToFile(name);
                    }
                    break;
                default:
                    brk = true;
            }
        }
        // Logout runs only after the loop ends normally.
        m_session.logout();
    }
    
    /**
     * Main entry point.
     */
    public static void main(String[] args) {
        try {
            View vw = new View();
            Console stdin = new Console();
            
            String db = null;
            String str = null;
            String txt = null;
            
            // Each of the three names is mandatory; a null answer repeats its prompt.
            for (; db == null; db = stdin.readln("Database", null));
            for (; str == null; str = stdin.readln("String field", null));
            for (; txt == null; txt = stdin.readln("Text field", null));
            
            vw.process(db, str, txt);
        } catch (TdbException e) {
            System.out.println(e.getDebugMessage());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
