package com.talsatro.trip.jxp.examples.graph;

import com.talsatro.trip.jxp.TdbException;
import com.talsatro.trip.jxp.TdbMessageProvider;
import com.talsatro.trip.jxp.data.TdbGraphRecord;
import com.talsatro.trip.jxp.data.TdbRecord;
import com.talsatro.trip.jxp.examples.util.Console;
import com.talsatro.trip.jxp.examples.util.SessionFactory;
import com.talsatro.trip.jxp.graph.TdbGraph;
import com.talsatro.trip.jxp.session.TdbSession;

/**
 * <p>
 * This class demonstrates the process of creating a vertex in a TRIP
 * graph database. The program allows you to specify a label and an
 * optional TRIP record reference as well as the graph database to use.
 * </p><p>
 * A vertex can be labeled; the label can be used to identify vertices
 * later on.
 * </p><p>
 * A vertex can be used to reference a TRIP record, which integrates
 * that record into the graph database.
 * </p>
 */
public class CreateVertex
{
   private TdbSession m_session;

   /**
    * Initializes a new instance of the <b>CreateVertex</b> application
    * class.
    */
   public CreateVertex()
      throws TdbException
   {
      // Create TRIP session object:
      m_session = SessionFactory.newInstance("**** CreateVertex TRIP graph example ****",false);
   }

   /**
    * Closes the TRIP session used by the <b>CreateVertex</b> application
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
      String graphDbName = readnoblank(stdin,"Graph database","GRAPHBASE");
      TdbGraph graph = new TdbGraph(m_session,graphDbName);

      // The label must be non-empty; there is no default.
      String vertexLabel = readnoblank(stdin,"Vertex label","");

      TdbRecord refrec;
      // When no record is referenced, refrec stays null and the vertex is created without a record
      // reference.
      if(stdin.readbool("Reference an existing record?",false,true))
      {
         String refDbName = readnoblank(stdin,"Database for referenced record","");
         refrec = new TdbRecord(m_session,refDbName,false);
         int refRid;
         // IDs below 1 are rejected, and the default of 0 forces the user to enter one.
         do{  
            refRid = stdin.readint("Referenced record ID",0,true);
         }while(refRid<1);
         refrec.setRecordId(refRid);
         // The referenced record is loaded before the vertex is created from it.
         refrec.get();
      }
      else
         refrec = null;

      TdbGraphRecord gr;
      // The final argument is true, the same flag CreateEdge passes as autocommit when no weight
      // is assigned.
      gr = graph.createVertex(vertexLabel,refrec,true);

      // Messages collected by the graph object are printed and cleared before the vertex details.
      showMessages(graph);

      // Vertex information:
      System.out.println();
      System.out.println("Created graph vertex \""+gr.getName()+"\".");
      System.out.println("     Record ID = "+gr.getRecordId());
      System.out.println("   Record Name = "+gr.getRecordName());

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
      CreateVertex app = null;
      Console stdin = new Console();

      try
      {
         // Instantiate this application class:
         app = new CreateVertex();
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
