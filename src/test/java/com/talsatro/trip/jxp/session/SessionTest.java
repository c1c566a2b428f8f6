/*
 * Checks session login and logout over every transport, grid authentication, the licence check on
 * plain login, server error codes, login tickets, access tokens and activity logging. Most tests
 * log in through StandIn.login, which gets past the licence check; a direct login is expected to
 * fail with code -9. The parameterised test lowers the server's kernel version for the des case
 * and restores it in finally, so later tests see the original value.
 */
package com.talsatro.trip.jxp.session;

import static com.talsatro.trip.jxp.StandIn.MANAGER;
import static com.talsatro.trip.jxp.StandIn.PASSWORD;
import static org.junit.jupiter.api.Assertions.*;

import com.talsatro.trip.jxp.StandIn;
import com.talsatro.trip.jxp.TdbException;
import com.talsatro.trip.jxp.logging.TdbConsoleLogger;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import standin.Dispatcher;
import standin.Store;

class SessionTest
{
	/** Each transport logs in behind the licence check, answers a call and logs out. */
	@ParameterizedTest
	@ValueSource(strings = { "net", "aes", "des", "web", "local" })
	void logsInAndOut(String kind) throws Exception
	{
		Store store = StandIn.server().store;
		String version = store.kernelVersion;
		if (kind.equals("des"))
			store.kernelVersion = "8.1-0:1"; // below 8.2 the client encrypts with DES
		try {
			TdbSession s = kind.equals("web") ? new TdbWebSession("localhost", StandIn.server().httpPort())
				: kind.equals("local") ? new TdbLocalSession() : StandIn.net(!kind.equals("net"));
			StandIn.login(s, MANAGER, PASSWORD);
			assertEquals(MANAGER, s.getUsername());
			assertTrue(s.isSystemManager());
			// Compared as sets, so order and duplicates in the returned list are ignored.
			assertEquals(Store.FIELD_TYPES.keySet(), Set.copyOf(s.fieldTypes()));
			s.logout();
			assertFalse(s.isLoggedIn());
		}
		finally {
			// Restored in finally so a failed assertion does not leave the store on the lowered
			// version.
			store.kernelVersion = version;
		}
	}

	@Test
	void gridSessionAuthenticatesAndAnswers() throws Exception
	{
		TdbGridSession g = new TdbGridSession("localhost", StandIn.server().httpPort());
		// Before authenticate, a ticket request fails with the server's not-logged-in code.
		assertEquals(Dispatcher.RC_NOT_LOGGED_IN, assertThrows(TdbException.class, g::requestLoginTicket).getCode());
		g.authenticate(MANAGER, PASSWORD);
		assertFalse(g.requestLoginTicket().isEmpty());
	}

	@Test
	void plainLoginIsRefusedByTheLicenceCheck() throws Exception
	{
		TdbSession s = StandIn.net(false);
		// A direct login without StandIn.login is stopped by the licence check with code -9 and
		// leaves the session logged out.
		assertEquals(-9, assertThrows(TdbException.class, () -> s.login(MANAGER, PASSWORD)).getCode());
		assertFalse(s.isLoggedIn());
	}

	@Test
	void wrongPasswordGivesTheServerError() throws Exception
	{
		TdbException x = assertThrows(TdbException.class, () -> StandIn.login(StandIn.net(false), MANAGER, PASSWORD + "x"));
		assertEquals(Dispatcher.RC_LOGIN_FAILED, x.getCode());
		// The message is also the assertion text, so a failure shows what the server sent.
		assertTrue(x.getMessage().contains("Invalid password"), x.getMessage());
	}

	@Test
	void loginTicketLogsInUntilRevoked() throws Exception
	{
		TdbSession s = StandIn.login();
		String ticket = s.requestLoginTicket();
		s.logout();
		// Two rounds: the ticket serves as the password with an empty username both times and is
		// revoked in the second round, after which the final login must fail.
		for (int i = 0; i < 2; i++) {
			s = StandIn.login(StandIn.net(false), "", ticket);
			assertEquals(MANAGER, s.getUsername());
			if (i == 1)
				s.revokeLoginTicket(ticket);
			s.logout();
		}
		assertThrows(TdbException.class, () -> StandIn.login(StandIn.net(false), "", ticket));
	}

	@Test
	void tokensRefreshAndRevoke() throws Exception
	{
		TdbSession s = StandIn.login();
		assertTrue(s.isTokensEnabled());
		TdbTokenPair first = s.requestAccessToken(null, "/a");
		TdbTokenPair second = s.refreshAccessToken(null, first.getRefreshToken());
		assertNotEquals(first.getAccessToken(), second.getAccessToken());
		// Refreshing uses up the refresh token, so a second refresh with it fails.
		assertThrows(TdbException.class, () -> s.refreshAccessToken(null, first.getRefreshToken()));
		// Revoking by the access token removes exactly one token.
		assertEquals(1, s.revokeToken(null, second.getAccessToken()));
		s.requestAccessToken(null, "/b");
		s.requestAccessToken(null, "/b");
		// Both tokens requested for /b are revoked by path in one call, giving a count of 2.
		assertEquals(2, s.revokeTokens(null, null, "/b"));
		s.logout();
	}

	@Test
	void activityLogsSeeTheRequests() throws Exception
	{
		TdbSession s = StandIn.login();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PrintStream stdout = System.out;
		// System.out is swapped so the console logger writes into the buffer; finally puts it back
		// before any assertion runs.
		System.setOut(new PrintStream(out, true, "UTF-8"));
		try {
			s.setActivityLog(new TdbConsoleLogger(false));
			s.getDefinedViews();
		}
		finally {
			System.setOut(stdout);
		}
		assertTrue(out.toString("UTF-8").contains("OP=\"LIST_VIEWS\""), out.toString("UTF-8"));
		// The console logger is removed so that server-side logging is checked on its own.
		s.setActivityLog(null);
		s.enableLogging(true, false);
		s.getDefinedViews();
		assertTrue(s.getServerApiLog(false).contains("LIST_VIEWS"));
		s.setLogCheckpoint();
		// After the checkpoint, reading with true no longer shows the earlier LIST_VIEWS request.
		assertFalse(s.getServerApiLog(true).contains("LIST_VIEWS"));
		s.logout();
	}
}
