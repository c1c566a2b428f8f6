/*
 * Interactive console example that follows one edge type out of a single source record and lists
 * the records reached. process opens the graph database first and builds a source search set with
 * BASE and FIND R=. It then chains source, follow and resolveTargets on the graph set to get an
 * ordinary search set of target records. Graph messages are printed, followed by the count and
 * each record as database.recordId; main logs out even after an exception.
 */
package com.talsatro.trip.jxp.examples.graph;

import com.talsatro.trip.jxp.TdbException;
import com.talsatro.trip.jxp.TdbMessageProvider;
import com.talsatro.trip.jxp.data.TdbRecord;
import com.talsatro.trip.jxp.data.TdbSearch;
import com.talsatro.trip.jxp.data.TdbSearchSet;
import com.talsatro.trip.jxp.examples.util.Console;
import com.talsatro.trip.jxp.examples.util.SessionFactory;
import com.talsatro.trip.jxp.graph.TdbGraph;
import com.talsatro.trip.jxp.session.TdbSession;

public class Simple
{
  private TdbSession m_session;

  public Simple() throws TdbException
  {
    m_session = SessionFactory.newInstance("**** Simple TRIP graph example ****", false);
  }

  public void close()
  {
    // Logout errors are ignored and the field is nulled in finally, making repeated calls
    // harmless.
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
    // Reset after printing so the provider does not show the same messages again.
    prv.resetMessages();
  }

  // read input string, empty string not accepted:

  private String readnoblank(Console stdin, String prefix, String defaultValue) throws TdbException
  {
    String inval;
    do {
      // Loops until readln yields a non-empty string.
      inval = stdin.readln(prefix, defaultValue, true);
    } while (inval.length() == 0);
    return inval;
  }

  public void process(Console stdin) throws TdbException
  {
    TdbSearch normalSearch = new TdbSearch(m_session); // 1st search: find records
    normalSearch.execute("DEFINE FIND MIN=0");

    String graphDbName = readnoblank(stdin, "Graph database", "GRAPHBASE");
    TdbGraph graph = new TdbGraph(m_session, graphDbName);

    // read source set definition (first part of query):

    String sourceDbName = readnoblank(stdin, "Database for source record", "ALICE");
    normalSearch.execute("BASE " + sourceDbName);

    int sourceRid = stdin.readint("Source record ID", 1, true);
    normalSearch.execute("FIND R=" + sourceRid);
    // The graph query refers to the FIND result by this search ID.
    int sourceSet = normalSearch.getLastSearchSet().getSearchId();

    // second part of graph query:

    String edgeName = readnoblank(stdin, "Edge name (relation)", "FRIEND");

    // source picks the start vertices, follow walks edges named edgeName, and resolveTargets turns
    // the reached edges into the records at their target ends.
    TdbSearchSet resultSet = graph.getGraphSet().
      source(sourceSet).follow(edgeName, 0).resolveTargets();

    // show result:

    showMessages(graph);

    System.out.println();
    System.out.println(Integer.toString(resultSet.getRecordCount()) + " records found.\n");

    // Each record prints as database.recordId, e.g. "ALICE.3".
    for (TdbRecord r : resultSet) {
      System.out.println(r.getDatabaseName() + "." +
        Integer.toString(r.getRecordId()));
    }

    // Closed only after the graph query and the output that depend on its set.
    normalSearch.close();
    graph.close();
  }

  public static void main(String[] args)
  {
    Simple app = null;

    Console stdin = new Console();
    try {
      app = new Simple();
      app.process(stdin);
    } catch (TdbException tx) {
      System.err.println(tx.getDebugMessage());
    } catch (Exception ox) {
      ox.printStackTrace(System.err);
    } finally {
      // Null when construction failed, so there is no session to close.
      if (app != null) {
        app.close();
      }
    }
  }
}
