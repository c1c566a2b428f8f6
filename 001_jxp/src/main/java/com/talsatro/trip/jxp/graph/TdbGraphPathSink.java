/*
 * Turns the children of a path list element into TdbGraphPath objects and a total count. A PATH
 * element creates a new path and sinks its own children back into this sink with that path as the
 * argument, so its VERTEX and EDGE children extend it in document order. A SUMMARY element sets
 * the total. TdbGraphNotification reads getPaths and getTotalCount after sinking.
 */
package com.talsatro.trip.jxp.graph;

import com.talsatro.trip.jxp.TdbException;
import com.talsatro.trip.jxp.internal.utils.DOMSink;
import com.talsatro.trip.jxp.internal.utils.DOMUtils;
import com.talsatro.trip.jxp.session.TdbSession;

import java.util.ArrayList;

import org.w3c.dom.Node;

/**
 * Path XML sink for graph notification messages.
 */
class TdbGraphPathSink
  implements DOMSink {

  private TdbSession session;
  /**
   * Stays 0 until a SUMMARY element arrives, and can differ from the number of kept paths.
   */
  private int totalCount = 0;
  private ArrayList<TdbGraphPath> paths = new ArrayList<TdbGraphPath>();

  TdbGraphPathSink(TdbSession s) {
    session = s;
  }

  int getTotalCount() {
    return totalCount;
  }

  TdbGraphPath[] getPaths() {
    TdbGraphPath[] pa = new TdbGraphPath[paths.size()];

    return paths.toArray(pa);
  }

  private double parseWeightAttr(Node node, String name) {
    double weight = 0.0;
    String sweight = DOMUtils.getStringAttr(node, "WEIGHT");
    if (sweight != null && sweight.length() > 0) {
      weight = Double.parseDouble(sweight);
    }

    return weight;
  }

  public void sinkNode(Node node, Object arg)
      throws TdbException {

    TdbGraphPath path = null;
    String name = node.getNodeName();

    if ( (arg != null) && (arg instanceof TdbGraphPath) ) {
      path = (TdbGraphPath) arg;
    }

    if ( name.equals("SUMMARY") ) {
      totalCount = DOMUtils.getIntegerAttr(node, "COUNT", 0);
      return;
    }

    if ( name.equals("PATH") ) {
      this.parseWeightAttr(node, "WEIGHT");
      path = new TdbGraphPath( session );
      DOMUtils.sinkChildren(node, this, path);

      // Paths with no edges are dropped. A lone VERTEX gives length 0, while VERTEX, EDGE
      // WEIGHT="2.5", VERTEX gives length 1 and weight 2.5 and is kept.
      if ( path.getLength() > 0 ) {
        paths.add(path);
      }
      return;
    }

    // A VERTEX must come first in the same PATH, since addEdge attaches the edge to the path's
    // last vertex.
    if ( name.equalsIgnoreCase("EDGE") ) {
      String edgeName = DOMUtils.getStringAttr(node, "NAME");
      double weight = this.parseWeightAttr(node, "WEIGHT");

      path.addEdge(edgeName, weight);
      return;
    }

    if ( name.equalsIgnoreCase("VERTEX") ) {
      String vtxdb = DOMUtils.getStringAttr(node, "BASE");
      int vtxrid = DOMUtils.getIntegerAttr(node, "ID");

      path.addVertex(vtxdb, vtxrid);
      return;
    }
  }
}
