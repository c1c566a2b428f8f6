package com.talsatro.trip.jxp.graph;

import com.talsatro.trip.jxp.TdbException;
import com.talsatro.trip.jxp.internal.utils.DOMSink;
import com.talsatro.trip.jxp.internal.utils.DOMUtils;
import com.talsatro.trip.jxp.session.TdbInterfaceType;
import com.talsatro.trip.jxp.session.TdbSession;
import com.talsatro.trip.jxp.session.TdbSessionObject;

import org.w3c.dom.Node;

/**
 * Graph system notification handler.  A callback from the graph engine
 * to the user application.
 */
public class TdbGraphNotification
  extends TdbSessionObject
  implements DOMSink {

  private TdbGraphPath[] m_workingPaths;
  private TdbGraphPath[] m_resultPaths;
  private int m_totalWorkingCount;
  private int m_totalResultCount;

  /**
   * Create new graph system notification object.
   *
   * @param   s   session handle
   * @throws TdbException
   */
  public TdbGraphNotification(TdbSession s)
    throws TdbException {

    // Uses the NET interface type, unlike the ANY type used by the path objects.
    super(s, TdbInterfaceType.NET);

    m_workingPaths = null;
    m_resultPaths = null;
    m_totalWorkingCount = 0;
    m_totalResultCount = 0;
  }

  /**
   * Internal DOMSink callback.
   *
   * @throws TdbException
   */
  public void sinkNode(Node n, Object arg)
      throws TdbException {

    // A new sink for every node, so the paths of one PATH_LIST never mix with those of an earlier
    // one.
    TdbGraphPathSink subSink = new TdbGraphPathSink(this.getSession());

    if (n.getNodeType() != Node.ELEMENT_NODE) {
      return; // ignore
    }

    // The node name and the list type are compared ignoring case. Other list types, and a missing
    // type, leave the previous values untouched.
    if (n.getNodeName().equalsIgnoreCase("PATH_LIST")) {
      String listType = DOMUtils.getStringAttr(n, "PATH_LIST_TYPE");
      if ((listType != null) && listType.equalsIgnoreCase("WORK_LIST")) {
        DOMUtils.sinkChildren(n, subSink, null);
        // Each matching list replaces the earlier array and count. Both stay null and 0 until the
        // first list of that kind arrives.
        m_workingPaths = subSink.getPaths();
        m_totalWorkingCount = subSink.getTotalCount();
      } else if ((listType != null) && listType.equalsIgnoreCase("RESULT_LIST")) {
        DOMUtils.sinkChildren(n, subSink, null);
        m_resultPaths = subSink.getPaths();
        m_totalResultCount = subSink.getTotalCount();
      }
    }
  }

  /**
   * Get graph path suggestions.  Returns list of current graph paths
   * being considered by the system.  The paths may be suggestions that
   * do not conform with the originating request.
   *
   * @return array of working graph paths
   */
  public TdbGraphPath[] getWorkingPaths() {
    return m_workingPaths;
  }

  /**
   * Get graph paths that are part of the final result.
   * The paths are the ones used for retrieving the final vertices
   * and attaching them to a graph result set.
   *
   * @return array of final graph paths
   */
  public TdbGraphPath[] getResultPaths() {
    return m_resultPaths;
  }

  /**
   * Get total count of working paths.
   *
   * @return total working path count
   */
  public int getTotalWorkingCount() {
    return m_totalWorkingCount;
  }

  /**
   * Get total count of final paths.
   *
   * @return total final path count
   */
  public int getTotalResultCount() {
    return m_totalResultCount;
  }
}
