/*
 * Interactive console example that runs a transitive graph traversal and prints the traversed
 * edges and, optionally, the records reached. process builds a source search set from a free-form
 * condition and reads the edge name, the direction, the all-edges flag and the depth limit. It can
 * also build a target restriction set before calling transitive on the graph set. showEdges
 * fetches the resulting edges through a record set with a retrieval template and prints each as
 * source --(name)--> target. Unless all edges were requested, the edge set is then resolved to
 * source or target records, which are listed; main always logs out.
 */
package com.talsatro.trip.jxp.examples.graph;

import com.talsatro.trip.jxp.TdbException;
import com.talsatro.trip.jxp.TdbMessageProvider;
import com.talsatro.trip.jxp.data.TdbGraphRecord;
import com.talsatro.trip.jxp.data.TdbRecord;
import com.talsatro.trip.jxp.data.TdbRecordSet;
import com.talsatro.trip.jxp.data.TdbSearch;
import com.talsatro.trip.jxp.data.TdbSearchSet;
import com.talsatro.trip.jxp.database.TdbDatabaseDesign;
import com.talsatro.trip.jxp.examples.util.Console;
import com.talsatro.trip.jxp.examples.util.SessionFactory;
import com.talsatro.trip.jxp.graph.TdbGraph;
import com.talsatro.trip.jxp.graph.TdbGraphSet;
import com.talsatro.trip.jxp.session.TdbSession;

import java.text.DecimalFormat;
import java.util.List;

public class Transitive
{
  private TdbSession m_session;

  public Transitive() throws TdbException
  {
    m_session = SessionFactory.newInstance("**** Transitive TRIP graph example ****", false);
  }

  public void close()
  {
    // Logout errors are swallowed and the field is nulled in finally, so close is safe to repeat.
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
    // Reset so the second showMessages call in process prints only newer messages.
    prv.resetMessages();
  }

  // read input string, empty string not accepted:

  private String readnoblank(Console stdin, String prefix, String defaultValue) throws TdbException
  {
    String inval;
    do {
      // With the empty defaults used for conditions, an empty result from readln makes the prompt
      // repeat until text is entered.
      inval = stdin.readln(prefix, defaultValue, true);
    } while (inval.length() == 0);
    return inval;
  }

  private void showEdges(TdbGraphSet gs, boolean weights, int from, int to) throws TdbException
  {
    // Bounds below 1 mean no limit: from falls back to the first edge and to falls back to
    // getEdgeCount(). So -1,-1 fetches edges 1 through getEdgeCount(), while 3,7 fetches edges 3
    // to 7.
    int startRis = from < 1 ? 1 : from;
    int stopRis = to < 1 ? gs.getEdgeCount() : to;

    // The template limits retrieval to the listed edge fields; WEIGHT is fetched even when weights
    // is false.
    TdbRecord tmpl = new TdbGraphRecord(m_session, new TdbDatabaseDesign(m_session));
    tmpl.addToTemplate("NAME");
    tmpl.addToTemplate("WEIGHT");
    tmpl.addToTemplate("S_DB");
    tmpl.addToTemplate("S_RID");
    tmpl.addToTemplate("S_UUID");
    tmpl.addToTemplate("T_DB");
    tmpl.addToTemplate("T_RID");
    tmpl.addToTemplate("T_UUID");

    TdbRecordSet rs = new TdbRecordSet(m_session);
    // The record set reads the graph set by its search ID, within the range computed above.
    rs.setSearchSet(gs.getSearchId());
    rs.setFrom(startRis);
    rs.setTo(stopRis);
    rs.setRetrievalTemplate(tmpl);
    rs.get();

    List<TdbRecord> edges = rs.records();
    DecimalFormat df = new DecimalFormat("#.##");

    System.out.println();
    System.out.println(Integer.toString(edges.size()) + " edges found.\n");

    for (TdbRecord r : edges) {
      // A record that is not a graph edge prints a warning line instead, and the listing goes on.
      if (!(r instanceof TdbGraphRecord)) {
        System.out.println("WARNING: Record from graph set was not an instance of TdbGraphRecord.");
      } else {
        TdbGraphRecord gr = (TdbGraphRecord) r;
        if (!gr.isEdge()) {
          System.out.println("WARNING: Record from graph set was not an edge.");
        } else {
          System.out.print(gr.getSourceDatabase());
          System.out.print(".");
          System.out.print(Integer.toString(gr.getSourceRecordId()));
          System.out.print(" --("); 
          System.out.print(gr.getName());
          // The weight is appended only on request and uses "#.##", so 2.0 prints as "2".
          if (weights) {
            System.out.print(":");
            System.out.print(df.format(gr.getWeight())); 
          }
          System.out.print(")--> "); 
          System.out.print(gr.getTargetDatabase());
          System.out.print(".");
          System.out.println(Integer.toString(gr.getTargetRecordId())); 
        }
      }
    }
  }

