package de.jalvilio.trip.jdbc;

import java.io.Reader;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;

/**
 * TRIPsql JDBC Clob methods that are not required or not implemented.
 */
public class AbstractClob {

   /**
    * Not supported.
    * @throws SQLException
    */
   public void free() throws SQLException {
      // free throws here instead of doing nothing, so a subclass must override it for free to
      // succeed.
      throw new SQLFeatureNotSupportedException();
   }

   /**
    * Not supported.
    * @param pos
    * @param length
    * @return  Reader object stream
    * @throws SQLException
    */
   public Reader getCharacterStream(long pos, long length) throws SQLException {
      throw new SQLFeatureNotSupportedException();
   }
}
