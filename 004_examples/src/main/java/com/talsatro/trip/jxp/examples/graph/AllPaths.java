package com.talsatro.trip.jxp.examples.graph;

import com.talsatro.trip.jxp.TdbException;
import com.talsatro.trip.jxp.TdbMessageProvider;
import com.talsatro.trip.jxp.data.TdbSearch;
import com.talsatro.trip.jxp.examples.util.Console;
import com.talsatro.trip.jxp.examples.util.SessionFactory;
import com.talsatro.trip.jxp.graph.TdbGraph;
import com.talsatro.trip.jxp.graph.TdbGraphPath;
import com.talsatro.trip.jxp.graph.TdbGraphPathEdge;
import com.talsatro.trip.jxp.graph.TdbGraphPathVertex;
import com.talsatro.trip.jxp.session.TdbSession;

/**
 * <p>
 * This class demonstrates the process of finding all paths between
 * records in a TRIP graph database with the <b>TdbGraph</b> class.
 * The program allows you to specify a maximum analysis depth, builds
 * the origin and destination search sets from user-entered record IDs,
 * then dumps the paths found.
 * </p><p>
 * Note that the origin and destination records may be selected from
 * different databases, so paths can be analyzed within and across
 * database boundaries.
 * </p><p>
 * The search results are output in textual form for the user to read.
 * </p>
 */
public class AllPaths
{
   private TdbSession m_session;

   /**
    * Initializes a new instance of the <b>AllPaths</b> application
    * class.
    */
   public AllPaths()
      throws TdbException
   {
      // Create TRIP session object:
      m_session = SessionFactory.newInstance("**** AllPaths TRIP graph example ****",false);
   }

   /**
    * Closes the TRIP session used by the <b>AllPaths</b> application
    * object. You must close the object by calling this method instead of
    * relying on the garbage collector to ensure that applications are
    * terminated properly.
    */
   public void close()
   {
      if (null != m_session)
      {
         // A failed logout is ignored so that close() always finishes. The finally block clears
         // the field, so a second call does nothing.
         try { m_session.logout(); } 
         catch (TdbException tx) {}
         finally { m_session = null; }
      }
   }

   /**
    * Displays and clears the message list for the object passed in the
    * <code>prv</code> argument.
    */
   private static void showMessages(TdbMessageProvider prv)
   {
      // Loop through the message list of the given object:
      for (String msg :  prv.messageList())
      {
         // Print message on screen:
         System.out.println(msg);
      }
      // Clear the messages collected:
      prv.resetMessages();
   }

   /**
    * Prints each path as a chain of vertices joined by named edges.
    */
   private static void showPaths(TdbGraphPath[] paths)
   {
      System.out.println();
      // The count is printed even when no paths were found.
      System.out.println(Integer.toString(paths.length)+" paths found.\n");

      TdbGraphPathVertex vtx;
      TdbGraphPathEdge edge;

      // Display the paths (all of them):
      for(TdbGraphPath gp : paths)
      {
         // Each path is walked from its start vertex along output edges. The loop ends at the
         // first vertex without an output edge.
         vtx = gp.getStartVertex();

         while(vtx!=null)
         {
            // A path prints as, for example, "ALICE.1 --(FRIEND)--> ALICE.5".
            System.out.print(vtx.getDatabaseName());
            System.out.print(".");
            System.out.print(vtx.getRecordId());

            edge = vtx.getOutputEdge();
            if(edge != null)
            {
               System.out.print(" --("); 
               System.out.print(edge.getName());
               System.out.print(")--> ");
         
               vtx = edge.getTarget();
            }
            else
               vtx = null;
         } // while !end of path

         System.out.println();
      }
   }

   /**
   * Private helper method; returns a non-empty user-entered String value.
   */
   private String readnoblank(Console stdin,String prefix,String defaultValue)
      throws TdbException
   {
      String inval;
      do{
         inval = stdin.readln(prefix,defaultValue,true);
      }while(inval.length()==0);
      return inval;
   }

   /**
    * Main processing method for the application.
    *
    * @param stdin Input source for retrieving user input.
    */
   public void process(Console stdin)
      throws TdbException
   {
      // Starts empty, so when no origin set is chosen the destination database never matches it
      // and its BASE command is always issued.
      String   sourceDbName = "";
      String   targetDbName;
      // Both set IDs stay 0 when the user skips that set, and findPaths receives the 0.
      int      sourceSet = 0;
      int      targetSet = 0;
      String[] edgeNames = null;

      TdbGraph graph;
      String graphDbName;
      String edgeName;

      TdbSearch normalSearch = new TdbSearch(m_session);

      if(stdin.readbool("Use origin set",true,true))
      {
         sourceDbName = readnoblank(stdin,"Database for origin record","ALICE");
         normalSearch.execute("BASE "+sourceDbName);
         int sourceRid  = stdin.readint("Origin record ID",1,true);
         // R= selects by record ID; the resulting search ID identifies the origin set for
         // findPaths.
         normalSearch.execute("FIND R="+sourceRid);
         sourceSet = normalSearch.getLastSearchSet().getSearchId();
      }

      if(stdin.readbool("Use destination set",true,true))
      {
         targetDbName = readnoblank(stdin,"Database for destination record","ALICE");
         // The case-insensitive match skips re-selecting the database the origin search already
         // opened.
         if (!targetDbName.equalsIgnoreCase(sourceDbName))
         {
            normalSearch.execute("BASE "+targetDbName);
         }
         int targetRid = stdin.readint("Destination record ID",5,true);
         normalSearch.execute("FIND R="+targetRid);
         targetSet = normalSearch.getLastSearchSet().getSearchId();
      }

      graphDbName = readnoblank(stdin,"Graph database","GRAPHBASE");
      graph = new TdbGraph(m_session,graphDbName);

      // A single edge name is used for the path analysis:
      edgeName = readnoblank(stdin,"Edge name (relation)","FRIEND");
      // findPaths takes an array of edge names; this example always passes exactly one.
      edgeNames = new String[1];
      edgeNames[0] = edgeName;

      int maxDepth = stdin.readint("Max analysis depth",10,true);

      boolean reverse =  stdin.readbool("Reverse path analysis",false,true);

      TdbGraphPath[] paths;
      // The reverse flag comes straight from the user. The depth is passed without any range
      // check.
      paths = graph.getGraphSet().findPaths(sourceSet,edgeNames,targetSet,maxDepth,reverse);

      // Messages collected by the graph object are printed and cleared before the paths.
      showMessages(graph);
      showPaths(paths);

      normalSearch.close();
      graph.close();
   }
   
   
   /**
    * The main entry point for the application.
    *
    * @param args Array of parameters passed to the application
    * via the command line (not used).
    */
   public static void main(String[] args)
   {
      AllPaths app = null;
      Console stdin = new Console();

      try
      {
         // Instantiate this application class:
         app = new AllPaths();
         // Allow the object to process:
         app.process(stdin);
      }
      catch (TdbException tx)
      {
         System.err.println(tx.getDebugMessage());
      }
      catch (Exception ox)
      {
         ox.printStackTrace(System.err);
      }
      finally
      {
         // Make sure the TRIP session is terminated correctly:
         if (app != null) app.close();
      }
   } // main()
}
