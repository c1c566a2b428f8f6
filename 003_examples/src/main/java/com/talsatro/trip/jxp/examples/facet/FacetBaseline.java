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
 * Facet values are associated with a baseline count that is set directly
 * after the facets values have been created or updated and before any
 * additional searches are made. By reusing a baseline previously created
 * for an unrelated search set, you can immediately see if the results for
 * a new search set differ significantly from the corresponding results
 * in the unrelated search set.
 *
 */
public class FacetBaseline
{
	/**
	 * Open a session and create a search handler
	 * @throws TdbException Thrown if TRIP fails for some reason
	 */
	public FacetBaseline() throws TdbException
	{
        m_session = SessionFactory.newInstance("**** TRIP Facet Baseline Example ****", false);
        m_search  = new TdbSearch(m_session);
	}

    public void close()
    {
        if ( m_session != null) 
        {
            try
            {
                m_session.logout();
            } 
            catch (TdbException e)
            {
                // ignore
            } 
            finally 
            {
                m_session = null;
            }
        }
    }

	private TdbSession m_session;
	private TdbSearch m_search;
	
	private static void showMessages(TdbMessageProvider prv)
	{
	    for (String msg : prv.messageList())
        {
            System.out.println(msg);
        }
        prv.resetMessages();
	}

	/**
	 * Bounds are 1-based and inclusive. A from value of zero or less becomes 1; a to value of zero
	 * or less, past the end, or below first shows through the last value. With 25 values, 11 to 20
	 * prints T=11 to T=20, and a from value of 30 prints nothing.
	 */
	private void printFacetValues(TdbFacet f, int from, int to) throws TdbException
	{
		if (from > f.getValueCount())
		{
			return;
		}

		int first = from > 0? from: 1;
		int last;
		if (to <= 0 || to > f.getValueCount() || to < first)
		{
			last = f.getValueCount();
		}
		else
		{
			last = to;
		}

		System.out.println();
		System.out.print(f.getName().toUpperCase());
		System.out.print(String.format(" (showing %d/%d values", last - first + 1, f.getValueCount()));
		// The extra note appears only when the update count is below the total value count.
		if (f.getUpdateValueCount() < f.getValueCount())
		{
			System.out.println(String.format(", %d/%d non-zero counts):", f.getUpdateValueCount(), f.getValueCount()));
		}
		else
		{
			System.out.println("):");
		}
		for (int index=first-1; index<last; index++)
		{
			TdbFacetValue v = f.getValue(index);
			System.out.print(String.format("T=%02d  <%02d>  ", index+1, v.getLongRecordCount()));
			// Baseline counts are printed only for values whose baseline is valid.
			if (v.isBaselineValid())
			{
				System.out.print(String.format("<%02d>  ", v.getLongBaselineCount()));
			}
			System.out.println(v.toString());
		}
	}
	

	/**
	 * Registers a baseline under the key "ALICE-" plus the field name. The refine, open and reset
	 * helpers must build the same key to find it.
	 */
	private void createFacet(TdbFacetSet facetset, String name, int setno) throws TdbException
	{
		TdbFieldTermFacet facet1 = new TdbFieldTermFacet(name, "#");
		facet1.setRegisterBaseline(true);
		facet1.setBaselineKey("ALICE-" + name);
		facet1.setSearchSet(setno);
		facet1.setSortOrder(TdbFacetSortOrder.ValueDescending);
		facet1.setBaselineAtEnd(true);
		facetset.add(facet1);
	}

	/**
	 * Uses the registered baseline instead of registering a new one, so counts for the narrowed
	 * set print next to the original ones.
	 */
	private void refineFacet(TdbFacetSet facetset, String name, int setno) throws TdbException
	{
		TdbFieldTermFacet facet1 = new TdbFieldTermFacet(name, "#");
		facet1.setUseBaseline(true);
		facet1.setBaselineKey("ALICE-" + name);
		facet1.setSearchSet(setno);
		facet1.setSortOrder(TdbFacetSortOrder.ValueDescending);
		facet1.setBaselineAtEnd(true);
		facetset.add(facet1);
	}
	
	/**
	 * Opens an already existing facet with no value mask or search set, reusing the named
	 * baseline.
	 */
	private void openFacet(TdbFacetSet facetset, String name) throws TdbException
	{
		TdbFieldTermFacet facet1 = new TdbFieldTermFacet(name);
		facet1.setOpenExisting(true);
		facet1.setUseBaseline(true);
		facet1.setBaselineKey("ALICE-" + name);
		facetset.add(facet1);
	}

