package com.talsatro.trip.jxp.examples.facet;

import com.talsatro.trip.jxp.TdbException;
import com.talsatro.trip.jxp.TdbMessageProvider;
import com.talsatro.trip.jxp.data.TdbSearch;
import com.talsatro.trip.jxp.data.TdbSearchSet;
import com.talsatro.trip.jxp.examples.util.Console;
import com.talsatro.trip.jxp.examples.util.SessionFactory;
import com.talsatro.trip.jxp.facet.TdbFacet;
import com.talsatro.trip.jxp.facet.TdbFacetSet;
import com.talsatro.trip.jxp.facet.TdbFacetSortOrder;
import com.talsatro.trip.jxp.facet.TdbFacetValue;
import com.talsatro.trip.jxp.facet.TdbFieldTermFacet;
import com.talsatro.trip.jxp.session.TdbSession;

/**
 * <p>
 * This class demonstrates the process of using baselinings with facets. A
 * baselining of a facet is performed by registering the facet for a search
 * result. A later facet request can then use the registered baselining,
 * which allows comparison of two values for each facet value: the number
 * of occurrences within the current search set and the number of
 * occurrences within the registered baselining.
 * </p><p>
 * The registered baselinings are removed explicitly when they are no
 * longer needed.
 * </p>
 */
public class FacetBaseline
{
   private TdbSession m_session;

   /**
    * Initializes a new instance of the <b>FacetBaseline</b> application
    * class.
    */
   public FacetBaseline()
      throws TdbException
   {
      // Create TRIP session object:
      m_session = SessionFactory.newInstance("**** TRIP Facet Baselinings Example ****",false);
   }

   /**
    * Closes the TRIP session used by the <b>FacetBaseline</b> application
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
    * Prints the values of a facet, along with the baseline count where
    * a valid baseline is available.
    */
   private void printFacetValues(TdbFacet f)
   {
      // Print a headline for the facet identified by f:
      System.out.println();
      System.out.println(f.getName()+":");

      // Enumerate through facet values and print facet and baseline count:
      for(TdbFacetValue v : f)
      {
         // Prints the count for the current result, then the baseline count if there is one. For
         // example, "[3/12]\tvalue" means 3 occurrences now and 12 in the baseline; without a
         // valid baseline it is "[3]\tvalue".
         System.out.print("["+Integer.toString(v.getRecordCount()));
         
         if(v.isBaselineValid())
            System.out.print("/"+Integer.toString(v.getBaselineCount())+"]\t");
         else
            System.out.print("]\t");

         System.out.println(v.toString());
      }
   }

   /**
    * Creates a facet set with facets on the SPEAKER and PERSON fields for
    * the given search set, either registering or using baselines.
    */
   private TdbFacetSet createFacets(TdbSearchSet sset,boolean regBaseline,boolean useBaseline)
      throws TdbException
   {
      TdbFacetSet facetset = new TdbFacetSet(m_session);
      TdbFieldTermFacet facet1, facet2;
      
      // Create a FieldTerm facet on the "SPEAKER" field to see who's saying
      // what in the search result set. A FieldTerm facet simply takes an
      // element from each record in the search result and lists the values
      // found:
      facet1 = new TdbFieldTermFacet("SPEAKER","#");

      // Registering takes precedence: when regBaseline is true, useBaseline is ignored for this
      // facet.
      if(regBaseline)
      {
         // Turn on baselinings by registering the baseline, specifying a
         // size limit of 2000 records.
         facet1.setRegisterBaseline(regBaseline);
         facet1.setBaselineSize(2000);
      }
      else if(useBaseline)
         facet1.setUseBaseline(useBaseline);

      // Fetching positions 1 to 10 under descending frequency yields the ten most frequent values.
      facet1.setSearchSet(sset.getSearchId());
      facet1.setFetchFrom(1);
      facet1.setFetchTo(10);
      facet1.setSortOrder(TdbFacetSortOrder.FrequencyDescending);

      // Add the facet to our facet set:
      facetset.add(facet1);

      // Create a second facet, this one on the "PERSON" field:
      facet2 = new TdbFieldTermFacet("PERSON","#");

      // Configured the same way as the SPEAKER facet, so both facets register or use baselines
      // together.
      if(regBaseline)
      {
         facet2.setRegisterBaseline(regBaseline);
         facet2.setBaselineSize(2000);
      }
      else if(useBaseline)
         facet2.setUseBaseline(useBaseline);

      facet2.setSearchSet(sset.getSearchId());
      facet2.setFetchFrom(1);
      facet2.setFetchTo(10);
      facet2.setSortOrder(TdbFacetSortOrder.FrequencyDescending);

      // And add it to our facet set:
      facetset.add(facet2);

      return facetset;
   }

   /**
    * Main processing method for the application.
    *
    * @param stdin Input source for retrieving user input.
    */
   public void process(Console stdin)
      throws TdbException
   {
      TdbSearch search = new TdbSearch(m_session);

      // BASE selects the database that the following FIND searches.
      search.execute("BASE ALICE");
      search.execute("FIND ALICE");

      TdbSearchSet sset = search.getLastSearchSet();

      // This first pass registers baselines from the broad ALICE result.
      TdbFacetSet facetset = createFacets(sset,true,false);
      facetset.get();

      // These are the facet values for the initial search result:
      for(int facetIdx = 0; facetIdx < facetset.getFacetCount(); facetIdx++)
         printFacetValues(facetset.getFacet(facetIdx));

      // The narrower result is what gets compared against the baselines registered above.
      search.execute("FIND ALICE AND PERSON='WHITE KING'");

      sset = search.getLastSearchSet();

      // The baselines registered by this set must outlive its close. The next set uses them and
      // removes them at the end.
      facetset.close();
      // Passes false for registering and true for using, so counts come from the narrower set and
      // baseline counts from the broad one.
      facetset = createFacets(sset,false,true);
      facetset.get();

      // These are the facet values for the narrower result set, compared
      // with the registered baselines:
      System.out.println();
      System.out.println("Facets with baseline information");
      System.out.println();

      for(int facetIdx = 0; facetIdx < facetset.getFacetCount(); facetIdx++)
         printFacetValues(facetset.getFacet(facetIdx));

      // Finally, clean up the registered baselinings:
      facetset.removeBaselines();

      // Closed only after removeBaselines, which needs the set still open.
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
      FacetBaseline app = null;
      Console stdin = new Console();

      try
      {
         // Instantiate this application class:
         app = new FacetBaseline();
         // Allow the object to process:
         app.process(stdin);
      }
      catch (TdbException tx)
      {
         // Library errors print their debug message; any other exception prints a full stack
         // trace.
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
