/*
 * Runs the example program in its own JVM against the test network, then checks the printed
 * header, both device names followed by a MAC line, and exactly two TCP configurations, each with
 * a Port 1 entry.
 */
package com.braretec.lib;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

/**
 * The library's example (README command 4), run as a caller runs it.
 */
class ExampleTest {

	@Test
	void printsBothStandInsWithTheirTcpConfiguration() throws IOException, InterruptedException {
		String java = ProcessHandle.current().info().command().orElse("java");
		// Launches the source file directly with the running JVM and the test classpath; stderr is
		// merged so a failed assertion shows all output.
		Process process = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"), "example/TUCExample.java", TestNet.PASSWORD)
				.redirectErrorStream(true).start();
		String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		assertEquals(0, process.waitFor(), output);
		assertTrue(output.startsWith("TUC Library 1.0.0"), output);
		for (String name : new String[] { TestNet.LEGACY_NAME, TestNet.TUC2_NAME }) {
			assertTrue(output.contains(name + "\nMAC: "), output);
		}
		// Counts occurrences as pieces minus one: two markers give three pieces, and limit -1
		// keeps a trailing empty piece so a marker at the very end still counts.
		assertEquals(2, output.split("--- TCP configuration", -1).length - 1, output);
		assertEquals(2, output.split("PortConfiguration: Port 1", -1).length - 1, output);
	}
}
