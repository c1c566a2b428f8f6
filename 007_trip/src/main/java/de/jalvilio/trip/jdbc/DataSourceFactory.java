package de.jalvilio.trip.jdbc;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.Name;
import javax.naming.Reference;
import javax.naming.spi.ObjectFactory;

public class DataSourceFactory
  implements ObjectFactory {

  private static final String TRIPSQL_DATASOURCE_CLASS = "de.jalvilio.trip.jdbc.DataSource";

  /**
   * Creates a DataSource from a JNDI reference or a URL string.
   *
   * @param refObj a Reference or a URL String
   * @param nm     not used
   * @param ctx    not used
   * @param env    not used
   * @return the DataSource, or null if refObj does not describe one
   * @throws Exception
   */
  public Object getObjectInstance(Object refObj, Name nm, Context ctx, Hashtable env)
   throws Exception
  {
    DataSource  ds = null;
    String      className = TRIPSQL_DATASOURCE_CLASS;
    String      url = null;
    Reference   ref = null;

    // A Reference supplies its own class name. A String is treated as a URL and keeps the default
    // class name.
    if (refObj != null && refObj instanceof Reference) {
      ref = (Reference) refObj;
      className = ref.getClassName();
    } else if (refObj != null && refObj instanceof String) {
      url = (String)refObj;
    }

    // Returning null tells JNDI this factory cannot build the object, so other factories may be
    // tried.
    if (className != null && className.equals(TRIPSQL_DATASOURCE_CLASS)) {

      ds = new DataSource();

      if (ref != null) {
        // If refObj is neither a Reference nor a String, a DataSource with default settings is
        // returned.
        ds.copyFrom(ref);
      } else if (url != null) {
        ds.setUrl(url);
      }
    }

    return ds;
  }
}
