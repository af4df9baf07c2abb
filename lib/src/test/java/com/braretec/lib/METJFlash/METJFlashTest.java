/*
 * Tests DeviceFirmware and METJFlash against a TUC2 test device that is started before each test
 * and removed after it. info() reads the DeviceInfo over port 40001. flash() loads a METJ
 * document, checks its header, and flashes it over a connected TcpConnection while the anonymous
 * UserInterface records each callback in calls. Results are checked through the revision the
 * device then reports and the image file it writes.
 */
package com.braretec.lib.METJFlash;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.braretec.lib.TestNet;
import com.braretec.lib.connection.TcpConnection;
import com.braretec.lib.firmware.DeviceFirmware;
import com.braretec.lib.firmware.DeviceInfo;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * TUC2 device information and firmware update over TCP port 40001.
 */
class METJFlashTest {

	/**
	 * NS names the device's namespace for TestNet.device and remove, and N is the host part of its
	 * address and MAC.
	 */
	private static final String NS = "tuc-metj";
	private static final int N = 71;
	/** the image of {@link #METJ}: its metlets joined */
	private static final byte[] IMAGE = { 0x01, 0x02, (byte) 0xab, (byte) 0xcd, (byte) 0xef };
	/**
	 * Its firmware revision 0202 differs from the device's starting 0201, so a successful flash
	 * shows in getInfo afterwards; the three metlets give the callbacks 1/3 to 3/3.
	 */
	static final String METJ = "{\"firmwareName\":\"TUC2_FW\",\"firmwareRevision\":\"0202\",\"hardwareName\":\"TUC2\","
			+ "\"hardwareRevision\":\"0201\",\"metlets\":[\"0102\",\"abcd\",\"ef\"]}";

	private String ip;

	/** which callbacks came, in order */
	private final List<String> calls = new ArrayList<String>();

	@BeforeEach
	void start() throws Exception {
		// The revisions are passed as 201, and the tests expect them read back as 0201.
		// TestNet.device also deletes any earlier image file, so a missing file later shows that
		// nothing was written.
		ip = TestNet.device(NS, N, "--tuc2", "--hw-name", "TUC2", "--hw-rev", "201", "--fw-name", "TUC2_FW", "--fw-rev", "201", "--serial", "SN71");
	}

	@AfterEach
	void stop() throws Exception {
		TestNet.remove(NS);
	}

	private UserInterface ui(final int cancelAt) {
		return new UserInterface() {
			public void initializingBootloader() {
				calls.add("initializing");
			}

			public void initializedBootloader() {
				calls.add("initialized");
			}

			public boolean sendingMetlet(int current, int max) {
				calls.add(current + "/" + max);
				// Returning true asks the flash to stop; metlet numbers start at 1, so cancelAt 0
				// never cancels.
				return current == cancelAt;
			}

			public void retryingMetlet() {
				calls.add("retry");
			}

			public void flushingRecvBuffer() {
				calls.add("flushing");
			}

			public void flushedRecvBuffer() {
				calls.add("flushed");
			}
		};
	}

	private DeviceInfo info() throws Exception {
		TcpConnection connection = new TcpConnection(ip, 40001);
		try {
			return new DeviceFirmware(connection).getInfo();
		} finally {
			connection.disconnect();
		}
	}

	private void flash(InputStream metj, int cancelAt) throws Exception {
		METJFlash flash = new METJFlash();
		flash.load(metj);
		assertTrue(flash.isLoaded());
		assertEquals("TUC2_FW", flash.getFirmwareName());
		assertEquals("0202", flash.getFirmwareRevision());
		assertEquals("TUC2", flash.getHardwareName());
		assertEquals("0201", flash.getHardwareRevision());
		TcpConnection connection = new TcpConnection(ip, 40001);
		connection.connect();
		flash.setConnection(connection);
		flash.flash(ui(cancelAt));
		flash.getConnection().disconnect();
	}

	@Test
	void readsTheDeviceInfo() throws Exception {
		DeviceInfo info = info();
		assertEquals("TUC2_FW", info.firmwareName);
		assertEquals("0201", info.firmwareRevision);
		assertEquals("TUC2", info.hardwareName);
		assertEquals("0201", info.hardwareRevision);
		assertEquals("SN71", info.serialNumber);
	}

	@Test
	void flashesAMetjFileAndTheDeviceReportsIt() throws Exception {
		flash(new ByteArrayInputStream(METJ.getBytes(StandardCharsets.UTF_8)), 0);
		// Bootloader setup and the buffer flush come before the first metlet, then there is one
		// callback per metlet, in order.
		assertEquals(List.of("initializing", "initialized", "flushing", "flushed", "1/3", "2/3", "3/3"), calls);
		assertEquals("0202", info().firmwareRevision);
		assertArrayEquals(IMAGE, Files.readAllBytes(TestNet.image(NS)));
	}

	@Test
	void flashesTheMetjOfAReleaseArchive(@TempDir Path dir) throws Exception {
		Path zip = dir.resolve("release.zip");
		try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(zip))) {
			out.putNextEntry(new ZipEntry("readme.txt"));
			out.write("release".getBytes(StandardCharsets.UTF_8));
			out.putNextEntry(new ZipEntry("fw/TUC2_FW_0202.metj"));
			out.write(METJ.getBytes(StandardCharsets.UTF_8));
		}
		// getMetj has to find the .metj entry even though it sits in a subdirectory behind another
		// entry.
		flash(new ReleaseArchive(zip.toFile()).getMetj(), 0);
		assertEquals("0202", info().firmwareRevision);
		assertArrayEquals(IMAGE, Files.readAllBytes(TestNet.image(NS)));
	}

	@Test
	void aCancelStopsAtTheNextMetlet() throws Exception {
		flash(new ByteArrayInputStream(METJ.getBytes(StandardCharsets.UTF_8)), 2);
		// No callback follows the one that returned true, the revision stays 0201, and no image
		// file is written.
		assertEquals("2/3", calls.get(calls.size() - 1));
		assertEquals("0201", info().firmwareRevision);
		assertFalse(Files.exists(TestNet.image(NS)));
	}

	@Test
	void aFileWithoutRevisionsLeavesThemNull(@TempDir Path dir) throws Exception {
		Path metj = dir.resolve("plain.metj");
		Files.writeString(metj, "{\"firmwareName\":\"X\",\"hardwareName\":\"TUC2\",\"metlets\":[\"00\"]}");
		METJFlash flash = new METJFlash();
		flash.load(new FileInputStream(metj.toFile()));
		// Missing revisions stay null here, unlike DeviceInfo fields, which stay empty strings.
		assertNull(flash.getFirmwareRevision());
		assertNull(flash.getHardwareRevision());
	}
}
