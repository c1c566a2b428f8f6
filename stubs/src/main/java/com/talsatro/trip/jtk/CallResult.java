// Stand-in for com.talsatro.trip.jtk.CallResult of the TRIP Java toolkit (TRIPjtk): the outcome of one
// toolkit call, as the JDBC driver (007_trip) reads it. An odd return code means success.
package com.talsatro.trip.jtk;

import java.util.List;

public class CallResult
{
    private final int rc;
    private final String message;
    private final List<Object> params;

    CallResult(int rc, String message, List<Object> params)
    {
        this.rc = rc;
        this.message = message == null ? "" : message;
        this.params = params;
    }

    public int getReturnCode()
    {
        return rc;
    }

    public String getMessage()
    {
        return message;
    }

    /** The idx-th (0-based) output parameter: an Integer or a String; null if there is none. */
    public Object getParameter(int idx)
    {
        return idx >= 0 && idx < params.size() ? params.get(idx) : null;
    }
}
