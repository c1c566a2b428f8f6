package de.jalvilio.trip.jdbc;

import java.sql.Date;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Types;
import java.text.ParseException;
import java.util.ArrayList;

/**
 * TRIPsql implementation of the JDBC java.sql.Array interface.
 */
public class Array extends AbstractArray implements java.sql.Array
{
   ColMetaData fldMetaData;   // Column meta data associated with the array
   /**
    * getArray casts every entry to String, so any non-String entry throws ClassCastException
    * there.
    */
   ArrayList   subFieldsValue; // List of field values as String objects

   /**
    * Internal constructor - creates an SQLArray corresponding
    * the given meta data and field data.
    */
   Array(ColMetaData cmd, ArrayList al) {

      // detail field meta data
      this.fldMetaData = cmd;

      // subfield values
      this.subFieldsValue = al;

   }

   /**
    * Does nothing.
    */
   public void free() throws SQLException {

   }

   /**
    * Returns the type name of this SQLArray.
    * @return                      the type name of this SQLArray.
    * @throws SQLException  field meta data object did not exist.
    */
   public String getBaseTypeName() throws SQLException {
      if (fldMetaData != null) {
         return fldMetaData.typeName;
      } else {
         throw new SQLException(
            "Internal error: field meta data object did not exist.","22000");
      }
   }

   /**
    * Returns the type of this SQLArray.
    * @return     the type of this SQLArray.
    * @throws SQLException  field meta data object did not exist.
    */
   public int getBaseType() throws SQLException {
      if (fldMetaData != null) {
         return fldMetaData.colType;
      }
      else {
         throw new SQLException(
            "Internal error: field meta data object did not exist.","22000");
      }
   }

   /**
    * Returns this SQLArray as a Java array of objects.
    * @return                the data in this SQLArray as a Java array of objects.
    * @throws SQLException if the field data type is
    *                                       not supported as an array base type.
    */
   public Object getArray() throws SQLException {
      // Passes index 1 and the full size, so the whole list is copied; an empty list gives an
      // empty array of the base type.
      return getArray(1, subFieldsValue.size());
   }

