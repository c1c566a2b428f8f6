/*
 * Translates TRIP column type names to java.sql.Types codes and back, and gives a default size and
 * decimal count for each type code; any type not listed falls back to VARCHAR with a size of 255.
 */
package de.jalvilio.trip.jdbc;

import java.sql.Types;

/**
 * Maps between TRIP column type names and java.sql.Types codes.
 */
class TRIPTypes
{
    /**
     * Names are matched case-insensitively, so "integer" and "INTEGER" both give Types.INTEGER;
     * any unknown name, including CHAR, yields Types.VARCHAR, and a null name throws
     * NullPointerException.
     */
    protected static int getType(String strType)
    {
        int nType = Types.VARCHAR;
        if (strType.equalsIgnoreCase("LONG VARCHAR"))
            nType = Types.LONGVARCHAR;
        else if (strType.equalsIgnoreCase("LONG VARBINARY"))
            nType = Types.LONGVARBINARY;
        else if (strType.equalsIgnoreCase("INTEGER"))
            nType = Types.INTEGER;
        else if (strType.equalsIgnoreCase("NUMERIC"))
            nType = Types.NUMERIC;
        else if (strType.equalsIgnoreCase("DATE"))
            nType = Types.DATE;
        else if (strType.equalsIgnoreCase("TIME"))
            nType = Types.TIME;

        return nType;
    }

    protected static String getType(int nType)
    {
        String strType = "VARCHAR";
        
        switch (nType)
        {
        // CHAR and any unlisted code both map to "VARCHAR", so a CHAR code comes back as VARCHAR
        // after a round trip through both getType methods.
        case Types.CHAR:
        case Types.VARCHAR:
            break;
        case Types.LONGVARCHAR:
            strType = "LONG VARCHAR";
            break;
        case Types.LONGVARBINARY:
            strType = "LONG VARBINARY";
            break;
        case Types.INTEGER:
            strType = "INTEGER";
            break;
        case Types.NUMERIC:
            strType = "NUMERIC";
            break;
        case Types.DATE:
            strType = "DATE";
            break;
        case Types.TIME:
            strType = "TIME";
            break;
        default:
            break;
        }

        return strType;
    }

    /**
     * Unlisted codes keep the VARCHAR size of 255, while the two long types report
     * Integer.MAX_VALUE as their size.
     */
    protected static int getTypeSize(int nType)
    {
        int nSize = 255;

        switch (nType)
        {
        case Types.CHAR:
        case Types.VARCHAR:
            break;
        case Types.LONGVARCHAR:
        case Types.LONGVARBINARY:
            nSize = Integer.MAX_VALUE;
            break;
        case Types.INTEGER:
        case Types.NUMERIC:
            nSize = 4;
            break;
        case Types.DATE:
            nSize = 12;
            break;
        case Types.TIME:
            nSize = 8;
            break;
        default:
            break;
        }

        return nSize;
    }

    /**
     * Only NUMERIC has a fractional part, fixed at two decimals; every other code returns 0.
     */
    protected static int getDecimals(int nType)
    {
        int nSize = 0;

        if (nType == Types.NUMERIC)
            nSize = 2;
        return nSize;
    }
}
