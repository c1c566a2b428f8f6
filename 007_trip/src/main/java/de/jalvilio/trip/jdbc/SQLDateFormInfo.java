package de.jalvilio.trip.jdbc;

import com.talsatro.trip.jtk.CallResult;
import com.talsatro.trip.jtk.TRIPException;
import com.talsatro.trip.jtk.TRIPapi;

import java.text.DateFormatSymbols;
import java.util.Locale;

/**
 * The class represents a date format information from TRIP database.
 *
 */
class SQLDateFormInfo
{
    /**
     * Prohibit public construction.
     */
    protected SQLDateFormInfo() {}

    /**
     * Fetch session date format information from TRIP.
     *
     * @param atrip - TRIP communication object to use.
     * 
     * @return The date format information from TRIP.
     *
     * @throws TRIPException
     */
    public SQLDateForm getFormatter(TRIPapi atrip) throws TRIPException
    {
        // Bit 0 of the return code signals success; a clear bit is treated as failure and raises a
        // TRIPException.
        CallResult cr = atrip.TdbSessionInfo(2);

        if ((cr.getReturnCode() & 1) == 0)
        {
            throw new TRIPException(cr,"TdbSessionInfo");
        }

        // Parameter 1 holds the session date format as a TRIP ID from 1 to 17. ID n is stored at
        // index n-1.
        int nDateForm = ((Integer) cr.getParameter(1)).intValue();

        return m_tripdfs[nDateForm - 1];
    }

    /**
     * Fetch specific date format information from TRIP.
     *
     * @param atrip - TRIP communication object to use.
     * @param dateFormat - Valid date format type
     * 
     * @return The date format information from TRIP.
     *
     * @throws TRIPException
     */
    public SQLDateForm getFormatter(TRIPapi atrip, int dateFormat)
        throws TRIPException
    {
        // Valid IDs run from 1 to the table length. The message hard-codes 17, so it must change
        // together with the table.
        if ((dateFormat < 1) || (dateFormat > m_tripdfs.length))
        {
            throw new TRIPException("Invalid date format argument ("
                    + dateFormat + ") - must be 1..17");
        }

        // For example, ID 4 selects index 3, the "yyyy-MMM-d" pattern.
        return m_tripdfs[dateFormat - 1];
    }

    /**
     * Fetch the latest locale dependent symbols from TRIP and apply them
     * to the date formats.
     *
     * @param atrip - TRIP communication object to use.
     */
    protected void reformat(TRIPapi atrip)
    {
        // The array is allocated once and reused. A month whose symbol fetch fails keeps its
        // previous name, or stays null on the first call.
        if (m_months == null)
        {
            m_months = new String[12];
        }

        // Fetch locale dependent abbreviated month name symbols
        CallResult cr = atrip.TdbShellSymbol("JAN");

        // Only a successful call overwrites the slot. The same rule applies to each month below.
        if ((cr.getReturnCode() & 1) != 0)
        {
            m_months[0] = (String) cr.getParameter(0);
        }

        cr = atrip.TdbShellSymbol("FEB");

        if ((cr.getReturnCode() & 1) != 0)
        {
            m_months[1] = (String) cr.getParameter(0);
        }

        cr = atrip.TdbShellSymbol("MAR");

        if ((cr.getReturnCode() & 1) != 0)
        {
            m_months[2] = (String) cr.getParameter(0);
        }

        cr = atrip.TdbShellSymbol("APR");

        if ((cr.getReturnCode() & 1) != 0)
        {
            m_months[3] = (String) cr.getParameter(0);
        }

        cr = atrip.TdbShellSymbol("MAY");

        if ((cr.getReturnCode() & 1) != 0)
        {
            m_months[4] = (String) cr.getParameter(0);
        }

        cr = atrip.TdbShellSymbol("JUN");

        if ((cr.getReturnCode() & 1) != 0)
        {
            m_months[5] = (String) cr.getParameter(0);
        }

        cr = atrip.TdbShellSymbol("JUL");

        if ((cr.getReturnCode() & 1) != 0)
        {
            m_months[6] = (String) cr.getParameter(0);
        }

        cr = atrip.TdbShellSymbol("AUG");

        if ((cr.getReturnCode() & 1) != 0)
        {
            m_months[7] = (String) cr.getParameter(0);
        }

        cr = atrip.TdbShellSymbol("SEP");

        if ((cr.getReturnCode() & 1) != 0)
        {
            m_months[8] = (String) cr.getParameter(0);
        }

        cr = atrip.TdbShellSymbol("OCT");

        if ((cr.getReturnCode() & 1) != 0)
        {
            m_months[9] = (String) cr.getParameter(0);
        }

        cr = atrip.TdbShellSymbol("NOV");

        if ((cr.getReturnCode() & 1) != 0)
        {
            m_months[10] = (String) cr.getParameter(0);
        }

        cr = atrip.TdbShellSymbol("DEC");

        if ((cr.getReturnCode() & 1) != 0)
        {
            m_months[11] = (String) cr.getParameter(0);
        }

        // When the session info call fails, the pair falls back to "--", which is the delimiter
        // pair the table patterns start with.
        String strDateDelimit = "--";

        // Fetch locale dependent date delimiter symbols.
        cr = atrip.TdbSessionInfo(2);

        if ((cr.getReturnCode() & 1) != 0)
        {
            // Parameter 0 of this session info call carries the delimiter pair. getFormatter reads
            // the format ID from parameter 1 of the same call.
            strDateDelimit = cr.getParameter(0).toString();
        }

        // The symbols start from the JVM default locale. Only the short month names, used by the
        // MMM patterns, are replaced with TRIP's.
        DateFormatSymbols dfs = new DateFormatSymbols(Locale.getDefault());

        dfs.setShortMonths(m_months);
        // This runs before the loop so that each format string already holds the new delimiters
        // when its symbols are applied.
        setDateDelimit(strDateDelimit);

        // Now update the date format patterns
        for (int i = 0; i < m_tripdfs.length; i++)
        {
            m_tripdfs[i].applySymbols(dfs);
        }
    }