   /**
    * Returns a Java array of objects corresponding to a sub-array
    * within this SQLArray.
    * @param  index                     the first element of this SQLArray
    *                                           from which to copy.
    * @param  count                     the number of values from this
    *                                           SQLArray to copy.
    * @return                           a Java array with values copied
    *                                           from this SQLArray.
    * @throws SQLException  if the field data type is not
    *                                           supported as an array base type.
    */
   public Object getArray(long index, int count) throws SQLException {
      Object      arrObj = null;  // Java array object
      int         nStartIdx,      // index of first element to copy
                  nEndIndex,      // index of last element to copy (plus 1)
                  nArraySize;     // number of elements to copy
      int         i;              // index for linear search

      // set default values for start index, end index and array size
      nStartIdx = (int) index - 1;
      // index is 1-based and must be at least 1. By default the copy runs to the end of the list
      // and sizes the result to count.
      nEndIndex = subFieldsValue.size();
      nArraySize = count;

      // override the default values if any of the two parameters
      // would exceed the array boundaries
      if (count + nStartIdx < subFieldsValue.size()) {
         // The requested range ends before the list does. With 5 values, index 2 and count 2,
         // nStartIdx is 1, so elements 1 and 2 are copied.
         nEndIndex = count + nStartIdx;
      }
      if (count + nStartIdx > subFieldsValue.size()) {
         // The requested range runs past the end, so the result shrinks. With 5 values, index 2
         // and count 10, 4 elements are returned. With index 8, 5 - 7 = -2 is raised to 0 and the
         // loop does not run.
         nArraySize = Math.max(0, subFieldsValue.size() - nStartIdx);
      }

      // built an array of the correct type
      switch (fldMetaData.colType) {
         // Only colType is matched, not alternateColType, so a column known only by its alternate
         // type reaches default and is rejected.
         case Types.LONGVARCHAR:
         case Types.VARCHAR:
            // build a String[] array
            String[] arrStr = new String[nArraySize];
            for (i = nStartIdx; i < nEndIndex; i++) {
               arrStr[i-nStartIdx] = (String)subFieldsValue.get(i);
            }
            arrObj = arrStr;
            break;
         case Types.INTEGER:
            // build a int[] array
            int[] arrInt = new int[nArraySize];
            for (i = nStartIdx; i < nEndIndex; i++) {
               int num = 0;
               try {
                  // An unparseable entry becomes 0 instead of failing the whole array. parseInt
                  // also reports a null entry as NumberFormatException.
                  num =  Integer.parseInt((String)subFieldsValue.get(i));
               } catch (NumberFormatException nfe){
                  num = 0;
               }
               arrInt[i-nStartIdx] = num;
            }
            arrObj = arrInt;
            break;
         case Types.NUMERIC:
            // build a double[] array
            double[] arrDouble = new double[nArraySize];
            for (i = nStartIdx; i < nEndIndex; i++) {
               double num = 0;
               try {
                  // Only NumberFormatException is mapped to 0.0.
                  num =  Double.parseDouble((String)subFieldsValue.get(i));
               } catch (NumberFormatException nfe){
                  num = 0;
               }
               arrDouble[i-nStartIdx] = num;
            }
            arrObj = arrDouble;
            break;
         case Types.DATE:
            // build a Date[] array
            Date[] arrDate = new Date[nArraySize];
            SQLDateForm df = null;
            for (i = nStartIdx; i < nEndIndex; i++) {
               Date num;
               try {
                  df = fldMetaData.getDateFormatter();
                  // Each value is parsed by the column's formatter. A value that cannot be parsed
                  // becomes Date(0), the epoch.
                  num =  df.formatDate((String)subFieldsValue.get(i));
               } catch (ParseException paex){
                  num = new Date(0);
               }
               arrDate[i-nStartIdx] = num;
            }
            arrObj = arrDate;
            break;

         case Types.TIME:
            // build a Time[] array
            Time[] arrTime = new Time[nArraySize];
            for (i = nStartIdx; i < nEndIndex; i++) {
               Time num;
               try {
                  // df is declared under the DATE case but is in scope for the whole switch block,
                  // so it is reused here and assigned before each use.
                  df = fldMetaData.getDateFormatter();
                  num =  df.formatTime((String)subFieldsValue.get(i));
               } catch (ParseException paex){
                  num = new Time(0);
               }
               arrTime[i-nStartIdx] = num;
            }
            arrObj = arrTime;
            break;

        // Unsupported base types leave arrObj null, which leads to the exception below.
        default: break;
      }

      // Throw a SQLException if array base type is not supported
      if (arrObj == null) {
         if (fldMetaData != null) {
            throw new SQLException (
               "Base type \"" + fldMetaData.typeName +
               "\" is not supported for arrays.",
               "2202E");
         } else {
            throw new SQLException (
               "Base type (null) is not supported for arrays.",
               "22000");
         }
      } else {
        return arrObj;
      }
   }

   /**
    * Returns this array as a ResultSet.
    * @return a ResultSet containing the
    *                       data in this array.
    */
   public java.sql.ResultSet getResultSet() throws SQLException {
      return new ResultSet(fldMetaData, subFieldsValue);
   }

   /**
    * Returns a ResultSet corresponding to this array. This ResultSet
    * starts at the given index in the array. At most, count rows
    * are returned.
    * @param index  the first element of this SQLArray
    *               from which to copy.
    * @param count  the number of rows to include
    *               starting from the given index.
    * @return       a ResultSet containing the
    *               corresponding rows of data.
    * @throws SQLException if index is not in the range
    *               1 to this.getResultSet().size().
    */
   public java.sql.ResultSet getResultSet(long index,
                                     int count) throws SQLException {
      int nMaxCount;

      // Check and adjust the parameters
      nMaxCount = (int) index + count;
      // nMaxCount is a 1-based exclusive end, capped one past the last element. With 5 values,
      // index 2 and count 10, it is 12, capped to 6, which gives subList(1, 5), 4 rows.
      if (nMaxCount > subFieldsValue.size() + 1) {
         nMaxCount = subFieldsValue.size() + 1;
      }
      // Checked before subList, so an index below 1 reports SQLState 22023 instead of a list index
      // exception.
      if (index < 1) {
         throw new SQLException ("Parameter 'index' out of bounds: " + index,"22023");
      }

      // Create the ResultSet; index is 1-based
      ArrayList al = new ArrayList(subFieldsValue.subList((int) index - 1,nMaxCount - 1));
      // The sublist view is copied into its own ArrayList, so the new Array does not depend on
      // later structural changes to subFieldsValue.
      return new Array(fldMetaData,al).getResultSet();
   }
}
