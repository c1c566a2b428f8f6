package com.talsatro.trip.jxp;

import com.talsatro.trip.jxp.session.TdbSession;
import com.talsatro.trip.jxp.session.TdbTripNetSession;

import java.lang.reflect.Field;
import java.util.List;
import java.util.UUID;

import standin.Store;
import standin.TripServer;

/**
 * Test helper: starts the stand-in TRIP server in this JVM on free loopback ports (once), and begins
 * sessions behind the licence check: the server licenses no product, so a test adds
 * TdbProduct.TRIPjtk to a new session's licensed-product list by reflection before it logs in.
 */
public final class StandIn
{
	public static final String MANAGER = "SYSTEM";
	/**
	 * A new random password for each JVM, so tests must use this field, never a literal.
	 */
	public static final String PASSWORD = UUID.randomUUID().toString().substring(0, 8);
	private static TripServer s_server;

	private StandIn()
	{
	}

	/**
	 * Synchronized so that concurrent tests share one server. The two zeros let it choose free
	 * ports; read them from netPort() and httpPort().
	 */
	public static synchronized TripServer server() throws Exception
	{
		if (s_server == null)
			s_server = new TripServer(new Store(MANAGER, PASSWORD), 0, 0);
		return s_server;
	}

	/** Adds TRIPjtk to the session's licensed products; only tests do this. */
	@SuppressWarnings("unchecked")
	public static <T extends TdbSession> T licensed(T session) throws Exception
	{
		// Depends on the private field name m_prods; renaming that field breaks every test that
		// logs in.
		Field f = TdbSession.class.getDeclaredField("m_prods");
		f.setAccessible(true);
		((List<TdbProduct>) f.get(session)).add(TdbProduct.TRIPjtk);
		return session;
	}

	/** A new TRIPnet session to the stand-in, not logged in. */
	public static TdbTripNetSession net(boolean encrypt) throws Exception
	{
		return new TdbTripNetSession("localhost", server().netPort(), encrypt);
	}

	/** A TRIPnet session to the stand-in, logged in as the system manager behind the licence check. */
	public static TdbSession login() throws Exception
	{
		return login(net(false), MANAGER, PASSWORD);
	}

	public static <T extends TdbSession> T login(T session, String user, String password) throws Exception
	{
		// The product must be added before login(), as the class comment requires.
		licensed(session).login(user, password);
		return session;
	}
}
