/*
 * Per-column metadata: name, parent table, label, SQL type codes, maximum length, nullability and
 * a date formatter. Array reads colType to pick the Java element type, typeName for error
 * messages, and getDateFormatter to parse DATE and TIME values.
 */
package de.jalvilio.trip.jdbc;

public class ColMetaData {

   int id ;
   String colName;         // column name
   String tblName;         // parent table
   String lblName;         // column label
   int colType      = 0;   // column type
   /**
    * Second type code that isType also accepts, so one column can match two codes.
    */
   int alternateColType;
   int maxLen;             // maximum length
   boolean isNullable;     // can be null
   String className;
   String typeName;
   SQLDateForm dateFormat;

   public ColMetaData(){}

   public ColMetaData(int ID, String cn, String labelName, String tn,
                      String tpName, int ct, int alternateCt, int ml, boolean in, SQLDateForm df) {
      this.id          = ID;
      this.lblName     = labelName;
      this.colName     = cn;
      this.tblName     = tn;
      this.colType     = ct;
      this.alternateColType = alternateCt;
      this.maxLen      = ml;
      this.isNullable  = in;
      this.typeName    = tpName;
      this.dateFormat  = df;
   }

   public String getName() {
      return this.colName;
   }

   public String getLabel() {
      // lblName must be non-null here; an empty label falls back to the column name.
      if (this.lblName.length() == 0) {
         return getName();
      } else {
         return this.lblName;
      }
   }

   /**
    * Returns the label of the current column, or its name if there is no label.
    * @return label or column name
    */
   public String getFullName() {
      // Unlike getLabel, only a null label falls back, so an empty label is returned as is.
      if (this.lblName != null) {
         return this.lblName;
      } else {
         return getName();
      }
   }

   public boolean getIsNullable() {
      return this.isNullable;
   }

   public String getTableName() {
      return this.tblName;
   }

   public String getClassName() {
      return this.className;
   }

   public String getTypeName() {
      return this.typeName;
   }

   public int getColumnType() {
      return this.colType;
   }

   /**
    * With the no-arg constructor both codes stay 0, so only isType(0) is true.
    */
   public boolean isType(int type) {
      return this.colType == type || this.alternateColType == type;
   }

   SQLDateForm getDateFormatter() {
      return dateFormat;
   }

}
