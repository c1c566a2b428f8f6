/*
 * Builds a facet set from console answers, computes it and prints the values of each facet.
 * process loops once per facet. It reads the facet kind (term list, key-value pair, classification
 * or search), that kind's fields and the database. For facets that are not search facets it also
 * asks for an optional sort order and optional frequency limits, and for every facet it asks for a
 * range of value positions. It then adds the facet to one shared TdbFacetSet. After the last
 * facet, get fetches the whole set, printFacetValues prints each facet, and the set is closed;
 * main then calls close to log out the session.
 */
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
 * This example leads the user through the creation of a TdbFacetSet with
 * one or more facets, executes the facets and shows the output. When
 * constructing a facet, it first prompts for the kind of facet to construct
 * and then asks for the parameters specific for that kind of facet. It
 * finally asks for additional parameters, for example if the facets are to
 * be filtered on frequency or sorted in a particular way.
 *
 */
public class FacetSet
{
	/**
	 * Open a session
	 * @throws TdbException Thrown if TRIP fails for some reason
	 */
	public FacetSet() throws TdbException
	{
        m_session = SessionFactory.newInstance("**** TRIP Facet Example ****", false);
	}

    /**
     * Logout failures are ignored, and m_session is cleared in finally, so the session reference
     * is dropped even if logout throws and a repeat call does nothing.
     */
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
	
	/**
	 * Prints each queued message, then resets the provider's list so the same messages are not
	 * printed again.
	 */
	private static void showMessages(TdbMessageProvider prv)
	{
	    for (String msg : prv.messageList())
        {
            System.out.println(msg);
        }
        prv.resetMessages();
	}

	/**
	 * Prints positions from..to of a facet, counted from 1. If from is above the value count,
	 * nothing is printed. If from is zero or less, printing starts at 1. If to is zero or less,
	 * beyond the count or below the start, printing runs through the last value. With 25 values,
	 * (11,20) shows 11-20, (0,0) shows 1-25 and (5,3) shows 5-25.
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
		System.out.println(String.format(" (showing %d/%d values):", last - first + 1, f.getValueCount()));
		// The loop index is zero-based for getValue while the printed T number is one-based, so
		// position first maps to index first-1.
		for (int index=first-1; index<last; index++)
		{
			TdbFacetValue v = f.getValue(index);
			// %02d pads numbers below 10 to two digits; larger numbers print in full.
			System.out.print(String.format("T=%02d  <%02d>  ", index+1, v.getLongRecordCount()));
			System.out.println(v.toString());
		}
	}
	
	/**
	 * Read a non-blank string.
	 * 
	 * @param stdin
	 *            The console to read from
	 * @param prefix
	 *            Prompt text
     * @param defaultValue
     *            Default value shown at the command prompt and used if user typed nothing
	 * @return always non-blank string data.
	 * @throws TdbException
	 *             Thrown if reading from the console fails
	 * @see Console#readln(String, String, boolean)
	 */
	private String readnoblank(Console stdin, String prefix, String defaultValue) throws TdbException
	{
	    // Only an empty string makes the prompt repeat; an answer of spaces has a length above
	    // zero and is returned as typed.
	    String inval;
        do
        {
            inval = stdin.readln(prefix, defaultValue, true);
        }
        while ( inval.length() == 0 ) ;
        return inval;
	}

