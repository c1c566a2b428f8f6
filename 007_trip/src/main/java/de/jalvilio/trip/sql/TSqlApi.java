/*
 * Sends SQL-related requests through the wrapped TRIPapi handle's TdbExport call, building a fresh
 * FilterData for each call with a filter name, argument text and option values. execSQL, getObject
 * and getTableDescription pass the CallResult and the same FilterData to
 * TSqlResult.createInstance, which reads the reply out of it. getEncoding decodes the reply buffer
 * itself. The api handle set by either constructor is the only shared state.
 */
package de.jalvilio.trip.sql;

import com.talsatro.trip.jtk.CallResult;
import com.talsatro.trip.jtk.FilterData;
import com.talsatro.trip.jtk.Session;
import com.talsatro.trip.jtk.TRIPapi;

public class TSqlApi
{
    private TRIPapi m_api;

    public TSqlApi(TRIPapi jtkApi)
    {
        m_api = jtkApi;
    }

    public TSqlApi(Session jtkSession)
    {
        m_api = jtkSession.api();
    }

    public TSqlResult execSQL(String strSql)
    {
        return execSQL(strSql, 0, 0);
    }

    public TSqlResult execSQL(String strSql, int nMaxRows)
    {
        return execSQL(strSql, nMaxRows, 0);
    }

    /**
     * The shorter overloads pass 0 for both limits. Any negative block number is clamped to 0, so
     * -3 is sent as 0.
     */
    public TSqlResult execSQL(String strSql, int nMaxRows, int nBlockNo)
    {
        FilterData fd = new FilterData();

        fd.filter_arguments = strSql;
        fd.arg_length = fd.filter_arguments.length();

        fd.filter_options = nMaxRows;
        fd.blockno = (nBlockNo > 0) ? nBlockNo : 0;

        // Set export option flags
        fd.tdb_options = 36;

        // Execute sql command on database
        fd.filter_name = "execsql";

        CallResult cr = m_api.TdbExport(fd);

        return TSqlResult.createInstance(cr, fd);
    }


    public TSqlResult getObject(String strFetchKey)
    {
        final char cNull = 0;
        FilterData fd = new FilterData();
        // The argument is one key=value line ended by a newline and a NUL char, and arg_length
        // counts both. For example, "FETCHKEY=ab\n\0" gives 13.
        fd.filter_arguments = "FETCHKEY=" + strFetchKey + "\n" + cNull;
        fd.arg_length = fd.filter_arguments.length();

        // Fetch a single data object by its key
        fd.filter_name = "sqlgetobject";
        fd.tdb_options = 36;
        fd.filter_options = 1;

        CallResult cr = m_api.TdbExport(fd);

        // Passing true makes the result expose its bytes through getDataObject instead of getXML.
        return TSqlResult.createInstance(cr, fd, true);
    }


    public TSqlResult getTableDescription(String strTable)
    {
        final char cNull = 0;
        FilterData fd = new FilterData();
        fd.filter_arguments = "TABLENAME=" + strTable + "\n" + cNull;
        fd.arg_length = fd.filter_arguments.length();

        // Request the description of the table
        fd.filter_name = "sqlgettabledesc";

        CallResult cr = m_api.TdbExport(fd);

        return TSqlResult.createInstance(cr, fd);
    }

    public String getEncoding()
    {
        FilterData fd = new FilterData();
        // This default is returned whenever bit value 1 of the return code is clear.
        String strEnc = "ISO-8859-1";

        fd.tdb_options = 36;    // Set export option flags

        // Request the encoding used by the database
        fd.filter_name = "sqlgetencoding";

        CallResult cr = m_api.TdbExport(fd);
        try
        {
            if ((cr.getReturnCode() & 1) == 1)
            {
                // Only buffer_length bytes are decoded, so any data past that point in the buffer
                // is ignored.
                strEnc = new String(fd.buffer, 0, fd.buffer_length, "ISO-8859-1");
            }
        }
        catch (java.io.UnsupportedEncodingException e)
        {
        }
        return strEnc;
    }
}
