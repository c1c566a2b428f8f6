/*
 * Reads the RESULT element of a resolve response into a search id and a record count, and ignores
 * all other nodes.
 */
package com.talsatro.trip.jxp.graph;

import com.talsatro.trip.jxp.TdbException;
import com.talsatro.trip.jxp.internal.utils.DOMSink;
import com.talsatro.trip.jxp.internal.utils.DOMUtils;

import org.w3c.dom.Node;

class TdbGraphResolverSink
implements DOMSink {

  private int m_setnr;
  private int m_setsize;

  TdbGraphResolverSink() {
    m_setnr = 0;
    m_setsize = 0;
  }

  int getSearchId() {
    return m_setnr;
  }

  int getRecordCount() {
    return m_setsize;
  }

  public void sinkNode(Node node, Object arg)
  throws TdbException {

    /*
     * This sink is a light weight method to process
     * the search result the resolve call generates.
     */
    String name = node.getNodeName();
    if (name.equals("RESULT")) {

      // Both values default to 0 when absent. They are stored before the type check, so a rejected
      // result still leaves them set.
      m_setnr = DOMUtils.getIntegerAttr(node, "GRAPH_SET", 0);
      String settype = DOMUtils.getStringAttr(node, "SET_TYPE");
      m_setsize = DOMUtils.getIntegerAttr(node, "COUNT", 0);

      // A missing SET_TYPE passes. The match is case-sensitive, so "normal" is rejected.
      if ((settype != null) && !settype.equals("NORMAL")) {
                throw new TdbException("Graph resolve operation " +
                                "search result did not result in " +
                                "a regular search set");
      }
    }
  }
}
