package de.jalvilio.trip.jdbc;

import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Map;

/**
 * TRIPsql JDBC Array methods that are not required or not implemented.
 */
public class AbstractArray {

   /**
    * Not supported.
    * @param map
    * @return
    * @throws SQLException
    */
   public Object getArray(Map map) throws SQLException {
      // Every overload that takes a type map throws SQLFeatureNotSupportedException, so callers
      // asking for custom type mapping get an exception instead of the default mapping.
      throw new SQLFeatureNotSupportedException();
   }

   /**
    * Not supported.
    * @param index
    * @param count
    * @param map
    * @return
    * @throws SQLException
    */
   public ResultSet getResultSet(long index, int count, Map map)
         throws SQLException {
      // ResultSet here is this package's class, not java.sql.ResultSet, because only the exception
      // types are imported from java.sql.
      throw new SQLFeatureNotSupportedException();
   }

   /**
    * Not supported.
    * @param index
    * @param count
    * @param map
    * @return
    * @throws SQLException
    */
   public Object getArray(long index, int count, Map map) throws SQLException {
      throw new SQLFeatureNotSupportedException();
   }

   /**
    * Not supported.
    * @param map
    * @return
    * @throws SQLException
    */
   public ResultSet getResultSet(Map map) throws SQLException {
      throw new SQLFeatureNotSupportedException();
   }
}
