/*
 * Reads lines and integers from standard input after printing a prompt, which can be aligned so
 * the bracketed default and colon end at a fixed column. The two-argument readln uses the aligned
 * form, and readint loops over readln until the text parses. An empty reply yields the default,
 * and end of input yields null from readln.
 */
package com.talsatro.trip.jxp.examples.util;

import com.talsatro.trip.jxp.TdbException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class Console
{
               /**
                * Each Console wraps System.in in its own buffered reader.
                */
               private BufferedReader m_stdin;
                  /**
                   * 50 spaces used as padding. The padding branch runs only when plen < mvlen and
                   * mvlen is at most 38, so the width taken is between 1 and 38 and always fits.
                   */
                  private String m_spaces = "                                                  ";

                           public Console()
                              {
                                          m_stdin = new BufferedReader(new InputStreamReader(System.in));
                                             }

                              public String readln(String prompt, String defaultval) throws TdbException
                                 {
                                             return readln(prompt, defaultval, true);
                                                }

                              public String readln(String prompt, String defaultval, boolean doposition) throws TdbException
                                 {
                                             if (doposition) {
                                                            int plen = prompt.length();
                                                               int vlen = 0;
                                                                  if ((defaultval != null) && (defaultval.length() > 0))
                                                                                 vlen = defaultval.length() + 2;
                                                                     // Prompt plus padding fills 38 - vlen characters so
                                                                     // the default and colon line up. Example: prompt
                                                                     // "Option" (6) with default "1" gives vlen 3 and
                                                                     // mvlen 35, so 29 spaces follow, then "[1]: ", which
                                                                     // puts the colon at column 39.
                                                                     int mvlen = 38 - vlen;
                                                                        if (plen >= mvlen) {
                                // A prompt at least as long as the space is cut to mvlen
                                // characters so the default still fits after it.
                                int clen = mvlen;
                                                                                       System.out.print(prompt.substring(0, clen));
                                                                                          }
                                                                           else {
                                                                                          System.out.print(prompt);
                                                                                             int c = 0;
                                                                                                int ined = mvlen - plen;
                                                                                                   System.out.print(m_spaces.substring(c, ined));
                                                                                                      }
                                                                              if (vlen > 0) {
                                                                                             System.out.print("["+defaultval+"]");
                                                                                                }
                                                                                 System.out.print(": ");
                                                                                    }
                                                else {
                                                               // Unaligned form: the prompt, one space and any
                                                               // bracketed default, all on one line.
                                                               if ((defaultval != null) && (defaultval.length() > 0))
                                System.out.print(prompt + " " + "["+defaultval+"] ");
                                               else
                                                               System.out.print(prompt + " ");
                                                                               }
                                                try {
                                                               String s = m_stdin.readLine();
                                                                  // End of stream gives null rather than the default,
                                                                  // so callers can tell closed input from an empty
                                                                  // reply.
                                                                  if (s == null)
                                                                                 return null;
                                                                     // An empty reply takes the default. With a null
                                                                     // default, the empty string is returned as is.
                                                                     if ((s.length() == 0) && (defaultval != null))
                                                                                    s = defaultval;
                                                                        return s;
                                                                           } catch (IOException i) {
                                                                                          // I/O failures surface as a TdbException with code
                                                                                          // -2, the same code readint uses for end of input.
                                                                                          throw new TdbException(-2, i);
                                                                                             }
                                                                  }

                                 // Keeps asking until the input parses as an integer.
                                 public int readint(String prompt, int defaultval, boolean doposition)
                                    throws TdbException
                                    {
                                                while (true) {
                                                               // The default is shown and returned as text, so an
                                                               // empty reply parses back to defaultval.
                                                               String defaultstr = String.valueOf(defaultval);
                                                                  try {
                       String valuestr = readln(prompt, defaultstr, doposition);
                       // readln returns null only at end of input; throwing here keeps the loop
                       // from spinning on a closed stream.
                       if (valuestr == null)
                                      throw new TdbException(-2, new IOException("End of input"));
                                                                                 // Text that is not an integer, including one with
                                                                                 // surrounding spaces, raises NumberFormatException.
                                                                                 // That exception is swallowed, so the prompt
                                                                                 // repeats.
                                                                                 int value = Integer.valueOf(valuestr).intValue();
                                                                                    return value;
                                                                                       } catch (NumberFormatException e) {
                                                                                         }
                    }
                    }
}
