/*
 * Builds a text line piece by piece, padding strings and integers to fixed column widths, aligned
 * left or right; toString reads the result and clear starts over. Padding comes from 72 spaces, so
 * a column may be at most 72 characters wider than its content.
 */
package com.talsatro.trip.jxp.examples.util;

public class StringFormatter
{

   private StringBuffer m_sb;
   private String m_spaces = "                                                  "
                           + "                      ";

   public StringFormatter()
   {
      m_sb = new StringBuffer();
   }

   public void add(String s)
   {
      m_sb.append(s);
   }

   public void add(int i)
   {
      m_sb.append(i);
   }

   public void add(int i, int charcount)
   {
      StringBuffer sb = new StringBuffer();
      sb.append(i);
      m_sb.append(sb);
      // Integers are never cut: a number wider than charcount is appended whole. For example,
      // add(42, 5) appends "42   ".
      if (sb.length() < charcount) {
         m_sb.append(m_spaces.substring(0, charcount - sb.length()));
      }
   }

   public void addRight(int i, int charcount)
   {
      StringBuffer sb = new StringBuffer();
      sb.append(i);
      // addRight(42, 5) appends "   42".
      if (sb.length() < charcount) {
         m_sb.append(m_spaces.substring(0, charcount - sb.length()));
      }
      m_sb.append(sb);
   }

   public void add(String s, int charcount)
   {
      int l = s.length();
      // Strings longer than charcount are cut, so add("abcdef", 4) appends "abcd".
      if (l > charcount)
         m_sb.append(s.substring(0, charcount));
      else
         m_sb.append(s).append(m_spaces.substring(0, charcount - l));
   }

   public void addRight(String s, int charcount)
   {
      int l = s.length();
      if (l > charcount)
         m_sb.append(s.substring(0, charcount));
      else
         m_sb.append(m_spaces.substring(0, charcount - l)).append(s);
   }

   public void clear()
   {
      m_sb = new StringBuffer();

   }

   public String toString()
   {
      return m_sb.toString();
   }

}