	/**
	 * Asks for the baseline stored under the same key to be reset.
	 */
	private void resetFacet(TdbFacetSet facetset, String name) throws TdbException
	{
		TdbFieldTermFacet facet1 = new TdbFieldTermFacet(name);
		facet1.setResetBaseline(true);
		facet1.setBaselineKey("ALICE-" + name);
		facetset.add(facet1);
	}


	/**
	 * Must run first, because it creates the baselines that every later step looks up by key.
	 */
	private void processFirst() throws TdbException
	{
		m_search.execute("BASE ALICE");

		// Create a search set for the term ALICE
		m_search.execute("FIND ALICE");

		// Create the facets for SPEAKER and PERSON
		int setno = m_search.getLastSearchSet().getSearchId();

		TdbFacetSet facetset = new TdbFacetSet(m_session);
		createFacet(facetset, "SPEAKER", setno);
		createFacet(facetset, "PERSON", setno);
		facetset.get();
        for (int facetIdx=0; facetIdx < facetset.getFacetCount(); facetIdx++)
        {
            printFacetValues(facetset.getFacet(facetIdx), 1, 10);
        }
		facetset.close();
	}

	private void processRefine() throws TdbException
	{
		// Refine the SPEAKER & PERSON facets for the narrowed search

		TdbSearchSet sset = m_search.getLastSearchSet();
		// The previous set id is read before this FIND, since execute replaces the last search
		// set. The new set is that set ANDed with the PERSON term.
		m_search.execute("FIND S="+Integer.toString(sset.getSearchId())+" AND PERSON='WHITE KING'");
		int setno = m_search.getLastSearchSet().getSearchId();

		TdbFacetSet facetset = new TdbFacetSet(m_session);
		refineFacet(facetset, "SPEAKER", setno);
		refineFacet(facetset, "PERSON", setno);
		facetset.get();
        System.out.println();
        System.out.println("Refined facets with baseline information (range 1-10)");
        for (int facetIdx=0; facetIdx < facetset.getFacetCount(); facetIdx++)
        {
            printFacetValues(facetset.getFacet(facetIdx), 1, 10);
        }
		facetset.close();
	}

	private void processExisting() throws TdbException
	{
		// Simulating encountering the facets in a different instance
		// Use the named baseline created above, but use the default search set
		TdbFacetSet facetset = new TdbFacetSet(m_session);
		openFacet(facetset, "SPEAKER");
		openFacet(facetset, "PERSON");
		facetset.get();
        System.out.println();
        System.out.println("Existing facets with baseline information (range 11-20)");
        for (int facetIdx=0; facetIdx < facetset.getFacetCount(); facetIdx++)
        {
            printFacetValues(facetset.getFacet(facetIdx), 11, 20);
        }
		facetset.close();
	}

	private void processResetBaseline() throws TdbException
	{
		// Simulating encountering the facets in a different instance
		// Use the named baseline created above and use the default search set
		// Ask for the baseline counts to be reset
		TdbFacetSet facetset = new TdbFacetSet(m_session);
		resetFacet(facetset, "SPEAKER");
		resetFacet(facetset, "PERSON");
		facetset.get();
        System.out.println();
        System.out.println("Facets with reset baseline information (range 1-10)");
        for (int facetIdx=0; facetIdx < facetset.getFacetCount(); facetIdx++)
        {
            printFacetValues(facetset.getFacet(facetIdx), 1, 10);
        }
		facetset.close();
	}

	private void closeAllBaselines() throws TdbException
	{
		// Delete all the example baselines
		TdbFacetSet facetset = new TdbFacetSet(m_session);
		openFacet(facetset, "SPEAKER");
		openFacet(facetset, "PERSON");
		facetset.get();
		// Facets are fetched first so the removal acts on the opened facets, leaving no example
		// baselines behind for the next run.
		facetset.removeBaselines();
		facetset.close();
	}


	/**
	 * application entry point for the facet baseline example
	 * @param args command line arguments, not supported for this example
	 */
	public static void main(String[] args)
	{
		FacetBaseline app = null;
		Console stdin = new Console();

		try
		{
			app = new FacetBaseline();
			// The steps depend on each other: creation, refinement, reuse, reset, then removal of
			// the baselines.
			app.processFirst();
			app.processRefine();
			app.processExisting();
			app.processResetBaseline();
			app.closeAllBaselines();

		}
		catch(TdbException tx) 
		{
			System.err.println(tx.getDebugMessage());
		}
		catch(Exception ox) 
		{ 
			ox.printStackTrace(System.err); 
		}
		finally 
		{ 
			if (app != null)
			{
				app.close();
			}
		}
	}
}
