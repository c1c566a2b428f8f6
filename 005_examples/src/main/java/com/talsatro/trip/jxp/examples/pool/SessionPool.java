/*
 * Builds a connection pool of either TRIPnet or web sessions from console answers, reserves extra
 * connections, acquires one session from it and prints the products that session reports as
 * licensed.
 */
package com.talsatro.trip.jxp.examples.pool;

import com.talsatro.trip.jxp.TdbException;
import com.talsatro.trip.jxp.examples.util.Console;
import com.talsatro.trip.jxp.pool.TdbConnectionPool;
import com.talsatro.trip.jxp.pool.TdbTripNetConnectionPool;
import com.talsatro.trip.jxp.pool.TdbWebConnectionPool;
import com.talsatro.trip.jxp.session.TdbSession;

import java.util.List;

/**
 * Illustrates use of a session pool.
 *
 */
public class SessionPool
{
	private TdbConnectionPool createPool(
		String title,
		int size
		) throws TdbException
	{
		TdbConnectionPool pool = null;
		Console console = new Console();
		System.out.println(title + "\n");

		char type;
		// Only the first character is checked, so net or any answer starting with n selects a
		// TRIPnet pool and web or w selects a web pool; anything else asks again.
		do {
			String sessionType = console.readln("Session type (net, web)", "net");
			if (sessionType == null)
				return null;
			type = sessionType.charAt(0);
		} while (type != 'n' && type != 'w');

		// Default port: TRIPnet for 'n', HTTP for 'w'
		int defaultPort = (type == 'n') ? 23457 : 80;

		String server = console.readln("Server", "localhost");
		// The default port follows the chosen type, for example 80 when web was selected.
		int port = console.readint("Port#", defaultPort, true);

		String userId = console.readln("Username", null);
		String password = console.readln("Password", null);

		switch (type)
		{
			case 'n':
				// size is passed through unchanged; main passes 2.
				pool = new TdbTripNetConnectionPool(server, port, userId, password, size);
				break;

			case 'w':
				pool = new TdbWebConnectionPool(server, port, userId, password, size);
				break;

			default:
				break;
		}
		return pool;
	}

	public static void main(String[] args)
	{
		TdbConnectionPool pool = null;

		try
		{
			SessionPool example = new SessionPool();

			pool = example.createPool("**** Simple session pool example ****", 2);

			// Reserve extra connections in the pool
			int extra = 4;
			// Called once the pool exists, with 4, while createPool received a size of 2.
			pool.reserve(extra);
			TdbSession session = pool.acquire();
			List<String> licences = session.licensedProducts();
			System.out.println("Licensed TRIP products:");
			for (String licence : licences)
				System.out.println("   " + licence);
			session.logout();
		}
		catch (TdbException ex) {
			ex.printStackTrace();
		}
	}
}
