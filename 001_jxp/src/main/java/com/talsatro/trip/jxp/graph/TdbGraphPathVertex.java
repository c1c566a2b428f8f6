package com.talsatro.trip.jxp.graph;

import com.talsatro.trip.jxp.TdbException;
import com.talsatro.trip.jxp.data.TdbGraphRecord;
import com.talsatro.trip.jxp.data.TdbRecord;
import com.talsatro.trip.jxp.database.TdbDatabaseDesign;
import com.talsatro.trip.jxp.session.TdbInterfaceType;
import com.talsatro.trip.jxp.session.TdbSession;
import com.talsatro.trip.jxp.session.TdbSessionObject;

/**
 * More detailed path vertex description.
 */
public class TdbGraphPathVertex
  extends TdbSessionObject {

  private String m_database;
  private int m_rid;
  private TdbGraphPathEdge m_out;
  private TdbDatabaseDesign m_design;

  /**
   * Construct new path vertex instance.
   *
   * @param s      tdb session handle
   * @param db     detail vertex database name
   * @param rid    detail vertex record ID
   * @throws TdbException
   */
  TdbGraphPathVertex(TdbSession s, String db, int rid)
      throws TdbException {

    super(s, TdbInterfaceType.ANY);

    m_database = db;
    m_rid = rid;
    m_design = null;
  }

  /**
   * The design is fetched lazily, once per vertex, and then reused by getRecord.
   */
  TdbDatabaseDesign getDesign()
      throws TdbException {

    if (m_design == null) {
      m_design = new TdbDatabaseDesign(this.getSession());
      m_design.get(m_database);
    }

    return m_design;
  }

  /**
   * Get detail record contained in this vertex instance by applying the
   * database name and the record ID.  The database design is fetched
   * only once and then reused.
   *
   * @param createFields  create mapped fields for record
   * @param retrieve      fetch record fields if true, otherwise leave it empty
   * @return detail record instance
   * @throws TdbException
   */
  public TdbRecord getRecord(boolean createFields, boolean retrieve)
      throws TdbException {

    TdbRecord r;
    // Graph databases yield a TdbGraphRecord, and createFields is not used for them.
    if (this.getDesign().isGraph()) {
      r = new TdbGraphRecord(this.getSession(), this.getDesign());
    } else {
      r = new TdbRecord(this.getSession(), this.getDesign(), createFields);
    }
    // The record ID is set before get(), so retrieval targets this vertex's record.
    r.setRecordId(m_rid);
    // With retrieve false, the record holds only its ID.
    if (retrieve) {
      r.get();
    }

    return r;
  }

  /**
   * Get the database name for the vertex.  This corresponds to the
   * database where the detail record originates.
   *
   * @return detail vertex database name
   */
  public String getDatabaseName() {
    return m_database;
  }

  /**
   * Get record ID of vertex.  This is combined with the database name to
   * describe any detail record in the TDB database.
   *
   * @return detail vertex record ID
   */
  public int getRecordId() {
    return m_rid;
  }

  /**
   * Access edge connecting this vertex with the next
   * vertex in the graph.
   *
   * @return graph path edge
   */
  public TdbGraphPathEdge getOutputEdge() {
    // Null for the last vertex of a path.
    return m_out;
  }

  /**
   * Set next edge pointer for vertex.
   *
   * @param e  output edge instance
   */
  void setOutputEdge(TdbGraphPathEdge e) {
    m_out = e;
  }
}
