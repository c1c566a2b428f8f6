package com.talsatro.trip.jxp.grid;

/**
 * Member of a Grid replica set: a database on a back-end host.
 */
public class TdbGridReplicaSetMember {

  private final String m_host;
  private final String m_name;

  /**
   * @param host
   *          Back-end server address.
   * @param base
   *          Database name.
   */
  public TdbGridReplicaSetMember(String host, String base) {
    m_host = host;
    m_name = base;
  }

  public TdbGridReplicaSetMember(TdbGridReplicaSetMember other) {
    m_host = other.m_host;
    m_name = other.m_name;
  }

  /**
   * @return Back-end server address.
   */
  public String getHost() {
    return m_host;
  }

  /**
   * @return Database name.
   */
  public String getName() {
    return m_name;
  }

  @Override
  public boolean equals(Object o) {
    if (!(o instanceof TdbGridReplicaSetMember)) {
      return false;
    }
    TdbGridReplicaSetMember other = (TdbGridReplicaSetMember) o;
    return m_host.equalsIgnoreCase(other.m_host) && m_name.equalsIgnoreCase(other.m_name);
  }

  @Override
  public int hashCode() {
    return (m_host.toUpperCase() + '\0' + m_name.toUpperCase()).hashCode();
  }
}