  public void process(Console stdin) throws TdbException
  {
    // Stays 0 when the user declines a restriction set, and that 0 is passed to transitive.
    int targetSet = 0;
    TdbSearch normalSearch = new TdbSearch(m_session); // 1st search: find records
    normalSearch.execute("DEFINE FIND MIN=0");

    String graphDbName = readnoblank(stdin, "Graph database", "GRAPHBASE");

    // read source set definition (first part of query):
    String sourceDbName = readnoblank(stdin, "Database for start record", "ALICE");
    normalSearch.execute("BASE " + sourceDbName);
    
    String restrictQuery = readnoblank(stdin, "Condition for source records", "");
    // A condition not already starting with find, fuzz or "f " (any case) gets a prefix:
    // "NAME=SMITH" becomes "FIND NAME=SMITH", while "fuzz x" runs as typed.
    if ((!restrictQuery.toLowerCase().startsWith("find")) &&
        (!restrictQuery.toLowerCase().startsWith("fuzz")) &&
        (!restrictQuery.toLowerCase().startsWith("f "))) {
      restrictQuery = "FIND " + restrictQuery;
    }
    normalSearch.execute(restrictQuery);

    // ID of the set created by the command just executed.
    int sourceSet = normalSearch.getLastSearchSet().getSearchId();

    // second part of graph query:

    String edgeName = readnoblank(stdin, "Edge name (relation)", "CHILD");
    // transitive takes an array of edge names; this example fills it with exactly one.
    String edgeNames[] = new String[1];
    edgeNames[0] = edgeName;

    boolean reverse = stdin.readbool("Search in reverse direction", false, true);
    boolean allEdges = stdin.readbool("Get all edges traversed", false, true);
    int maxDepth = stdin.readint("Max traversal depth", 10, true);

    // third part of graph query, reading the restriction query,
    // which becomes another search set:

    if (stdin.readbool("Use restriction set for target vertices", false, true) == true) {

      String targetDbName = readnoblank(stdin, "Database for target records", "ALICE");
      // normalSearch is still on the source database, so BASE is reissued only when the target
      // name differs, ignoring case.
      if (!targetDbName.equalsIgnoreCase(sourceDbName)) {
        normalSearch.execute("BASE "+targetDbName);
      }

      restrictQuery = readnoblank(stdin, "Condition for target records", "");
      if ((!restrictQuery.toLowerCase().startsWith("find")) &&
          (!restrictQuery.toLowerCase().startsWith("fuzz")) &&
          (!restrictQuery.toLowerCase().startsWith("f "))) {
        restrictQuery = "FIND " + restrictQuery;
      }
      normalSearch.execute(restrictQuery);
      targetSet = normalSearch.getLastSearchSet().getSearchId();
    }

    // The graph is opened only after both search sets exist; transitive receives them by ID.
    TdbGraph graph = new TdbGraph(m_session, graphDbName);
    TdbGraphSet resultSet = graph.getGraphSet().
      transitive(sourceSet, targetSet, edgeNames, maxDepth, reverse, allEdges);

    // finished query, show result:

    showMessages(graph);

    // -1,-1 requests every edge, and weights are not printed.
    showEdges(resultSet, false, -1, -1);

    // The vertex listing is skipped when every traversed edge was requested.
    if (!allEdges) {

      TdbSearchSet vertexSet;
      // A reverse traversal ends at edge sources, so sources are resolved; otherwise targets are
      // resolved.
      if (reverse) {
        vertexSet = resultSet.resolveSources();
      } else {
        vertexSet = resultSet.resolveTargets();
      }
      // Resolution can add graph messages, and the earlier reset keeps only the new ones.
      showMessages(graph);

      System.out.println();
      System.out.println(Integer.toString(vertexSet.getRecordCount()) + " records found.\n");
      
      for (TdbRecord r : vertexSet) {
        System.out.println(r.getDatabaseName() + "." +
          Integer.toString(r.getRecordId()));
      }
    }

    // Closed last, after everything that used its sets.
    normalSearch.close();
    graph.close();
  }

  public static void main(String[] args)
  {
    Transitive app = null;

    Console stdin = new Console();
    try {
      app = new Transitive();
      app.process(stdin);
    } catch (TdbException tx) {
      // Library errors print their debug message; other exceptions print a stack trace.
      System.err.println(tx.getDebugMessage());
    } catch (Exception ox) {
      ox.printStackTrace(System.err);
    } finally {
      // Null when the constructor threw, so there is no session to log out.
      if (app != null) {
        app.close();
      }
    }
  }
}
