/*
 * Interactive console tool that runs one cluster operation per launch. It reads an operation
 * letter, then a cluster name for every operation except list, and loads that cluster's design
 * from the server unless a new cluster is being created. For add and remove it also reads a member
 * name. The operation then runs on the single TdbDatabaseClusterDesign object, its pending
 * messages are printed, and the session logs out. Any exception ends the run with a stack trace.
 */
package com.talsatro.trip.jxp.examples.database;

import com.talsatro.trip.jxp.TdbControlObject;
import com.talsatro.trip.jxp.TdbException;
import com.talsatro.trip.jxp.TdbMessageProvider;
import com.talsatro.trip.jxp.control.TdbDatabaseList;
import com.talsatro.trip.jxp.database.TdbDatabaseClusterDesign;
import com.talsatro.trip.jxp.examples.util.Console;
import com.talsatro.trip.jxp.examples.util.SessionFactory;
import com.talsatro.trip.jxp.session.TdbSession;

/** ClusterAdm is a demo application to administrate clusters. */
public class ClusterAdm {
   /** Displays all messages pending in a message provider.
    * The function automatically resets the pending message list
    * after the messages have been shown.
    * @param prv The message provider to use
    */
   private static void showMessages(TdbMessageProvider prv) {
      // Messages are printed before resetMessages, so the list is read while it still holds them.
      for (String msg : prv.messageList())
         System.out.println(msg);
      prv.resetMessages();
   }

   /** Lists all existing clusters.
    * @param session The session to use
    * @throws TdbException normally in case of server error
    */
   private static void listClusters(TdbSession session) throws TdbException {
      // Walks every control object in the server's database list; only clusters are printed.
      TdbDatabaseList dbl = new TdbDatabaseList(session);
      for (TdbControlObject o : dbl)
         if (o.isCluster())
            System.out.println(o.getName());
   }

   /** Runs the ClusterAdm demo application.
    * @param args Not used
    */
   public static void main(String[] args) {
      try {
         TdbSession session = SessionFactory.newInstance("**** Cluster Administration ****", false);
         TdbDatabaseClusterDesign cluster = new TdbDatabaseClusterDesign(session);
         Console stdin = new Console();
         String cname = "";
         String mname = "";
         String op;
         char cOp;

         // Repeats only on empty or invalid input; after the first valid operation the method logs
         // out and returns.
         for ( ; ; ) {
            op = stdin.readln("L(ist),S(how),C(reate),D(elete),A(dd),R(emove)", "");
            if (op.length() == 0)
               continue;

            // Only the first character counts and case is ignored, so "list" and "l" both select
            // L.
            cOp = Character.toUpperCase(op.charAt(0));
            if (cOp == 'L' || cOp == 'C' || cOp == 'D' || cOp == 'R' || cOp == 'A' || cOp == 'S')
               ;
            else {
               System.out.println();
               System.out.println("ERROR: Invalid operation!");
               System.out.println();
               // Clearing op makes the check below restart the loop and prompt again.
               op = "";
            }
            if (op.length() == 0)
               continue;

            // Get cluster name
            if (cOp != 'L') {
               for ( ; ; ) {
                  cname = stdin.readln("Cluster Name", "");
                  if (cname == null || cname.length() < 1)
                     continue;
                  // Except for create, the cluster must already exist. get loads its design into
                  // cluster, which S, D, A and R then read or change. If get fails, cname is
                  // emptied so the name prompt repeats.
                  if (cOp != 'C') {
                     try {
                        cluster.get(cname);
                     }
                     catch (TdbException tdbx) {
                        System.out.println();
                        System.out.println("ERROR: Could not get cluster design from server!");
                        System.out.println(tdbx.getMessage());
                        System.out.println();
                        cname = "";
                     }
                  }
                  if (cname.length() < 1)
                     continue;
                  break;
               }
            }

            // Get member name
            if (cOp == 'A' || cOp == 'R') {
               do {
                  mname = stdin.readln("Member Name", "");
               } while (mname.length() < 1);
            }

            System.out.println();
            if (cOp == 'L')
               listClusters(session);
            else if (cOp == 'C')
               cluster.put(cname);
            else if (cOp == 'S') {
               System.out.println("Cluster members:");
               for (TdbControlObject o : cluster.members()) {
                  // Any member that is neither a thesaurus nor a cluster is shown as D; the
                  // thesaurus test runs first.
                  char cType = 'D';
                  if (o.isThesaurus())
                     cType = 'T';
                  else if (o.isCluster())
                     cType = 'C';
                  System.out.println("   [" + cType + "] " + o.getName());
               }
            }
            else if (cOp == 'D')
               cluster.delete();
            else if (cOp == 'A') {
               // add changes the loaded design, and put then stores it on the server. R does the
               // same with remove.
               cluster.add(mname);
               cluster.put();
            }
            else if (cOp == 'R') {
               cluster.remove(mname);
               cluster.put();
            }

            // Shows any messages the design object gathered from get, put, delete, add or remove.
            if (cluster != null)
               showMessages(cluster);

            // Logging out and returning ends the program after one operation.
            session.logout();
            return;
         }
      }
      catch (Exception e) {
         e.printStackTrace();
      }
   }
}
