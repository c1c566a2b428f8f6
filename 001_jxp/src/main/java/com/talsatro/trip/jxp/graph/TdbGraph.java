package com.talsatro.trip.jxp.graph;

import com.talsatro.trip.jxp.TdbException;
import com.talsatro.trip.jxp.TdbGraphRecordType;
import com.talsatro.trip.jxp.TdbMessageProvider;
import com.talsatro.trip.jxp.ccl.TdbCclCommandType;
import com.talsatro.trip.jxp.data.TdbGraphRecord;
import com.talsatro.trip.jxp.data.TdbRecord;
import com.talsatro.trip.jxp.data.TdbSearch;
import com.talsatro.trip.jxp.data.TdbSearchSet;
import com.talsatro.trip.jxp.database.TdbDatabaseDesign;
import com.talsatro.trip.jxp.internal.utils.DOMSink;
import com.talsatro.trip.jxp.session.TdbInterfaceType;
import com.talsatro.trip.jxp.session.TdbSession;

import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Graph session controller for the graph API.
 */
public final class TdbGraph
  extends TdbMessageProvider {

  private TdbSearch m_search;
  private TdbGraphDatabase m_db;
  private Map<TdbGraphNotificationType,Boolean> m_notificationTypes;

  /**
   * Construct a new graph controller object.
   *
   * @param session   session handle
   * @param database  graph database name
   * @throws TdbException
   */
  public TdbGraph(TdbSession session, String database)
    throws TdbException {

    super(session, TdbInterfaceType.ANY);

    m_search = new TdbSearch(session);
    // Both constructors set up m_search before building m_db, because the TdbGraphDatabase
    // constructor opens the database through execute(), which runs on this search.
    m_search.setAutomaticRetrievalTemplate(true);

    m_db = new TdbGraphDatabase(this, database);
    m_notificationTypes = new HashMap<TdbGraphNotificationType,Boolean>();
  }

  /**
   * Construct a new graph controller object.
   *
   * @param session   session handle
   * @param graphdb   graph database design object
   * @throws TdbException
   */
  public TdbGraph(TdbSession session, TdbDatabaseDesign graphdb)
      throws TdbException {

    super(session, TdbInterfaceType.ANY);

    m_search = new TdbSearch(session);
    m_search.setAutomaticRetrievalTemplate(true);

    m_db = new TdbGraphDatabase(this, graphdb);
    m_notificationTypes = new HashMap<TdbGraphNotificationType,Boolean>();
  }

  /**
   * Finalize Tdb graph object.
   *
   * @throws Throwable
   */
  @Override
  protected void finalize()
      throws Throwable {

    // Closes the search only while the session is still connected. Any error is swallowed, since a
    // finalizer has no caller to report it to.
    super.finalize();
    try {
      if ( this.getSession().isConnected() ) {
        this.close();
      }
    } catch ( Throwable ignore ) {
      // oh well, we did what we could
    }
  }

  /**
   * Close graph session.
   *
   * @throws TdbException
   */
  public void close()
    throws TdbException {

    // Only the search is closed; the session passed to the constructor stays open.
    m_search.close();
  }

  /**
   * Invoke graph command.
   *
   * @param    doc    graph command document
   * @throws   TdbException
   */
  void transact(Document doc, DOMSink sink, Object arg)
    throws TdbException {

    //
    // Set snapshot notification flag if
    // set at graph level
    //
    if ( m_notificationTypes.containsKey( TdbGraphNotificationType.PATH_SNAPSHOT ) ) {
      // GRAPH_DETAILS is added only when PATH_SNAPSHOT was set explicitly. An unset flag sends
      // nothing, while an explicit false sends SNAPSHOT="F".
      boolean        snapshot = m_notificationTypes.get(TdbGraphNotificationType.PATH_SNAPSHOT);
      Element        details  = doc.createElement("GRAPH_DETAILS");

      details.setAttribute( "SNAPSHOT", snapshot ? "T" : "F" );
      // GRAPH_DETAILS goes in as the first child of the root, so it comes before the command
      // content. An empty root gets it appended instead.
      if ( doc.getDocumentElement().getFirstChild() != null ) {
        doc.getDocumentElement().insertBefore(details, doc.getDocumentElement().getFirstChild());
      } else {
        doc.getDocumentElement().appendChild(details);
      }
    }

    this.xmlTransaction(doc, "GRAPH_RES", this, sink, arg);
  }

  /**
   * Get search set object.  The return object is only
   * valid as long as the search result exists on the server.
   *
   * @param searchid   searchset ID
   * @return search set object
   * @throws TdbException
   */
  TdbSearchSet toSearchSet(int searchid)
    throws TdbException {

    return m_search.addSearchSet(searchid);
  }

  /**
   * Execute CCL query.
   *
   * @param ccl   query
   * @return last result search set object
   * @throws TdbException
   */
  TdbSearchSet execute(String ccl)
    throws TdbException {

    // perform the search
    m_search.execute(ccl);

    // only history update returns a search set
    if ( m_search.getCommandType() == TdbCclCommandType.HistoryUpdate ) {
      // Only a HistoryUpdate command yields a search set; every other command type returns null.
      return m_search.getLastSearchSet();
    }

    return null;
  }

  /**
   * Get the graph set representing the graph database of this session.
   *
   * @return graph set
   */
  public TdbGraphSet getGraphSet() {
    return m_db;
  }

  /**
   * Get the name of the graph database used in this graph session.
   *
   * @return graph database name
   */
  public String getGraphDatabaseName() {
    return m_db.getName();
  }

  /**
   * Set the state of a notification flag for graph
   * operations.  By default all notification flags
   * are set to off.
   *
   * @param notification   notification type
   * @param enable         true if enabled, false if not
   */
  public void setNotificationType(TdbGraphNotificationType notification, boolean enable) {
    // A later call for the same type replaces the earlier value.
    m_notificationTypes.put(notification, enable);
  }

  /**
   * Get the state of a notification flag.  The default
   * state for all types is <code>false</code>.
   *
   * @param notification   notification type
   * @return true if enabled for this graph, false if not
   */
  public boolean getNotificationType(TdbGraphNotificationType notification) {
    if ( m_notificationTypes.containsKey(notification) ) {
      // Values are autoboxed from a primitive boolean in setNotificationType, so the unboxing here
      // never meets null.
      return m_notificationTypes.get(notification);
    }
    return false;
  }

  /**
   * Create new graph edge record instance.  The record is only created
   * internally, but is not actually added to the database until a
   * database <code>commit</code> operation is performed.
   *
   * @param name    edge name
   * @param src     edge source record (<code>null</code> if none)
   * @param dest    edge target record (<code>null</code> if none)
   * @param commit  store new edge in database immediately if true
   * @return new graph edge record
   * @throws TdbException
   */
  public TdbGraphRecord createEdge(String name, TdbRecord src, TdbRecord dest, boolean commit)
      throws TdbException {

    // All create methods use the design of this graph database. When the graph was built by name
    // and the design lookup failed, that design is null.
    TdbGraphRecord rec = new TdbGraphRecord(this.getSession(), m_db.getDatabaseDesign());
    rec.setGraphRecordType(TdbGraphRecordType.Edge);
    rec.setName(name);
    rec.setSourceRecord(src);
    rec.setTargetRecord(dest);
    if ( commit ) {
      rec.commit();
    }

    return rec;
  }

  /**
   * Create new graph edge record instance.  The record is only created
   * internally, but is not actually added to the database until a
   * database <code>commit</code> operation is performed.
   *
   * @param name            edge name
   * @param sourceDatabase  edge source record base name (<code>null</code> if none)
   * @param sourceRecordId  edge source record ID (<code>0</code> if none)
   * @param targetDatabase  edge target record base name (<code>null</code> if none)
   * @param targetRecordId  edge target record ID (<code>0</code> if none)
   * @param commit          store new edge in database immediately if true
   * @return new graph edge record
   * @throws TdbException
   */
  public TdbGraphRecord createEdge(String name, String sourceDatabase, int sourceRecordId,
                                   String targetDatabase, int targetRecordId, boolean commit)
      throws TdbException {

    TdbGraphRecord rec = new TdbGraphRecord(this.getSession(), m_db.getDatabaseDesign());
    rec.setGraphRecordType(TdbGraphRecordType.Edge);
    rec.setName(name);
    rec.setSourceRecord(sourceDatabase, sourceRecordId);
    rec.setTargetRecord(targetDatabase, targetRecordId);
    if ( commit ) {
      rec.commit();
    }

    return rec;
  }

  /**
   * Create new graph edge record instance.  The record is only created
   * internally, but is not actually added to the database until a
   * database <code>commit</code> operation is performed.
   *
   * @param name            edge name
   * @param sourceRecordId  edge source record ID (<code>0</code> if none)
   * @param targetRecordId  edge target record ID (<code>0</code> if none)
   * @param commit          store new edge in database immediately if true
   * @return new graph edge record
   * @throws TdbException
   */
  public TdbGraphRecord createEdge(String name, int sourceRecordId, int targetRecordId, boolean commit)
      throws TdbException {

    TdbGraphRecord rec = new TdbGraphRecord(this.getSession(), m_db.getDatabaseDesign());
    rec.setGraphRecordType(TdbGraphRecordType.Edge);
    rec.setName(name);
    // Both ends are placed in this graph's own database, by name.
    rec.setSourceRecord(m_db.getName(), sourceRecordId);
    rec.setTargetRecord(m_db.getName(), targetRecordId);
    if ( commit ) {
      rec.commit();
    }

    return rec;
  }

  /**
   * Create new graph vertex record instance.  The record is only created
   * internally, but is not actually added to the database until a
   * database <code>commit</code> operation is performed.
   *
   * @param label       vertex label
   * @param reference   reference record (<code>null</code> if none)
   * @param commit      store new vertex in database immediately if true
   * @return new graph vertex record
   * @throws TdbException
   */
  public TdbGraphRecord createVertex(String label, TdbRecord reference, boolean commit)
      throws TdbException {

    TdbGraphRecord rec = new TdbGraphRecord(this.getSession(), m_db.getDatabaseDesign());
    rec.setGraphRecordType(TdbGraphRecordType.Vertex);
    rec.setName(label);
    // A null reference leaves the vertex without a reference record.
    if ( reference != null ) {
      rec.setReference(reference);
    }
    if ( commit ) {
      rec.commit();
    }

    return rec;
  }

  /**
   * Create new graph vertex record instance.  The record is only created
   * internally, but is not actually added to the database until a
   * database <code>commit</code> operation is performed.
   *
   * @param label           vertex label
   * @param referenceBase   base name of reference record
   * @param referenceRecId  ID of reference record
   * @param referenceLabel  label of reference record
   * @param commit          store new vertex in database immediately if true
   * @return new graph vertex record
   * @throws TdbException
   */
  public TdbGraphRecord createVertex(String label, String referenceBase, int referenceRecId, String referenceLabel, boolean commit)
      throws TdbException {

    TdbGraphRecord rec = new TdbGraphRecord(this.getSession(), m_db.getDatabaseDesign());
    rec.setGraphRecordType(TdbGraphRecordType.Vertex);
    rec.setName(label);
    // The reference is set only with a non-null base and a record ID above 0. Otherwise
    // referenceLabel is ignored too.
    if ( (referenceBase != null) && (referenceRecId > 0) ) {
      rec.setReference(referenceBase, referenceRecId, referenceLabel);
    }
    if ( commit ) {
      rec.commit();
    }

    return rec;
  }
}
