package com.talsatro.trip.jxp.ccl;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * TdbHistoryDetail stores information about a history entry.  This includes
 * the database, the search id, the server's parsed command phrase, and the
 * number of records and hits the search found.  Instances make up the
 * historyUpdates() list maintained by the TdbCclCommand class.
 */

public class TdbHistoryDetail {

  /***************************************
   ****  PRIVATE INSTANCE VARIABLES
   ***************************************/

  private String m_base, m_order;
  private int m_search = 0;
  private long m_recs, m_hits = 0;

  /***************************************
   ****  PUBLIC CONSTRUCTORS AND METHODS
   ***************************************/

  public TdbHistoryDetail() {
    m_recs = 0;
    m_order = "";
    m_base = "";
  }

  public String getDatabase() { return m_base; }
  public String getParsedCommand() { return m_order; }
  public int getSearchId() { return m_search; }

  public int getRecordCount() {
    // Counts above the int range are clamped. For example, 3000000000 returns 2147483647. Use
    // getLongRecordCount for the exact value.
    if (m_recs > Integer.MAX_VALUE) return (Integer.MAX_VALUE);
    else return ((int)m_recs);
  }

  public long getLongRecordCount() {
    return m_recs;
  }

  public int getHitCount() {
    if (m_hits > Integer.MAX_VALUE) return (Integer.MAX_VALUE);
    else return ((int)m_hits);
  }

  public long getLongHitCount() {
    return m_hits;
  }

  protected void deserialize(Node node) {
    Element elem = (Element)node;
    Node ordr = node.getFirstChild();
    String srch, recs, hits;

    m_base = elem.getAttribute("BASE");
    srch = elem.getAttribute("SEARCH");
    recs = elem.getAttribute("RECS");
    hits = elem.getAttribute("HITS");
    // Missing attributes give 0. A non-numeric value throws NumberFormatException.
    m_search = (srch.length() > 0) ? Integer.valueOf(srch).intValue() : 0;
    m_recs = (recs.length() > 0) ? Long.valueOf(recs).longValue() : 0;
    m_hits = (hits.length() > 0) ? Long.valueOf(hits).longValue() : 0;
    // The parsed command is taken only from a leading text node. Otherwise it stays "".
    if (ordr != null && ordr.getNodeType() == Node.TEXT_NODE)
      m_order = ordr.getNodeValue();
  }

}
