// Stand-in for com.talsatro.trip.jtk.TRIPException of the TRIP Java toolkit (TRIPjtk): a failed toolkit call.
package com.talsatro.trip.jtk;

public class TRIPException extends Exception
{
    private static final long serialVersionUID = 1L;

    public TRIPException(String message)
    {
        super(message);
    }

    public TRIPException(CallResult cr, String function)
    {
        super(function + " failed (#" + cr.getReturnCode() + "): " + cr.getMessage());
    }
}
