package com.talsatro.trip.jxp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import org.junit.jupiter.api.Test;

/** The packaged jar's main class prints the title, version and vendor from its manifest. */
class ShowVersionIT
{
	@Test
	void jarPrintsManifestVersion() throws Exception
	{
		File jar = new File("target/jxp-3.2-0.jar");
		Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-jar", jar.getPath())
			.redirectErrorStream(true).start();
		// All output is read before waitFor, so a child that fills the pipe cannot stall the wait;
		// stderr is merged into this stream.
		String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		assertEquals(0, p.waitFor());
		assertTrue(out.startsWith("TRIPjxp v3.2-0"), out);
		assertTrue(out.contains("Copyright (c) 2024 Talsatro"), out);
	}
}
