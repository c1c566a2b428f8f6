package com.talsatro.trip.jxp.graph;

import com.talsatro.trip.jxp.TdbException;
import com.talsatro.trip.jxp.session.TdbInterfaceType;
import com.talsatro.trip.jxp.session.TdbSession;
import com.talsatro.trip.jxp.session.TdbSessionObject;

/**
 * Graph path object.
 */
public class TdbGraphPath
  extends TdbSessionObject {

  private double m_weight;
  /**
   * m_weight is the sum of the edge weights and m_length the number of edges. For example, edges
   * of 1.5 and 2.0 give weight 3.5 and length 2.
   */
  private int m_length;
  private TdbGraphPathVertex m_sourceVertex = null;
  private TdbGraphPathVertex m_targetVertex = null;

  /**
   * Create new graph path object instance.
   *
   * @param   s      session handle
   * @throws TdbException
   */
  TdbGraphPath(TdbSession s)
    throws TdbException {

    super(s, TdbInterfaceType.ANY);

    m_weight = 0.0f;
    m_length = 0;
  }

  /**
   * Add edge instance and corresponding weight to the last path vertex.
   *
   * @param  edge    graph path edge
   * @param  weight  graph path edge weight
   * @throws TdbException
   */
  /*
   * Add edge to latest vertex; a vertex must have been added first.
   */
  void addEdge(String edge, double weight)
    throws TdbException {

    // Edge and Vertex are closely related
    TdbGraphPathEdge e = new TdbGraphPathEdge( this.getSession(), edge, weight );
    // A vertex must have been added first; m_targetVertex is null until then.
    m_targetVertex.setOutputEdge(e);

    m_weight += weight;
    m_length += 1;
  }

  /**
   * Add vertex instance to the graph path.
   *
   * @param  db     detail vertex database name
   * @param  rid    detail vertex record ID
   * @throws TdbException
   */
  void addVertex(String db, int rid)
    throws TdbException {

    // Edge and Vertex are closely related
    TdbGraphPathVertex v = new TdbGraphPathVertex( this.getSession(), db, rid );
    // The first vertex is both source and target. Each later vertex is linked through the output
    // edge of the current last vertex, so an addEdge call must come before it.
    if ( m_sourceVertex == null ) {
      m_sourceVertex = v;
      m_targetVertex = v;
    } else {
      m_targetVertex.getOutputEdge().setTarget(v);
      m_targetVertex = v;
    }
  }

  /**
   * Get graph path weight.
   *
   * @return graph path cumulative weight
   */
  public double getWeight() {
    return m_weight;
  }

  /**
   * Set graph path weight.
   *
   * @param weight  graph cumulative weight
   */
  void setWeight(double weight) {
    // Replaces the accumulated sum; later addEdge calls add onto this value.
    m_weight = weight;
  }

  /**
   * Get graph path length.
   *
   * @return graph path length (number of edges)
   */
  public int getLength() {
    return m_length;
  }

  /**
   * Set graph path length.
   *
   * @param length  graph path length (number of edges)
   */
  void setLength(int length) {
    m_length = length;
  }

  /**
   * Returns start vertex on path.
   *
   * @return start vertex object
   */
  public TdbGraphPathVertex getStartVertex() {
    return m_sourceVertex;
  }
}
