package com.talsatro.trip.jxp.examples.database;

import com.talsatro.trip.jxp.database.TdbDatabaseDesign;
import com.talsatro.trip.jxp.database.TdbFieldDesign;
import com.talsatro.trip.jxp.examples.util.Console;
import com.talsatro.trip.jxp.examples.util.SessionFactory;
import com.talsatro.trip.jxp.session.TdbDateform;
import com.talsatro.trip.jxp.session.TdbSession;

/** ShowDesign displays the design information for an existing database. */
public class ShowDesign {
   /** Prints padding spaces on stdout.
    * @param size Number of spaces
    */
   private static void printPadding(int size) {
      for (int i = 0; i < size; i++)
         System.out.print(" ");
   }

   /** Prints string on stdout, right-padded to given length.
    * @param str String to right-pad and display
    * @param size Desired length of right-padded string
    */
   private static void printRightPadded(String str, int size) {
      System.out.print(str);
      printPadding(size - str.length());
   }

   /** Prints left-padded string on stdout.
    * @param str String to left-pad and display
    * @param size Desired length of left-padded string
    */
   private static void printLeftPadded(String str, int size) {
      printPadding(size - str.length());
      System.out.print(str);
   }

   /** Program entry point.
    * @param args Not used
    */
   public static void main(String[] args) {
      try {
         TdbSession session = SessionFactory.newInstance("**** Show Database ****", false);
         TdbDatabaseDesign db = new TdbDatabaseDesign(session);
         Console stdin = new Console();

         // Get name of DB to show
         String dbname = stdin.readln("Database Name", "");
         // A blank database name ends the program without showing anything.
         if (dbname.length() == 0)
            return;

         // The design must be loaded before any getter below is read.
         db.get(dbname);

         // Use the session's current dateform for formatting
         TdbDateform df = session.getCurrentDateform();

         // Print first portion of information
         System.out.println();
         System.out.println("Data base:     " + db.getName().toUpperCase());
         System.out.println("Owner:         " + db.getOwnerName().toUpperCase());
         System.out.println("XML Enabled:   " + (db.isXmlEnabled() ? "Yes" : "No"));
         System.out.println("Record count:  " + db.getRecordCount());
         // An empty timestamp means the event never happened and shows as n/a. Only non-empty
         // values go through the session dateform.
         System.out.println("Last updated:  " + (db.getLastUpdate().length() > 0 ? df.formatTimestamp(db.getLastUpdate()) : "n/a"));
         System.out.println("Last indexed:  " + (db.getLastIndex().length() > 0 ? df.formatTimestamp(db.getLastIndex()) : "n/a"));
         System.out.println("Language:      " + db.getLanguage());
         System.out.println("Character set: " + db.getCharacterSet());
         System.out.println("Folding class: " + db.getFoldingClass());

         System.out.println();
         System.out.println("Field Nr Field Name          Field Type          Indexed");
         System.out.println("-------- ------------------- ------------------- -------");
         for (TdbFieldDesign fd : db.fields()) {
            // The number is right-aligned in 5 columns followed by 4 spaces. Together these 9
            // columns match "Field Nr" and the space after it in the header.
            printLeftPadded(Integer.toString(fd.getNumber()), 5);
            printPadding(4);
            // Name and type each take 20 columns, matching the 19 dashes plus one space in the
            // header.
            printRightPadded(fd.getName(), 20);
            printRightPadded(fd.getType(), 20);
            System.out.print(fd.isIndexed() ? "Yes" : "No");
            System.out.println();
         }

         session.logout();
      }
      catch (Exception e) {
         // Any error, including one from get() for an unknown database, ends the program with a
         // stack trace.
         e.printStackTrace();
      }
   }
}
