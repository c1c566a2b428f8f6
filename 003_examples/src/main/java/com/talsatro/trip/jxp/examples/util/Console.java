/*
 * Reads prompted input from standard input for the example programs. readln prints a prompt,
 * optionally padded to a fixed column, and returns the trimmed line, or the default when the line
 * is blank. readint and readbool call readln in a loop until the answer can be used, and readpw
 * reads from the system console without echo. I/O failures and end of input surface as
 * TdbException with code -2.
 */
package com.talsatro.trip.jxp.examples.util;

import com.talsatro.trip.jxp.TdbException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class Console
{
    private BufferedReader m_stdin;
    /**
     * Fifty spaces; padding never takes more than 48 of them.
     */
    private String m_spaces =
    "                                                  ";


    public Console()
    {
        m_stdin = new BufferedReader(new InputStreamReader(System.in));
    }

    public String readln(String prefix, String dflt)
        throws TdbException
    {
        return readln(prefix, dflt, true);
    }

    public String readln(String prefix, String dflt, boolean pad)
        throws TdbException
    {
        if (pad)
        {
            int slen = prefix.length();
            // The default and its two brackets eat into the 48-column field. For prefix "Port#"
            // with default "23457": dlen is 7, avail is 41, so 36 spaces follow the prefix, then
            // "[23457]: ".
            int dlen = ((dflt != null) && (dflt.length() > 0)) ? (dflt.length() + 2) : 0;
            int avail = 48 - dlen;
            
            // A prefix that does not fit is cut to avail characters.
            if (slen >= avail)
                System.out.print(prefix.substring(0, avail));
            else
            {
                System.out.print(prefix);
                System.out.print(m_spaces.substring(0, avail - slen));
            }

            if (dlen > 0)
                System.out.print( "[" +dflt+ "]" );

            System.out.print(": ");
        }
        else
        {
            if ((dflt != null) && (dflt.length() > 0))
                System.out.print(prefix + " [" +dflt+ "] ");
            else
                System.out.print(prefix + " ");
        }

        try
        {
            String val = m_stdin.readLine();
            // End of input returns null, not the default, so callers can tell it from a blank
            // line.
            if (val == null)
                return null;
            val = val.trim();
            // A blank line yields dflt, which may itself be null.
            return (val.length() != 0) ? val : dflt;
        }
        catch (IOException x)
        {
            throw new TdbException(-2, x);
        }
    }

    public String readpw(String prefix, boolean pad)
        throws TdbException
    {
        if (pad)
        {
            int slen = prefix.length();
            // Passwords show no default, so all 48 columns go to the prefix and padding.
            int avail = 48;
            
            if (slen >= avail)
                System.out.print(prefix.substring(0, avail));
            else
            {
                System.out.print(prefix);
                System.out.print(m_spaces.substring(0, avail - slen));
            }

            System.out.print(": ");
        }
        else
            System.out.print(prefix + " ");

        try
        {
            // System.console() is null when no console is attached, and the resulting
            // NullPointerException is wrapped below.
            char[] passwordChars = System.console().readPassword();
            // An empty entry returns null rather than "", so callers that loop on null prompt
            // again.
            if ((passwordChars == null) || (passwordChars.length == 0))
                return null;
            String val = new String(passwordChars);
            return val.trim();
        }
        catch (Exception x)
        {
            throw new TdbException(-2, x);
        }
    }

    public int readint(String prefix, int dflt, boolean pad)
        throws TdbException
    {
        String dfltstr = String.valueOf(dflt);

        // Continue prompting while there's an error
        while (true)
        {
            try
            {
                String val = readln(prefix, dfltstr, pad);
                if (val == null)
                    throw new TdbException(-2, new IOException("end of input"));
                // Non-numeric input such as "12x" throws NumberFormatException, which is caught so
                // the loop prompts again.
                return Integer.valueOf(val).intValue();
            }
            catch (NumberFormatException x)
            {
                // Ignore
            }
        }
    }
            
    public boolean readbool(String prefix, boolean dflt, boolean pad)
        throws TdbException
    {
        String dfltstr = dflt ? "Y" : "N";

        // Continue prompting while there's an error
        while (true)
        {
            try
            {
                String val = readln(prefix, dfltstr, pad);
                if (val == null)
                    throw new TdbException(-2, new IOException("end of input"));
                // Only these answers mean true. Any other text, such as "N" or "maybe", returns
                // false, and a blank line falls back to "Y" or "N".
                if (val.equalsIgnoreCase("y") ||
                    val.equalsIgnoreCase("t") ||
                    val.equals("1") ||
                    val.equalsIgnoreCase("yes") ||
                    val.equalsIgnoreCase("true"))
                {
                    return true;
                }

                return false;
            }
            catch (RuntimeException x)
            {
                // Ignore
            }
        }
    }
}
