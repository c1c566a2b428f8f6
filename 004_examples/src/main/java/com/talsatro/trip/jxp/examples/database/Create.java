package com.talsatro.trip.jxp.examples.database;

import com.talsatro.trip.jxp.TdbMessageProvider;
import com.talsatro.trip.jxp.TdbTripFeature;
import com.talsatro.trip.jxp.database.TdbDatabaseDesign;
import com.talsatro.trip.jxp.database.TdbFieldDesign;
import com.talsatro.trip.jxp.examples.util.Console;
import com.talsatro.trip.jxp.examples.util.SessionFactory;
import com.talsatro.trip.jxp.session.TdbSession;

/** Create defines a new database and stores its design on the server.
 * The database is created with the UTF character set, optionally
 * as an XML or graph database, and with the fields entered by the user.
 */
public class Create {
   /** Displays all messages pending in a message provider.
    * The function automatically resets the pending message list
    * after the messages have been shown.
    * @param prv The message provider to use
    */
   private static void showMessages(TdbMessageProvider prv) {
      for (String msg : prv.messageList())
         System.out.println(msg);
      prv.resetMessages();
   }

   /**Program entry point */
   public static void main(String[] args) {
      try {
         TdbSession session = SessionFactory.newInstance("**** Create Database ****", false);
         TdbDatabaseDesign db = new TdbDatabaseDesign(session);
         Console stdin = new Console();
         boolean added = false;

         // Get name of DB to create
         String dbname = stdin.readln("Database Name", "");
         // A blank database name ends the program before anything is stored.
         if (dbname.length() == 0)
            return;

         // Get the location of the database files
         String location = stdin.readln("File location (logical name)", "");
         if (location.length() == 0)
            return;

         // Set absolute file names = location:dbname.BAF/BIF/VIF
         db.setBafFile(location + ":" + dbname + ".BAF");
         // File names have the form location:dbname.ext, for example location DATA and name BOOKS
         // give DATA:BOOKS.BAF.
         db.setBifFile(location + ":" + dbname + ".BIF");
         db.setVifFile(location + ":" + dbname + ".VIF");
         // XML and graph are exclusive. The graph question is only asked when XML was declined and
         // the server supports graph databases.
         if (stdin.readbool("Create XML database?", false, true)) {
            db.setXmlEnabled(true);
         }
         else if (session.supportsFeature(TdbTripFeature.GraphDatabases) && stdin.readbool("Create graph database?", false, true)) {
            db.setGraph(true);
         }

         // Set the default values to database definition
         db.setCharacterSet("UTF");
         // The design is stored once without fields; a second put() below adds them.
         db.put(dbname);
         showMessages(db);

         // Enter all fields
         for ( ; ; ) {
            String fldname = stdin.readln("Field name (blank to finish)", "");
            if (fldname.length() == 0)
               break;

            String fldtype = stdin.readln("Field type", "");
            // A blank type also ends input, and the field name just entered is dropped.
            if (fldtype.length() == 0)
               break;

            TdbFieldDesign field = new TdbFieldDesign();
            field.setName(fldname);
            field.setType(fldtype);
            db.addField(field);
            added = true;
         }

         // Store the design again with the added fields
         if (added) {
            db.put(dbname);
            showMessages(db);
         }
         session.logout();
      }
      catch (Exception e) {
         e.printStackTrace();
      }
   }
}
