package com.talsatro.trip.jxp.grid;

/**
 * Member of a Grid cluster: either a physical database on a back-end host,
 * or a replica set.
 */
public class TdbGridClusterMember {

  private final boolean m_physical;
  private final String m_host;
  private final String m_name;

  /**
   * Physical member: a database on a back-end server.
   * 
   * @param host
   *          Back-end server address.
   * @param base
   *          Database name.
   */
  public TdbGridClusterMember(String host, String base) {
    m_physical = true;
    m_host = host;
    m_name = base;
  }

  /**
   * Replica set member.
   * 
   * @param replicaSet
   *          Replica set name.
   */
  public TdbGridClusterMember(String replicaSet) {
    m_physical = false;
    m_host = "";
    m_name = replicaSet;
  }

  public TdbGridClusterMember(TdbGridClusterMember other) {
    m_physical = other.m_physical;
    m_host = other.m_host;
    m_name = other.m_name;
  }

  /**
   * @return <code>true</code> for a database on a host, <code>false</code> for a replica set.
   */
  public boolean isPhysical() {
    return m_physical;
  }

  /**
   * @return Back-end server address; empty for a replica set.
   */
  public String getHost() {
    return m_host;
  }

  /**
   * @return Database name for a physical member, replica set name otherwise.
   */
  public String getName() {
    return m_name;
  }

  @Override
  public boolean equals(Object o) {
    if (!(o instanceof TdbGridClusterMember)) {
      return false;
    }
    TdbGridClusterMember other = (TdbGridClusterMember) o;
    return m_physical == other.m_physical && m_host.equalsIgnoreCase(other.m_host)
        && m_name.equalsIgnoreCase(other.m_name);
  }

  @Override
  public int hashCode() {
    return (m_host.toUpperCase() + '\0' + m_name.toUpperCase()).hashCode() + (m_physical ? 1 : 0);
  }
}