	public void process(Console stdin) throws TdbException
	{
        // o holds the facet being built in the current pass; every switch case assigns a new
        // object before it is cast to TdbFacet.
        Object o = null;
        // The range bounds are shared by all facets: each pass that answers yes overwrites them,
        // so the last range entered applies to every facet when printing. If no pass answers yes,
        // both stay 0 and every value of every facet is printed, because (0,0) selects the whole
        // range in printFacetValues.
        int lowerbound = 0;
        int upperbound = 0;
        TdbFacetSet facetset = new TdbFacetSet(m_session);
        do
        {
            System.out.println();

            int facetType;
            do
            {
                // Repeats until the type is 1 to 4, so one switch case always runs and o is never
                // left unassigned.
                facetType = stdin.readint("Facet type (1=TermList,2=KVP,3=Class,4=Search)", 1, true);
            }
            while (facetType <1 || facetType>4);
            String facetDb   = readnoblank(stdin,"Name of facet database", "");

            switch (facetType)
            {
                case 1:
                {
                    String facetValueField = readnoblank(stdin,"Field to base facet upon", "");
                    String facetValueMask  = readnoblank(stdin,"Facet value search mask", "#");
                    o = new TdbFieldTermFacet(facetValueField, facetValueMask);
                    break;
                }
                case 2:
                {
                    String facetNameField  = readnoblank(stdin,"Field with facet names", "");
                    String facetId         = readnoblank(stdin,"Facet name (value from the names field)", "");
                    String facetValueField = readnoblank(stdin,"Field with facet values", "");
                    String facetValueMask  = readnoblank(stdin,"Facet value search mask", "#");
                    o = new TdbKvpFacet(facetNameField, facetValueField, facetId, facetValueMask);
                    break;
                }
                case 3:
                {
                    String facetId         = readnoblank(stdin,"Facet ID string", "");
                    String facetValueMask  = readnoblank(stdin,"Facet value search mask", "#");
                    o = new TdbClassificationFacet(facetId, facetValueMask);
                    break;
                }
                case 4:
                {
                    String facetId         = readnoblank(stdin,"Facet ID string", "");
                    // The values of a search facet come from the id and CCL query pairs entered
                    // below; the loop tests only after reading, so at least one pair is always
                    // added.
                    TdbSearchFacet searchFacet = new TdbSearchFacet(facetId);

                    System.out.println();
                    System.out.println(">> A search facet has facet values each of which correspond to a search result.");
                    System.out.println(">> The id for each facet value and its corresponding FIND/FUZZ CCL command must");
                    System.out.println(">> be specified.");
                    System.out.println();
                    
                    boolean morevalues;
                    do
                    {
                        String facetValueId    = readnoblank(stdin,"Facet value ID", "");
                        String facetQuery      = readnoblank(stdin,"CCL query (incl FIND/FUZZ command)", "");
                        searchFacet.add(facetValueId, facetQuery);
                        morevalues = stdin.readbool("More values?", true, true);
                    }
                    while (morevalues);

                    o = searchFacet; 
                    break;
                }
            }

            ((TdbFacet)o).setDatabase(facetDb);

            // Sort order and frequency limits are asked only for facet types 1 to 3; a search
            // facet is added without them.
            if (facetType != 4)
            {
                if (stdin.readbool("Specify sort order?", false, true))
                {

                    System.out.println();
                    System.out.println("Which sort order to you wish to use?");
                    System.out.println("1) Sort by frequency, highest frequency facet value first");
                    System.out.println("2) Sort by value, alphabetical order");
                    System.out.println();

                    int sortType;
                    do
                    {
                        // Repeats until 1 or 2 is entered, so one of the two sort orders is always
                        // set once the user asks for one.
                        sortType = stdin.readint("Please specify", 1, false);
                    }
                    while (sortType < 1 || sortType > 2);

                    System.out.println();

                    switch (sortType)
                    {
                        case 1: ((TdbFacet)o).setSortOrder(TdbFacetSortOrder.FrequencyDescending); break;
                        case 2: ((TdbFacet)o).setSortOrder(TdbFacetSortOrder.ValueDescending); break;
                    }

                }
            }

            if (facetType != 4)
            {
                if (stdin.readbool("Specify frequency limits?", false, true))
                {
                    int lowfreq = stdin.readint("Lowest occurrence frequency", 1, true);
                    // Both limits go to setFrequencyLimits as entered; the prompt presents 0 as
                    // meaning no upper limit.
                    int highfreq = stdin.readint("Highest occurrence frequency (0=no limit)", 0, true);
                    ((TdbFacet)o).setFrequencyLimits(lowfreq, highfreq);
                }
            }

            if (stdin.readbool("Specify range of values to show?", true, true))
            {
                lowerbound = stdin.readint("Lowest ordinal number of values", 1, true);
                upperbound = stdin.readint("Highest ordinal number of values", 100, true);
            }
            
            // Facets are only collected here; none of them is evaluated until get runs after the
            // last one has been added.
            facetset.add((TdbFacet)o);
            System.out.println();
        }
        while (stdin.readbool("Additional facets?", false, true));
        
        
        // One get call computes every facet in the set; getFacet then reads them back by position
        // for printing.
        facetset.get();
        for (int facetIdx=0; facetIdx < facetset.getFacetCount(); facetIdx++)
        {
            printFacetValues(facetset.getFacet(facetIdx), lowerbound, upperbound);
        }
        // The facet set is closed before process returns; the session itself stays open until main
        // calls close.
        facetset.close();
	}
	
	/**
	 * application entry point for the facet example
	 * @param args command line arguments, not supported for this example
	 */
	public static void main(String[] args)
	{
		// app stays null if the constructor throws, so the finally block only closes a session
		// that was opened.
		FacetSet app = null;
		Console stdin = new Console();

		try
		{
			app = new FacetSet();

			app.process(stdin);
		}
		catch(TdbException tx) 
		{
			// TRIP errors print their debug message to stderr, while any other exception prints a
			// stack trace there; close runs in either case.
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
