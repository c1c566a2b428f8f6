package com.talsatro.trip.jxp.examples.database;

import com.talsatro.trip.jxp.TdbControlObject;
import com.talsatro.trip.jxp.TdbException;
import com.talsatro.trip.jxp.database.TdbDatabaseClusterDesign;
import com.talsatro.trip.jxp.database.TdbDatabaseDesign;
import com.talsatro.trip.jxp.database.TdbFieldDesign;
import com.talsatro.trip.jxp.examples.util.Console;
import com.talsatro.trip.jxp.examples.util.SessionFactory;
import com.talsatro.trip.jxp.session.TdbSession;

import java.util.List;

/**
 * This example class shows how to retrieve and show information about a
 * database cluster.
 */
public class ShowCluster {

   /**
    * Prints padding spaces on stdout.
    * @param size Number of spaces
    */
   private static void printPadding(int size) {
      // A size of zero or less prints nothing. Strings longer than the column are therefore not
      // cut and push later columns right.
      for (int i = 0; i < size; i++)
         System.out.print(" ");
   }

   /**
    * Prints string on stdout, right-padded to given length.
    * @param str String to right-pad and display
    * @param size Desired length of right-padded string
    */
   private static void printRightPadded(String str, int size) {
      System.out.print(str);
      // For example printRightPadded("ABC", 5) prints "ABC" followed by two spaces;
      // printLeftPadded puts the spaces first.
      printPadding(size - str.length());
   }

   /**
    * Prints left-padded string on stdout.
    * @param str String to left-pad and display
    * @param size Desired length of left-padded string
    */
   private static void printLeftPadded(String str, int size) {
      printPadding(size - str.length());
      System.out.print(str);
   }

   /**
    * Program entry point
    */
   public static void main(String[] args) {
      String dbname;
      TdbSession session = null;

      try {
         session = SessionFactory.newInstance("**** Show Cluster ****", false);
         Console stdin = new Console();

         // Get name of cluster to show
         dbname = "";
         // Asks again until a non-blank cluster name is entered.
         while (dbname.length() == 0)
            dbname = stdin.readln("Cluster Name", "");

         // Let user select what to show
         int option = selectOption(stdin);

         // Execute selected option
         switch (option) {
         // selectOption only returns values 1 to 4, each handled by one case.
         case 1: // Use get(), nonresolved
            showStandardClusterDesign(session, stdin, dbname);
            break;
         case 2: // Use get(), resolved
            showResolvedClusterDesign(session, stdin, dbname);
            break;
         case 3: // Use getMemberDesigns()
            showClusterDbDesigns(session, stdin, dbname);
            break;
         case 4: // Use getCommonFields()
            showCommonFields(session, stdin, dbname);
            break;
         default:
            System.out.println("WARNING: Unhandled option selected");
            break;
         }

         session.logout();
         // Cleared after logout so the catch block only logs out a session that is still open.
         session = null;
      }
      catch (Exception e) {
         e.printStackTrace();
         // Errors from this logout are ignored so the original stack trace stays the reported
         // error.
         if (session != null) {
            try {
               session.logout();
            }
            catch (Exception e1) {
               // Ignore errors after exception...
            }
         }
      }
   }

   /**
    * Let user select what to show
    * @param stdin Console to use
    * @return Selected option, between 1 and 4
    */
   private static int selectOption(Console stdin) throws TdbException {
      int option;
      String optstr;

      System.out.println("Select information to show:");
      System.out.println("  [1] Cluster design as stored in CONTROL");
      System.out.println("  [2] Cluster design with all databases resolved");
      System.out.println("  [3] Database designs for all databases in the cluster");
      System.out.println("  [4] Fields common to all databases in the cluster");
      System.out.println();

      // Starting at 0 forces at least one prompt. Blank input returns 1. A number outside 1 to 4
      // asks again without a message; text that is not a number prints a hint first.
      option = 0;
      while (option < 1 || option > 4) {
         optstr = stdin.readln("Option [1-4]", "1").trim();
         if (optstr.length() == 0)
            return 1;
         try {
            option = Integer.parseInt(optstr);
         }
         catch (NumberFormatException x) { // Invalid input. Not a number.
            option = 0;
            System.out.println("\nPlease enter an integer between 1 and 4!\n");
         }
      }

      return option;
   }

   /**
    * Retrieves and shows standard cluster info.
    * @param session Session to use
    * @param stdin Console to use
    * @param name Name of cluster to show
    * @throws Exception On errors
    */
   private static void showStandardClusterDesign(TdbSession session, Console stdin, String name) throws Exception {
      TdbDatabaseClusterDesign clu = new TdbDatabaseClusterDesign(session);
      long startTime, retrTime;

      // Retrieval time covers only the server call. Rendering time runs from its end until all
      // rows are printed.
      startTime = System.currentTimeMillis();
      clu.get(name);
      retrTime = System.currentTimeMillis();

      System.out.println();
      System.out.println("STANDARD CLUSTER DESIGN INFORMATION");
      System.out.println();

      printMemberInfo(clu);

      System.out.println("RETRIEVAL TIME: " + Long.toString(retrTime - startTime) + " ms");
      System.out.println("RENDERING TIME: " + Long.toString(System.currentTimeMillis() - retrTime) + " ms");
      System.out.println();
   }

