package de.jalvilio.trip.jdbc;

import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Wrapper;

/**
 * TRIPsql JDBC Wrapper methods that are not required or not implemented.
 */
public class AbstractWrapper implements Wrapper {

   /**
    * Overriding default to always return false.
    * @param iface
    * @return false
    */

   @Override
   public boolean isWrapperFor(Class iface) {
      // Always false, which matches unwrap below always throwing; a true answer would promise an
      // unwrap that cannot succeed.
      return false;
   }

   /**
    * Unsupported.
    * @param iface
    * @return
    */
   @Override
   public Object unwrap(Class iface) throws SQLException {
      throw new SQLFeatureNotSupportedException();
   }

}
