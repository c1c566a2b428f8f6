package com.talsatro.trip.jxp.examples.facet;

import com.talsatro.trip.jxp.TdbException;
import com.talsatro.trip.jxp.TdbMessageProvider;
import com.talsatro.trip.jxp.examples.util.Console;
import com.talsatro.trip.jxp.examples.util.SessionFactory;
import com.talsatro.trip.jxp.facet.TdbClassificationFacet;
import com.talsatro.trip.jxp.facet.TdbFacet;
import com.talsatro.trip.jxp.facet.TdbFacetSet;
import com.talsatro.trip.jxp.facet.TdbFacetSortOrder;
import com.talsatro.trip.jxp.facet.TdbFacetValue;
import com.talsatro.trip.jxp.facet.TdbFieldTermFacet;
import com.talsatro.trip.jxp.facet.TdbKvpFacet;
import com.talsatro.trip.jxp.facet.TdbSearchFacet;
import com.talsatro.trip.jxp.session.TdbSession;

/**
 * <p>
 * This class demonstrates the process of creating and setting up
 * facets by means of the <b>TdbFacetSet</b> class. The program allows
 * you to specify one or more facets for which to generate results.
 * </p><p>
 * After each facet has been specified, you are asked whether additional
 * facets are to be added to the facet set.
 * </p>
 */
public class FacetSet
{
   private TdbSession m_session;

   /**
    * Initializes a new instance of the <b>FacetSet</b> application
    * class.
    */
   public FacetSet()
      throws TdbException
   {
      // Create TRIP session object:
      m_session = SessionFactory.newInstance("**** TRIP Facet Example ****",false);
   }

   /**
    * Closes the TRIP session used by the <b>FacetSet</b> application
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
    * Prints all values in a facet object using an enumerator, 
    * by means of the Iterable interface.
    */
   private void printFacetValues(TdbFacet f)
   {
      // Print a headline for the facet identified by f:
      System.out.println();
      System.out.println(f.getName()+":");

      // Enumerate through facet values and print:
      for(TdbFacetValue v : f)
      {
         // Each line shows the record count in brackets, a tab and then the value, e.g.
         // "[7]\tvalue".
         System.out.print("["+Integer.toString(v.getRecordCount())+"]\t");
         System.out.println(v.toString());
      }
   }

