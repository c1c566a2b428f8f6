/*
 * Replaces System.in with an empty stream and checks that readint and readbool throw TdbException
 * at end of input instead of waiting. The preemptive 10-second timeout turns a hang into a
 * failure. The finally block restores the real System.in for the tests that follow.
 */
package com.talsatro.trip.jxp.examples.util;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import com.talsatro.trip.jxp.TdbException;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.time.Duration;

import org.junit.jupiter.api.Test;

/** The examples' console prompts (SessionFactory asks for the port and encryption this way). */
class ConsoleTest
{
	@Test
	void numberAndYesNoPromptsEndAtTheEndOfInput()
	{
		InputStream stdin = System.in;
		System.setIn(new ByteArrayInputStream(new byte[0]));
		try {
			// The console is created after System.in is swapped, so it sees the empty stream
			// whether it reads System.in at construction or later.
			Console console = new Console();
			assertTimeoutPreemptively(Duration.ofSeconds(10), () -> {
				assertThrows(TdbException.class, () -> console.readint("Port#", 23457, true));
				assertThrows(TdbException.class, () -> console.readbool("Encrypt the session?", false, true));
			});
		} finally {
			System.setIn(stdin);
		}
	}
}
