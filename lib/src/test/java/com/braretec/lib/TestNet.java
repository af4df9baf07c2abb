package com.braretec.lib;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The test network of stubs/testnet.sh: its settings, and further stand-ins for single tests.
 */
public final class TestNet {

	public static final String HOST_IP = env("TUC_HOST_IP");
	public static final String LEGACY_IP = env("TUC_LEGACY_IP");
	public static final String LEGACY_MAC = env("TUC_LEGACY_MAC");
	public static final String LEGACY_NAME = env("TUC_LEGACY_NAME");
	public static final String TUC2_IP = env("TUC2_IP");
	public static final String TUC2_MAC = env("TUC2_MAC");
	public static final String TUC2_NAME = env("TUC2_NAME");
	/** the admin password of the stand-ins, the one the manager sends */
	public static final String PASSWORD = "<TUC_ADMIN_PASSWORD>";

	private TestNet() {
	}

	private static String env(String name) {
		String value = System.getenv(name);
		if (null == value) {
			throw new IllegalStateException(name + " not set: run the tests through stubs/testnet.sh");
		}
		return value;
	}

	/** the address 10.77.0.&lt;n&gt; of the test network */
	public static String ip(int n) {
		return HOST_IP.substring(0, HOST_IP.lastIndexOf('.') + 1) + n;
	}

	/** the file a stand-in started by {@link #device} writes its flashed image to */
	public static Path image(String ns) {
		return Path.of(env("TUC_STATE_DIR"), ns + ".img");
	}

	/** starts one more stand-in in namespace ns at ip 10.77.0.n with MAC 02:00:00:00:00:n */
	public static String device(String ns, int n, String... options) throws IOException, InterruptedException {
		List<String> command = new ArrayList<String>(Arrays.asList("bash", env("TUC_TESTNET"), "device", ns, ip(n),
				"--mac", mac(n), "--image", image(ns).toString()));
		command.addAll(Arrays.asList(options));
		Files.deleteIfExists(image(ns));
		run(command);
		return ip(n);
	}

	public static String mac(int n) {
		return String.format("02:00:00:00:00:%02d", n);
	}

	public static void remove(String ns) throws IOException, InterruptedException {
		run(Arrays.asList("bash", env("TUC_TESTNET"), "remove", ns));
	}

	private static void run(List<String> command) throws IOException, InterruptedException {
		Process process = new ProcessBuilder(command).inheritIO().start();
		if (0 != process.waitFor()) {
			throw new IOException("failed: " + command);
		}
	}
}
