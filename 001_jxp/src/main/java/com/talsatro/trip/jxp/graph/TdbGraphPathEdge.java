package com.talsatro.trip.jxp.graph;

import com.talsatro.trip.jxp.TdbException;
import com.talsatro.trip.jxp.session.TdbInterfaceType;
import com.talsatro.trip.jxp.session.TdbSession;
import com.talsatro.trip.jxp.session.TdbSessionObject;

/**
 * Internal graph path edge description.
 *
 */
public class TdbGraphPathEdge
  extends TdbSessionObject {

  //
  // Encapsulates portion of Path DOM subtree
  //
  private String m_name;
  private double m_weight;
  /**
   * Null until setTarget is called. An edge with no following vertex keeps a null target.
   */
  private TdbGraphPathVertex m_target;

  /**
   * Construct new path edge instance.
   *
   * @param s      tdb session handle
   * @param name   edge name
   * @param weight edge weight on path
   * @throws TdbException
   */
  TdbGraphPathEdge(TdbSession s, String name, double weight)
      throws TdbException {

    super(s, TdbInterfaceType.ANY);
    m_name = name;
    // The weight is stored as given; TdbGraphPath adds it into the path total.
    m_weight = weight;
  }

  /**
   * Get edge name in graph path.
   *
   * @return edge name
   */
  public String getName() {
    return m_name;
  }

  /**
   * Get edge weight (cost) in graph path.
   *
   * @return edge weight
   */
  public double getWeight() {
    return m_weight;
  }

  /**
   * Access the next vertex in the graph path.
   *
   * @return target vertex instance
   */
  public TdbGraphPathVertex getTarget() {
    return m_target;
  }

  /**
   * Set next vertex instance in the graph path.
   *
   * @param v  vertex instance
   */
  void setTarget(TdbGraphPathVertex v) {
    m_target = v;
  }
}
