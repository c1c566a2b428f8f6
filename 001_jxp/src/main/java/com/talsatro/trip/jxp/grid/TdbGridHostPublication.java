package com.talsatro.trip.jxp.grid;

/**
 * A database that a back-end server publishes to a Grid cluster.
 */
public class TdbGridHostPublication {

  private final String m_base;
  private final String m_cluster;

  /**
   * @param base
   *          Database name.
   * @param cluster
   *          Grid cluster name.
   */
  public TdbGridHostPublication(String base, String cluster) {
    m_base = base;
    m_cluster = cluster;
  }

  public TdbGridHostPublication(TdbGridHostPublication other) {
    m_base = other.m_base;
    m_cluster = other.m_cluster;
  }

  /**
   * @return Database name.
   */
  public String getDatabase() {
    return m_base;
  }

  /**
   * @return Grid cluster name.
   */
  public String getCluster() {
    return m_cluster;
  }
}
