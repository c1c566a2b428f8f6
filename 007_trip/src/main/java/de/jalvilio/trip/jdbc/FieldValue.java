/*
 * Holds one column value of a row: its text form, a byte cache used only by LONGVARCHAR and
 * LONGVARBINARY columns, a null flag, and for arrays a list of sub-values. Type checks in the
 * getters and setters read the column type from the attached ColMetaData, not from fldType, so
 * calling setColMetaData changes which calls are allowed. Each setter clears the null flag, and no
 * method sets it back.
 */
package de.jalvilio.trip.jdbc;

import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;

public class FieldValue {

private ColMetaData  fldMetadata;
private ArrayList   subFlds        = null; // for ARRAY only
private int          fldType;
private String       fldValue      = null;

// Cache of field value.
private byte[]      bytes = new byte[0];

/**
 * Starts true. Only a non-empty value given to the first constructor, or a later setter call,
 * makes it false.
 */
private boolean isNullValue = true;
private boolean isNullable  = false;

public FieldValue(ColMetaData fmd, int  fldType, String value, boolean isNullableField){
    this.fldMetadata = fmd;
    this.fldType     = fldType;
    this.fldValue    = value;
    this.isNullable  = isNullableField;
    
    // An empty string counts as null here, so isNull() returns true for "" as well as for null.
    if ( value != null && value.length() > 0 )
        isNullValue = false;
}

/**
 * Type and nullability come from the metadata. The value stays null and isNull() returns true
 * until a setter is called.
 */
public FieldValue(ColMetaData fmd) {
    this.fldMetadata = fmd;
    this.fldType     = fmd.colType;
    this.isNullable  = fmd.isNullable;
    this.fldValue    = null;
}


public void setColMetaData(ColMetaData fmd) {
    this.fldMetadata = fmd;
}


public ColMetaData getColMetaData(){
    return fldMetadata;
}


public boolean isNull(){
    return this.isNullValue;
}

public String getFldValue() throws SQLException{
    
    if (fldMetadata.colType == Types.LONGVARBINARY) {
        throw new SQLException( "Call getBlob to get the fields value.", "22000" );
    }
    else
        return fldValue;
}


public void setFldValue(String fv){
    this.fldValue = fv;
    // Only LONGVARCHAR keeps a byte copy of the text, encoded with the platform default charset.
    // Other types reset the cache to an empty array.
    if (fldMetadata.colType == Types.LONGVARCHAR)
        bytes = fv.getBytes();
    else
        bytes = new byte[0];
    isNullValue = false;
}


public void setFldValue(int fv){
    this.fldValue = Integer.toString(fv);
    if (fldMetadata.colType == Types.LONGVARCHAR)
        bytes = fldValue.getBytes();
    else
        bytes = new byte[0];
    isNullValue = false;
}


/**
 * For LONGVARBINARY the bytes become the only value and the text form is cleared. For LONGVARCHAR
 * the text is decoded from the bytes with the default charset.
 */
public void setFldValueBytes(byte[] b) throws SQLException {
    if (fldMetadata.colType == Types.LONGVARBINARY) {
        this.fldValue = null;
    }
    else if (fldMetadata.colType == Types.LONGVARCHAR) {
        this.fldValue = new String(b);
    }
    else
        throw new SQLException( "Only LONGVARBINARY or LONGVARCHAR fields are supported here.", "22000" );
    
    this.bytes = b;
    isNullValue = false;
}


public byte[] getFldValueBytes() throws SQLException{
    if (fldMetadata.colType == Types.LONGVARBINARY) {
        return bytes;
    }
    else if (fldMetadata.colType == Types.LONGVARCHAR) {
        return bytes;
    }
    else
        throw new SQLException( "Call getFldValueBytes is invalid for this field when the field type is neither LONGVARBINARY nor LONGVARCHAR.", "22000" );
}

public void setSubFldsValue(ArrayList subFieldValues){
    subFlds = subFieldValues;
}


/**
 * subFlds is null unless setSubFldsValue was called first.
 */
public java.sql.Array getArray(){
    return new Array(fldMetadata,subFlds);
}


}
