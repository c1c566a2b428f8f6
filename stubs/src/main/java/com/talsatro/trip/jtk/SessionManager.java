// Stand-in for com.talsatro.trip.jtk.SessionManager of the TRIP Java toolkit (TRIPjtk): hands out sessions.
package com.talsatro.trip.jtk;

public class SessionManager
{
    /** A new, not yet started session. */
    public static Session session()
    {
        return new Session();
    }
}