   /**
   * Private helper method; returns a non-empty user-entered String value.
   */
   private String readnoblank(Console stdin,String prefix,String defaultValue)
      throws TdbException
   {
      String inval;
      // A blank entry repeats the prompt, so the returned string is never empty.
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
      // Holds whichever facet type the switch creates; it is cast to TdbFacet for the settings
      // shared by all types.
      Object o = null;  //handle on a TdbFacet-derived object
      TdbFacetSet facetset = new TdbFacetSet(m_session);

      // Facets are collected until the user declines more; all of them are then fetched in a
      // single get() call.
      do{
         System.out.println();

         int facetType;  // Which type of Facet to create
         do{
            // The 1 to 4 range check makes the switch default unreachable, so o is always assigned
            // before the casts below.
            facetType = stdin.readint("Facet type (1=TermList,2=KVP,3=Class,4=Search)",1,true);
         }while((facetType<1)||(facetType>4));

         String facetDb;
         facetDb = readnoblank(stdin,"Name of facet database","");
         
         String facetValueField;
         String facetNameField;
         String facetId;
         String facetValueMask;
         TdbSearchFacet searchFacet;
         
         switch(facetType)
         {
            case 1:  // create a FieldTerm facet
               facetValueField = readnoblank(stdin,"Field to base facet upon","");
               facetValueMask  = readnoblank(stdin,"Facet value search mask","#");
               o = new TdbFieldTermFacet(facetValueField,facetValueMask);
               break;

            case 2:  // create a KeyValuePair facet
               facetNameField  = readnoblank(stdin,"Field with facet names","");
               facetId         = readnoblank(stdin,"Facet name (value from the names field)","");
               facetValueField = readnoblank(stdin,"Field with facet values","");
               facetValueMask  = readnoblank(stdin,"Facet value search mask","#");
               o = new TdbKvpFacet(facetNameField,facetValueField,facetId,facetValueMask);
               break;

            case 3:  // create a Classification facet
               facetId        = readnoblank(stdin,"Facet ID string","");
               facetValueMask = readnoblank(stdin,"Facet value search mask","#");
               o = new TdbClassificationFacet(facetId,facetValueMask);
               break;

            case 4:  // create a Search facet
               facetId = readnoblank(stdin,"Facet ID string","");
               // The value loop runs at least once, so a search facet always has at least one
               // value.
               searchFacet = new TdbSearchFacet(facetId);

               System.out.println();
               System.out.println(">> A search facet has facet values each of which correspond to a search result.");
               System.out.println(">> The id for each facet value and its corresponding FIND/FUZZ CCL command must");
               System.out.println(">> be specified.");
               System.out.println();

               boolean morevalues;
               do
               {
                  String facetValueId = readnoblank(stdin,"Facet value ID","");
                  String facetQuery   = readnoblank(stdin,"CCL query (incl FIND/FUZZ command)","");
                  searchFacet.add(facetValueId,facetQuery);
                  morevalues = stdin.readbool("More values?",true,true);
               }
               while ( morevalues );

               o = searchFacet;
               break;
            default:
               break;
         };
         
         ((TdbFacet)o).setDatabase(facetDb);

         // Sort order is not offered for search facets (type 4); their values stay in the order
         // they were added.
         if(facetType!=4 && stdin.readbool("Specify sort order?",false,true))
         {
            System.out.println();
            System.out.println("Which sort order to you wish to use?");
            System.out.println("1) Sort by frequency, highest frequency facet value first");
            System.out.println("2) Sort by frequency, lowest frequency facet value first");
            System.out.println("3) Sort by value, reverse alphabetical order");
            System.out.println("4) Sort by value, alphabetical order");
            System.out.println();

            int sortType;  // Which sort order to use
            do{
               sortType = stdin.readint("Please specify",1,false);
            }while((sortType<1)||(sortType>4));

            // Choose facet sort order:
            System.out.println();
            switch (sortType)
            {
               case 1:
                  ((TdbFacet)o).setSortOrder(TdbFacetSortOrder.FrequencyDescending);
                  break;
               case 2:
                  ((TdbFacet)o).setSortOrder(TdbFacetSortOrder.FrequencyAscending);
                  break;
               case 3:
                  ((TdbFacet)o).setSortOrder(TdbFacetSortOrder.ValueDescending);
                  break;
               case 4:
                  ((TdbFacet)o).setSortOrder(TdbFacetSortOrder.ValueAscending);
                  break;
               default:
                  break;
            }
         }

         // The defaults of 1 and 100 fetch the first hundred values in the chosen sort order.
         if(stdin.readbool("Specify range of values to retrieve?",true,true))
         {
            // Choose a limited range of facet values:
            int lowerbound = stdin.readint("Lowest ordinal number of values",1,true);
            int upperbound = stdin.readint("Highest ordinal number of values",100,true);
            ((TdbFacet)o).setFetchFrom(lowerbound);
            ((TdbFacet)o).setFetchTo(upperbound);
         }

         // Frequency limits are likewise not offered for search facets.
         if(facetType!=4 && stdin.readbool("Specify frequency limits?",false,true))
         {
            // Choose frequency limits for the facet(s):
            int lowerbound = stdin.readint("Lowest occurrence frequency",1,true);
            // As the prompt states, an upper bound of 0 means no upper frequency limit.
            int upperbound = stdin.readint("Highest occurrence frequency (0=no limit)",0,true);
            ((TdbFacet)o).setFrequencyLimits(lowerbound,upperbound);
         }

         // Add the facet we created to the facet set:
         facetset.add((TdbFacet)o);
         System.out.println();
      }
      while ( stdin.readbool("Additional facets?",false,true) );

      // Retrieve facet results from facet TRIP server:
      facetset.get();

      // Print all facet information:
      for(int facetIdx = 0; facetIdx < facetset.getFacetCount(); facetIdx++)
         printFacetValues(facetset.getFacet(facetIdx));

      // Closes the facet set once all facets have been printed.
      facetset.close();
   }
   
   
   /**
    * The main entry point for the application.
    *
    * @param args Array of parameters passed to the application
    * via the command line (not used).
    */
   public static void main(String[] args)
   {
      FacetSet app = null;
      Console stdin = new Console();

      try
      {
         // Instantiate this application class:
         app = new FacetSet();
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
