package com.braretec.lib.tuc.update;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.braretec.lib.TestNet;
import com.braretec.lib.tuc.TUCDefines;
import com.braretec.lib.tuc.TUCException;
import com.braretec.lib.tuc.TUCManager;
import com.braretec.lib.tuc.handler.TUCUDPControl;
import com.braretec.lib.tuc.types.TUCDevice;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Flashing a legacy device through its Stellaris boot loader (BOOTP and TFTP), and the .bin header.
 */
class FlashTest {

	private static final String HEADER = "TCP_UART_CONV   0303TUC             0102";

	/** a .bin file: the 40-character header, then the image */
	static byte[] writeBin(Path file, String header, int imageLength) throws Exception {
		byte[] image = new byte[imageLength];
		new Random(imageLength).nextBytes(image);
		byte[] bin = Arrays.copyOf(header.getBytes(StandardCharsets.US_ASCII), 40 + imageLength);
		System.arraycopy(image, 0, bin, 40, imageLength);
		Files.write(file, bin);
		return image;
	}

	@Test
	void flashesALegacyDeviceOverBootpAndTftp(@TempDir Path dir) throws Exception {
		String ip = TestNet.device("tuc-flash", 51);
		try {
			Path bin = dir.resolve("firmware.bin");
			// a multiple of 512 bytes ends with an empty block
			byte[] image = writeBin(bin, HEADER, 3 * 512);
			final List<String> messages = new ArrayList<String>();
			CallbackInterface callback = new CallbackInterface() {
				public void showMessage(String txt) {
					messages.add(txt);
				}

				public void showProgress(int percent) {
				}

				public boolean gotCancelled() {
					return false;
				}
			};
			new Flash(callback, ip, TestNet.mac(51), TestNet.HOST_IP, bin.toString()).flashFirmware();
			assertEquals(Arrays.asList("Running BOOTP server...", "Running TFTP server...", "Updating Firmware..."), messages);

			assertArrayEquals(image, Files.readAllBytes(TestNet.image("tuc-flash")));
			TUCDevice device = null;
			for (TUCDevice found : TUCManager.scanDevices(1500)) {
				if (found.getInetAddress().getHostAddress().equals(ip)) {
					device = found;
				}
			}
			new TUCUDPControl(device).updateTUCDevice();
		} finally {
			TestNet.remove("tuc-flash");
		}
	}

	@Test
	void readsTheHeaderAndRefusesOneThatIsNotPrintable(@TempDir Path dir) throws Exception {
		Path bin = dir.resolve("firmware.bin");
		writeBin(bin, HEADER, 10);
		FirmwareInformation info = FirmwareInformation.getFirmwareFileInformation(bin.toFile());
		assertEquals("TCP_UART_CONV   ", info.getFirmwareName());
		assertEquals("0303", info.getFirmwareRevision());
		assertEquals("TUC             ", info.getHardwareReqName());
		assertEquals("0102", info.getHardwareReqRevision());

		writeBin(bin, HEADER.substring(0, 39) + "\u0001", 10);
		assertEquals(TUCDefines.WRONG_PARAMETER, assertThrows(TUCException.class, () -> FirmwareInformation.getFirmwareFileInformation(bin.toFile())).getErrorCode());
		Files.write(bin, "short".getBytes(StandardCharsets.US_ASCII));
		assertThrows(TUCException.class, () -> FirmwareInformation.getFirmwareFileInformation(bin.toFile()));
		assertThrows(TUCException.class, () -> FirmwareInformation.getFirmwareFileInformation(dir.toFile()));
		assertTrue(Files.exists(bin));
	}
}
