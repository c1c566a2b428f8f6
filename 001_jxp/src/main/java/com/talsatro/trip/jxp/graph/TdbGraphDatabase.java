package com.talsatro.trip.jxp.graph;

import com.talsatro.trip.jxp.TdbException;
import com.talsatro.trip.jxp.data.TdbSearchSet;
import com.talsatro.trip.jxp.database.TdbDatabaseDesign;

/**
 * Internal graph database mapper class
 */
// Mapper class represents a Graph Database as a TdbGraphSet
class TdbGraphDatabase
  extends TdbGraphSet {

  private String       m_name;
  private TdbSearchSet m_graphDbSet;
  private TdbDatabaseDesign m_design;

  /**
   * Construct a new graph database based on its name.
   *
   * @param g      graph session controller
   * @param name   graph database name
   * @throws TdbException
   */
  TdbGraphDatabase(TdbGraph g, String name)
    throws TdbException {

    super(g);
    m_design = null;

    // A failed design lookup is ignored. m_design then stays null, the graph check below is
    // skipped, and the database is opened by name alone.
    try {
      m_design = new TdbDatabaseDesign(g.getSession());
      m_design.get(name);
    } catch (TdbException ignore) {
      m_design = null;
    }

    // A design that exists but is not a graph database is rejected with code -6.
    if ( (m_design != null) && !m_design.isGraph() ) {
      throw new TdbException(-6, name + " is not a graph database");
    }

    this.initialize(name);
  }

  /**
   * Construct a new graph database based on its database design object.
   *
   * @param g         graph session controller
   * @param graphdb   graph database object
   * @throws TdbException
   */
  TdbGraphDatabase(TdbGraph g, TdbDatabaseDesign graphdb)
      throws TdbException {

    super(g);

    if (null == graphdb) {
      throw new TdbException(-6, "Null graph database design object");
    }

    if ( !graphdb.isGraph() ) {
      throw new TdbException(-6, graphdb.getName() + " is not a graph database");
    }

    m_design = graphdb;
    this.initialize(graphdb.getName());
  }

  /**
   * Connect to the graph database and get ready for processing.
   *
   * @param name   graph database name
   * @throws TdbException
   */
  private void initialize(String name)
      throws TdbException {

    m_name = name;
    // Opens the database with a CCL command. For example, name "Routes" sends "{_OPN} Routes". The
    // returned set's ID and count then seed this graph set.
    m_graphDbSet = this.getGraph().execute("{_OPN} " + m_name);

    this.setSearchData(m_graphDbSet.getSearchId(), m_graphDbSet.getRecordCount());
  }

  /**
   * Returns the name of the mapped graph database instance.
   *
   * @return graph database name
   */
  public String getName() {
    return m_name;
  }

  /**
   * Returns a database design object that describes the
   * database.
   *
   * @return database design object
   */
  TdbDatabaseDesign getDatabaseDesign() {
    // May be null; see the name constructor.
    return m_design;
  }
}
