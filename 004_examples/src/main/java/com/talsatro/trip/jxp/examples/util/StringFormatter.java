package com.talsatro.trip.jxp.examples.util;

/**
 * Builds one line of fixed-width columns by appending padded or truncated fields.
 */
public class StringFormatter {

  private StringBuffer m_sb;
  private String m_spaces = "                                                                        ";

  public StringFormatter() {
    m_sb = new StringBuffer();
  }

  public void add(String s) {
    m_sb.append(s);
  }

  public void add(int i) {
    m_sb.append(i);
  }

  /** Add the number <em>i</em> left justified in <em>sz</em> characters;
       nothing is added if it does not fit.
  */
  public void add(int i, int sz) {
    StringBuffer sb = new StringBuffer();
    sb.append(i);
    // The number must be shorter than sz, so at least one space always follows it. A number of sz
    // or more digits adds nothing, so later columns shift left. For example, add(42,5) gives "42
    // ".
    if(sb.length() < sz) {
      m_sb.append(sb);
      m_sb.append(m_spaces.substring(0,sz-sb.length()));
    }
  }

  public void addRight(int i, int sz) {
    StringBuffer sb = new StringBuffer();
    sb.append(i);
    if(sb.length() < sz) {
      m_sb.append(m_spaces.substring(0,sz-sb.length()));
      m_sb.append(sb);
    }
  }

  /** Add the String <em>s</em> left justified in <em>sz</em> characters,
       truncated if longer.
  */
  public void add(String s, int sz) {
    int slen = s.length();
    if(slen > sz) {
      m_sb.append(s.substring(0,sz));
    } else {
      m_sb.append(s).append(m_spaces.substring(0,sz-slen));
    }
  }

  public void addRight(String s, int sz) {
    int slen = s.length();
    // Over-long text keeps its leading characters, as in left-justified add.
    if(slen > sz) {
      m_sb.append(s.substring(0,sz));
    } else {
      m_sb.append(m_spaces.substring(0,sz-slen)).append(s);
    }
  }

  public void clear() {
    m_sb = new StringBuffer();
  }

  @Override
  public String toString() {
    return m_sb.toString();
  }
}
