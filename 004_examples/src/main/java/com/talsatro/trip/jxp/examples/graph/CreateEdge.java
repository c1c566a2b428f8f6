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
 * This class demonstrates the process of creating an edge in a TRIP
 * graph database. The program allows you to specify a source and target
 * record as well as the graph database to use.
 * </p><p>
 * An edge can optionally be assigned a user-supplied floating point
 * weight value.
 * </p>
 */
public class CreateEdge
{
   private TdbSession m_session;

   /**
    * Initializes a new instance of the <b>CreateEdge</b> application
    * class.
    */
   public CreateEdge()
      throws TdbException
   {
      // Create TRIP session object:
      m_session = SessionFactory.newInstance("**** CreateEdge TRIP graph example ****",false);
   }

   /**
    * Closes the TRIP session used by the <b>CreateEdge</b> application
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
      // Without a weight the edge is committed when it is created. With a weight, autocommit is
      // turned off so the weight can be set before the commit.
      double weight = 0.0;
      boolean autocommit = true;

      String graphDbName = readnoblank(stdin,"Graph database","GRAPHBASE");
      TdbGraph graph = new TdbGraph(m_session,graphDbName);

      String sourceDbName = readnoblank(stdin,"Database for source record","");
      TdbRecord source = new TdbRecord(m_session,sourceDbName,false);
      int sourceRid;
      // IDs below 1 are rejected, and the default of 0 forces the user to enter one.
      do{  
         sourceRid  = stdin.readint("Source record ID",0,true);
      }while(sourceRid<1);
      source.setRecordId(sourceRid);
      // The record is loaded before it becomes an edge endpoint.
      source.get();

      String edgeName = readnoblank(stdin,"Edge name (relation)","");

      String targetDbName = readnoblank(stdin,"Database for target record","");
      TdbRecord target = new TdbRecord(m_session,targetDbName,false);
      int targetRid;
      do{  
         targetRid = stdin.readint("Target record ID",0,true);
      }while(targetRid<1);
      target.setRecordId(targetRid);
      target.get();

      // Select if edge weight is to be specified at creation time:
      if(stdin.readbool("Assign a weight?",false,true))
      {      
         // A non-numeric entry makes parseDouble throw NumberFormatException, which main reports
         // as a stack trace.
         weight = java.lang.Double.parseDouble(readnoblank(stdin,"Weight (floating point value)","0.00"));
         autocommit = false;
      }

      TdbGraphRecord gr;
      gr  = graph.createEdge(edgeName,source,target,autocommit);
      
      // Assign weight if one was indicated:
      if(!autocommit)
      {
         gr.setWeight(weight);
         gr.commit();
      }

      // Messages are shown before the edge details.
      showMessages(graph);

      // Edge information:
      System.out.println();
      System.out.println("Created graph edge \""+gr.getName()+"\".");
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
      CreateEdge app = null;
      Console stdin = new Console();

      try
      {
         // Instantiate this application class:
         app = new CreateEdge();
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
