/*
 * Interactive console example that finds a shortest path in a graph database between two records.
 * The constructor opens a session. process turns a start database and record ID, and then a target
 * database and record ID, into two search sets using BASE and FIND R= commands. It then reads a
 * graph database and one edge name and passes both set IDs to shortestPath. Graph messages are
 * printed before the path, and main logs the session out whether or not an exception occurs.
 */
package com.talsatro.trip.jxp.examples.graph;

import com.talsatro.trip.jxp.TdbException;
import com.talsatro.trip.jxp.TdbMessageProvider;
import com.talsatro.trip.jxp.data.TdbSearch;
import com.talsatro.trip.jxp.examples.util.Console;
import com.talsatro.trip.jxp.examples.util.SessionFactory;
import com.talsatro.trip.jxp.graph.TdbGraph;
import com.talsatro.trip.jxp.graph.TdbGraphPath;
import com.talsatro.trip.jxp.graph.TdbGraphPathEdge;
import com.talsatro.trip.jxp.graph.TdbGraphPathVertex;
import com.talsatro.trip.jxp.session.TdbSession;

import java.text.DecimalFormat;

public class ShortestPath
{
  /**
   * Opened by the constructor and cleared by close, so a second close does nothing.
   */
  private TdbSession m_session;

  public ShortestPath() throws TdbException
  {
    m_session = SessionFactory.newInstance("**** ShortestPath TRIP graph example ****", false);
  }

  public void close()
  {
    // Logout errors are swallowed and the field is nulled in finally, so close never throws.
    if (m_session != null) {
      try {
        m_session.logout();
      } catch (TdbException tx) {
        // do nothing
      } finally {
        m_session = null;
      }
    }
  }

  private static void showMessages(TdbMessageProvider prv)
  {
    for (String msg : prv.messageList()) {
      System.out.println(msg);
    }
    // Clearing after printing keeps a later call on the same provider from repeating these
    // messages.
    prv.resetMessages();
  }

  // show a path

  private static void showPath(TdbGraphPath path)
  {
    if (path == null) {
      System.out.println("No path found.");
      return;
    }
    // "#.##" keeps at most two decimals and drops trailing zeros: 1.5 prints as "1.5", 2.0 as "2",
    // 0.333 as "0.33".
    DecimalFormat df = new DecimalFormat("#.##");
    TdbGraphPathVertex vtx = path.getStartVertex();
    // The path is a chain in which each vertex's output edge leads to the next vertex, and the
    // walk ends at the vertex with no output edge; e.g. "ALICE.1 --(FRIEND:1.5)--> ALICE.3".
    while (vtx != null) {
      System.out.print(vtx.getDatabaseName());
      System.out.print(".");
      System.out.print(vtx.getRecordId());
      TdbGraphPathEdge edge = vtx.getOutputEdge();
      if (edge != null) {
        System.out.print(" --(");
        System.out.print(edge.getName());
        System.out.print(":");
        System.out.print(df.format(edge.getWeight()));
        System.out.print(")--> ");
        vtx = edge.getTarget();
      } else {
        vtx = null;
      }
    }
    System.out.println();
  }

  // read input string, empty string not accepted:

  private String readnoblank(Console stdin, String prefix, String defaultValue) throws TdbException
  {
    String inval;
    // Repeats the prompt for as long as readln returns an empty string.
    do {
      inval = stdin.readln(prefix, defaultValue, true);
    } while (inval.length() == 0);
    return inval;
  }

  public void process(Console stdin) throws TdbException
  {
    int sourceSet = 0;
    int targetSet = 0;
    String edgeNames[] = null;
    TdbSearch normalSearch = new TdbSearch(m_session); // 1st search: find records

    // read source set definition (first part of query):

    String sourceDbName = readnoblank(stdin, "Database for start record", "ALICE");
    // BASE selects the database that the following FIND runs against.
    normalSearch.execute("BASE " + sourceDbName);

    int sourceRid = stdin.readint("Start record ID", 1, true);
    normalSearch.execute("FIND R=" + sourceRid);
    // Only the numeric ID of the set just created is kept; shortestPath takes set IDs, not set
    // objects.
    sourceSet = normalSearch.getLastSearchSet().getSearchId();

    // read target set definition (first part of query):

    String targetDbName = readnoblank(stdin, "Database for target record", "ALICE");
    // Same BASE/FIND sequence as for the start record, now yielding the target set ID.
    normalSearch.execute("BASE " + targetDbName);

    int targetRid = stdin.readint("Target record ID", 5, true);
    normalSearch.execute("FIND R=" + targetRid);
    targetSet = normalSearch.getLastSearchSet().getSearchId();

    String graphDbName = readnoblank(stdin, "Graph database", "GRAPHBASE");
    TdbGraph graph = new TdbGraph(m_session, graphDbName);
    
    String edgeName = readnoblank(stdin, "Edge name (relation)", "FRIEND");
    // shortestPath takes an array of edge names; this example always passes exactly one.
    edgeNames = new String[1];
    edgeNames[0] = edgeName;
    
    TdbGraphPath path = graph.getGraphSet().shortestPath(sourceSet, edgeNames, targetSet);

    // finished query, show result:

    showMessages(graph);
    
    // A null path is reported as "No path found." by showPath.
    showPath(path);

    // The search is closed only after the graph query that used its sets by ID.
    normalSearch.close();
    graph.close();
  }

  public static void main(String[] args)
  {
    ShortestPath app = null;

    Console stdin = new Console();
    try {
      app = new ShortestPath();
      app.process(stdin);
    } catch (TdbException tx) {
      // Library errors print their debug message; anything else prints a full stack trace.
      System.err.println(tx.getDebugMessage());
    } catch (Exception ox) {
      ox.printStackTrace(System.err);
    } finally {
      // app stays null when the constructor threw, leaving no session to log out.
      if (app != null) {
        app.close();
      }
    }
  }
}