   /**
    * Retrieves and show resolved cluster design info.
    * @param session Session to use
    * @param stdin Console to use
    * @param name Name of cluster to show
    * @throws Exception On errors
    */
   private static void showResolvedClusterDesign(TdbSession session, Console stdin, String name) throws Exception {
      TdbDatabaseClusterDesign clu = new TdbDatabaseClusterDesign(session);
      long startTime, retrTime;

      startTime = System.currentTimeMillis();
      // The second argument asks for the design with all member databases resolved, unlike the
      // plain get() in option 1.
      clu.get(name, true);
      retrTime = System.currentTimeMillis();

      System.out.println();
      System.out.println("RESOLVED CLUSTER DESIGN INFORMATION");
      System.out.println();

      printMemberInfo(clu);

      System.out.println("RETRIEVAL TIME: " + Long.toString(retrTime - startTime) + " ms");
      System.out.println("RENDERING TIME: " + Long.toString(System.currentTimeMillis() - retrTime) + " ms");
      System.out.println();
   }

   /**
    * Shows member information about a cluster.
    * @param clu Cluster object to get information from
    * @throws TdbException On error
    */
   private static void printMemberInfo(TdbDatabaseClusterDesign clu) throws TdbException {
      // Column widths are 18 for the name, 10 for the type, 12 right-aligned for the record count,
      // then two spaces. This matches the 16, 8 and 12 dashes plus gaps in the header.
      System.out.println("Member            Type           Records  Creation Date");
      System.out.println("----------------  --------  ------------  --------------------");
      for (TdbControlObject o : clu.members()) {
         printRightPadded(o.getName(), 18);
         if (o.isCluster())
            printRightPadded("CLUSTER", 10);
         else if (o.isThesaurus())
            printRightPadded("THESAURUS", 10);
         else
            printRightPadded("DATABASE", 10);
         printLeftPadded(Integer.toString(o.getDatabaseRecordCount()), 12);
         printPadding(2);
         // Creation date and time are printed as returned, without dateform formatting.
         System.out.print(o.getCreateDate());
         System.out.print(" ");
         System.out.println(o.getCreateTime());
      }
      System.out.println();
   }

   /**
    * Retrieves and show info about databases in a cluster.
    * @param session Session to use
    * @param stdin Console to use
    * @param name Name of cluster to show
    * @throws Exception On errors
    */
   private static void showClusterDbDesigns(TdbSession session, Console stdin, String name) throws Exception {
      TdbDatabaseClusterDesign clu = new TdbDatabaseClusterDesign(session);
      long startTime, retrTime;

      startTime = System.currentTimeMillis();
      // getMemberDesigns() looks the cluster up by name, so no prior get() is needed.
      List<TdbDatabaseDesign> dbs = clu.getMemberDesigns(name);
      retrTime = System.currentTimeMillis();

      System.out.println();
      System.out.println("CLUSTERED DATABASE DESIGN INFORMATION");
      System.out.println();

      // Print information about each database
      System.out.println("Name              Type      Fields  Record Count");
      System.out.println("----------------  --------  ------  ------------");
      for (TdbDatabaseDesign db : dbs) {
         // Database names are shown in upper case; the type column shows XML before GRAPH when
         // both flags are set.
         printRightPadded(db.getName().toUpperCase(), 18);
         if (db.isXmlEnabled())
            printRightPadded("XML", 10);
         else if (db.isGraph())
            printRightPadded("GRAPH", 10);
         else
            printRightPadded("NORMAL", 10);
         printLeftPadded(Integer.toString(db.fields().size()), 6);
         printPadding(2);
         printLeftPadded(Integer.toString(db.getRecordCount()), 12);
         System.out.println();
      }
      System.out.println();
      System.out.println("RETRIEVAL TIME: " + Long.toString(retrTime - startTime) + " ms");
      System.out.println("RENDERING TIME: " + Long.toString(System.currentTimeMillis() - retrTime) + " ms");
      System.out.println();
   }

   /**
    * Shows fields that are common to all databases in a cluster.
    * @param session Session to use
    * @param stdin Console to use
    * @param name Name of cluster to show
    * @throws Exception On errors
    */
   private static void showCommonFields(TdbSession session, Console stdin, String name) throws Exception {
      TdbDatabaseClusterDesign clu = new TdbDatabaseClusterDesign(session);
      long startTime, retrTime;

      startTime = System.currentTimeMillis();
      List<TdbFieldDesign> fields = clu.getCommonFields(name);
      retrTime = System.currentTimeMillis();

      System.out.println();
      System.out.println("COMMON CLUSTER FIELDS INFORMATION");
      System.out.println();

      System.out.println("Field Name          Field Type          IsPartField");
      System.out.println("------------------- ------------------- -----------");
      for (TdbFieldDesign fd : fields) {
         // Name and type each take 20 columns, matching the 19 dashes plus one space in the
         // header.
         printRightPadded(fd.getName(), 20);
         printRightPadded(fd.getType(), 20);
         System.out.print(fd.isPartField() ? "Yes" : "No");
         System.out.println();
      }
      System.out.println();

      System.out.println("RETRIEVAL TIME: " + Long.toString(retrTime - startTime) + " ms");
      System.out.println("RENDERING TIME: " + Long.toString(System.currentTimeMillis() - retrTime) + " ms");
      System.out.println();
   }
}