    /**
     * Apply new delimiter symbol pair to the date formats, if required.
     *
     * @param strDelimitPair - Delimiter pair as it appears in the date format.
     */
    private void setDateDelimit(String strDelimitPair)
    {
        // Just to be sure not to run multiple times.
        if (m_strDelimitPair.equalsIgnoreCase(strDelimitPair)
                || (strDelimitPair.length() != 2))
        {
            // Nothing happens if the pair is unchanged (compared case-insensitively) or is not
            // exactly two characters long. This also keeps the charAt(1) calls below in range.
            return;
        }

        // Example: with the pair "./", the pattern "yyyy-MM-dd" becomes "yyyy.MM/dd". Formats 16
        // and 17 contain no delimiter and stay as they are.
        char new1 = strDelimitPair.charAt(0);
        char new2 = strDelimitPair.charAt(1);
        char old1 = m_strDelimitPair.charAt(0);
        char old2 = m_strDelimitPair.charAt(1);
        int nCount = 0;

        // Remember current pair
        m_strDelimitPair = strDelimitPair;

        for (int i = 0; i < m_tripdfs.length; i++)
        {
            StringBuffer sb = new StringBuffer();

            // The counter is reset for each pattern, so every pattern's first delimiter gets new1
            // and the later ones get new2.
            nCount = 0;

            for (int j = 0; j < m_tripdfs[i].format.length(); j++)
            {
                char c = m_tripdfs[i].format.charAt(j);

                if ((nCount == 0) && (c == old1))
                {
                    sb.append(new1);
                    nCount++;
                }
                else if ((nCount > 0) && (c == old2))
                {
                    sb.append(new2);
                    nCount++;
                }
                else
                {
                    sb.append(c);
                }
            }

            m_tripdfs[i].format = sb.toString();
        }
    }

    /**
     * JDBC and TRIP date formats mapping
     */
    private SQLDateForm[] m_tripdfs = {
               //  JDBC                        TRIP ID
               //  ----                        -------
               new SQLDateForm( 1, "yyyy-MM-dd" ),  //   1: 2001--05--16
               new SQLDateForm( 2, "yyyy-M-d" ),    //   2: 2001--5--16
               new SQLDateForm( 3, "yy-M-d" ),      //   3:    01--5--16
               new SQLDateForm( 4, "yyyy-MMM-d" ),  //   4: 2001--MAY--16
               new SQLDateForm( 5, "yy-MMM-d" ),    //   5:    01--MAY--16
               new SQLDateForm( 6, "MM-dd-yyyy" ),  //   6: 05--16--2001
               new SQLDateForm( 7, "M-d-yyyy" ),    //   7: 5--16--2001
               new SQLDateForm( 8, "M-d-yy" ),      //   8: 5--16--01
               new SQLDateForm( 9, "MMM-d-yyyy" ),  //   9: MAY--16--2001
               new SQLDateForm(10, "MMM-d-yy" ),    //  10: MAY--16--01
               new SQLDateForm(11, "dd-MM-yyyy" ),  //  11: 16--05--2001
               new SQLDateForm(12, "d-M-yyyy" ),    //  12: 16--5--2001
               new SQLDateForm(13, "d-M-yy" ),      //  13: 16--5--01
               new SQLDateForm(14, "d-MMM-yyyy" ),  //  14: 16--MAY--2001
               new SQLDateForm(15, "d-MMM-yy" ),    //  15: 16--MAY--01
               new SQLDateForm(16, "yyyyMMdd" ),    //  16: 20010516
               new SQLDateForm(17, "yyMMdd" ),      //  17:   010516
    };

    /**
     * This must match the delimiters currently in the table patterns, and it must always be two
     * characters, because setDateDelimit reads it as the old pair.
     */
    private String   m_strDelimitPair = "--";
    /**
     * Index 0 to 11 holds January to December once reformat has run.
     */
    private String[]      m_months = null;  // Abbreviated month names
}
