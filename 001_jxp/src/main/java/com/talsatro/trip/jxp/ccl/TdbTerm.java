package com.talsatro.trip.jxp.ccl;

/**
 * TdbTerm stores information about a single index term.  This includes
 * the actual text of the term and the number of records it occurs in,
 * optionally together with a baseline record count.
 */

public class TdbTerm {

  /***************************************
   ****  PRIVATE INSTANCE VARIABLES
   ***************************************/

  private String m_term;
  /**
   * m_baselineRecs stays 0 unless a baseline constructor is used, so check isBaselineValid before
   * relying on it.
   */
  private long m_recs, m_baselineRecs;
  private boolean m_hasBaseline;

  /***************************************
   ****  PUBLIC CONSTRUCTORS AND METHODS
   ***************************************/

  public TdbTerm(String term, int recs) {
    m_term = term;
    m_recs = recs;
    m_hasBaseline = false;
  }
  
  public TdbTerm(String term, long recs) {
    m_term = term;
    m_recs = recs;
    m_hasBaseline = false;
  }
  
  /**
   * Only the three-argument constructors mark the baseline as valid.
   */
  public TdbTerm(String term, int recs, int recs2) {
    m_term = term;
    m_recs = recs;
    m_baselineRecs = recs2;
    m_hasBaseline = true;
  }
  
  public TdbTerm(String term, long recs, long recs2) {
    m_term = term;
    m_recs = recs;
    m_baselineRecs = recs2;
    m_hasBaseline = true;
  }
  
  public String getTerm() { return m_term; }
  
  public long getLongRecordCount() { return m_recs; }

  public int getRecordCount() {
    // Counts above the int range are clamped. For example, 5000000000 returns 2147483647. Use the
    // long getters for the exact value.
    if (m_recs > Integer.MAX_VALUE) return Integer.MAX_VALUE;
    else return (int)m_recs;
  }

  public int getBaselineCount() {
    if (m_baselineRecs > Integer.MAX_VALUE) return Integer.MAX_VALUE;
    else return (int)m_baselineRecs;
  }

  public long getLongBaselineCount() {
    return m_baselineRecs;
  }

  public boolean isBaselineValid() { return m_hasBaseline; }
  
}
