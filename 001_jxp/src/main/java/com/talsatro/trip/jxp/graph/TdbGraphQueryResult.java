/*
 * Records one query result element: its set id, its count and its set type. It also holds a search
 * set for that id, obtained through TdbGraph.toSearchSet, which adds the set to the graph's
 * TdbSearch.
 */
package com.talsatro.trip.jxp.graph;

import com.talsatro.trip.jxp.TdbException;
import com.talsatro.trip.jxp.data.TdbSearchSet;
import com.talsatro.trip.jxp.internal.utils.DOMSink;
import com.talsatro.trip.jxp.internal.utils.DOMUtils;

import org.w3c.dom.Node;

public class TdbGraphQueryResult implements DOMSink {

  private TdbGraph graph;

  private int recordCount;
  private int searchId;

  private TdbSubGraph graphSet;
  private TdbSearchSet searchSet;

  TdbGraphQueryResult(TdbGraph graph)
      throws TdbException {

    this.graph = graph;
  }

  public int getRecordCount() {

    return this.recordCount;
  }

  public int getSearchId() {

    return this.searchId;
  }

  /**
   * True only after a sinkNode whose SET_TYPE was GRAPH, matched case-insensitively. Before any
   * sinkNode, and for other types, the result reads as a vertex set.
   */
  public boolean isEdgeSet() {

    return this.graphSet != null;
  }

  public boolean isVertexSet() {

    return !this.isEdgeSet();
  }

  public TdbGraphSet toGraphSet() {

    return this.graphSet;
  }

  public TdbSearchSet toSearchSet() {

    return this.searchSet;
  }

  public void sinkNode(Node node, Object arg)
      throws TdbException {

    String resultType = DOMUtils.getStringAttr(node, "SET_TYPE");
    this.searchId = DOMUtils.getIntegerAttr(node, "GRAPH_SET");
    this.recordCount = DOMUtils.getIntegerAttr(node, "COUNT");

    if (resultType != null && resultType.equalsIgnoreCase("GRAPH")) {

      this.graphSet = new TdbSubGraph(this.graph);
      this.graphSet.sinkNode(node, null);
    }
    // This runs for every set type, so a GRAPH result has both views.
    this.searchSet = this.graph.toSearchSet( this.searchId );
  }
}
