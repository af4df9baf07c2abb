/*
 * Runs the library's UDP scan and legacy UDP commands against devices that TestNet creates: one
 * device at TestNet.ip(31) lives for the whole class, and some tests create their own device and
 * remove it in a finally block. Each control comes from a fresh scan and has its stack settings
 * read with addTUCSetting before any command is sent. The tests also check the error code that
 * each TUCException carries for a wrong password, a bad parameter and a command the firmware
 * refuses.
 */
package com.braretec.lib.tuc;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.braretec.lib.TestNet;
import com.braretec.lib.tuc.handler.TUCUDPControl;
import com.braretec.lib.tuc.types.TUCDevice;

import java.net.InetAddress;
import java.util.HashSet;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Scan and the legacy UDP commands against the stand-ins.
 */
class UdpControlTest {

	/**
	 * Name under which the class-wide device is created in start and removed again in stop.
	 */
	private static final String NS = "tuc-udp";
	/**
	 * Host number of that device; TestNet.ip(N) gives its address.
	 */
	private static final int N = 31;

	@BeforeAll
	static void start() throws Exception {
		// Firmware revision 302 puts this device at or above revision 300, so its configuration
		// commands need the password (compare oldFirmwareRevisionRefusesIdentifyWithCode5).
		TestNet.device(NS, N, "--name", "UDP Test", "--fw-rev", "302");
	}

	@AfterAll
	static void stop() throws Exception {
		// Runs once after all tests, whether they passed or failed.
		TestNet.remove(NS);
	}

	/**
	 * Linear search by textual host address that returns the first match. The AssertionError lists
	 * every scanned device, so a failure shows what the scan did find.
	 */
	static TUCDevice find(List<TUCDevice> devices, String ip) {
		for (TUCDevice device : devices) {
			if (device.getInetAddress().getHostAddress().equals(ip)) {
				return device;
			}
		}
		throw new AssertionError(ip + " not found in " + devices);
	}

	/** scans and reads the stack settings of the device at ip */
	static TUCUDPControl control(String ip) throws Exception {
		// Each call scans again and builds the control from a new TUCManager, so no state is
		// carried over between tests.
		TUCUDPControl control = new TUCManager().getUDPControl(find(TUCManager.scanDevices(1500), ip));
		// Reads the stack settings into the control's device, which the command tests rely on.
		control.addTUCSetting();
		return control;
	}

	@Test
	void scanFindsEveryStandInWithAddressMacAndName() throws Exception {
		List<TUCDevice> devices = TUCManager.scanDevices(1500);
		TUCDevice legacy = find(devices, TestNet.LEGACY_IP);
		// The expected MAC is upper-cased because getMacAddressString is expected to return upper
		// case.
		assertEquals(TestNet.LEGACY_MAC.toUpperCase(), legacy.getMacAddressString());
		assertEquals(TestNet.LEGACY_NAME, legacy.getName());
		assertFalse(legacy.isBootloader());
		assertEquals(InetAddress.getByName(TestNet.HOST_IP), legacy.getLocalHost());
		TUCDevice tuc2 = find(devices, TestNet.TUC2_IP);
		assertEquals(TestNet.TUC2_NAME, tuc2.getName());
		assertEquals(TestNet.TUC2_MAC.toUpperCase(), tuc2.getMacAddressString());
		// the same device from another scan is equal, also as a hash key
		assertTrue(new HashSet<TUCDevice>(devices).contains(find(TUCManager.scanDevices(1500), TestNet.LEGACY_IP)));
	}

	@Test
	void scanMarksABootloaderStandIn() throws Exception {
		// A second device at host 32 in boot loader mode, removed in the finally block even when
		// an assertion fails.
		TestNet.device("tuc-boot", 32, "--bootloader");
		try {
			TUCDevice boot = find(TUCManager.scanDevices(1500), TestNet.ip(32));
			assertTrue(boot.isBootloader());
			assertEquals("TUC Bootloader", boot.getName());
			// Reading the settings of a boot loader device must keep its bootloader flag, which
			// the next line checks again.
			new TUCUDPControl(boot).addTUCSetting();
			assertTrue(boot.isBootloader());
		} finally {
			TestNet.remove("tuc-boot");
		}
	}

	@Test
	void readsTheStackSettings() throws Exception {
		TUCUDPControl control = control(TestNet.LEGACY_IP);
		control.updateTUCDevice();
		TUCDevice device = control.getDevice();
		assertEquals(TestNet.LEGACY_NAME, device.getName());
		assertEquals(TestNet.LEGACY_IP, device.getIPAddress());
		assertEquals("255.255.255.0", device.getSubnetMaskAddress());
		assertEquals(302, device.getFirmwareRevision());
		assertEquals(102, device.getHardwareRevision());
		assertEquals("TUC", device.getHardwareName().trim());
		assertTrue(device.isRemoteConfiguration());
	}

	@Test
	void setsStaticAndDhcpWithTheRightPassword() throws Exception {
		// Uses the class-wide device, because this test changes its IP settings.
		TUCUDPControl control = control(TestNet.ip(N));
		control.setPassword(TestNet.PASSWORD);
		control.configIPAddressStatic(TestNet.ip(N), "255.255.0.0", TestNet.HOST_IP);
		control.addTUCSetting();
		TUCDevice device = control.getDevice();
		assertFalse(device.isDHCP());
		// (byte) 255 is -1, so the expected array is { -1, -1, 0, 0 }.
		assertArrayEquals(new byte[] { (byte) 255, (byte) 255, 0, 0 }, device.getSubnetMask());
		assertEquals(TestNet.HOST_IP, device.getGatewayAddress());

		control.configIPAddressDHCP();
		control.addTUCSetting();
		// device was fetched before the switch to DHCP, so this proves that addTUCSetting updates
		// the same object in place.
		assertTrue(device.isDHCP());
	}

	@Test
	void aWrongPasswordGivesCode6() throws Exception {
		TUCUDPControl control = control(TestNet.ip(N));
		control.setPassword("wrong");
		// configIPAddressDHCP takes no arguments, so the method reference serves as the
		// Executable.
		assertEquals(TUCDefines.WRONG_PASSWORD, assertThrows(TUCException.class, control::configIPAddressDHCP).getErrorCode());
		assertEquals(TUCDefines.WRONG_PASSWORD, assertThrows(TUCException.class, () -> control.allowFirmwareUpdate(true)).getErrorCode());
		// An octet of 300 is out of range. The expected code is WRONG_PARAMETER even though the
		// password is still wrong.
		assertEquals(TUCDefines.WRONG_PARAMETER, assertThrows(TUCException.class, () -> control.configIPAddressStatic("300.1.1.1", "255.0.0.0", "0.0.0.0")).getErrorCode());
	}

	@Test
	void identifiesAndAllowsFirmwareUpdates() throws Exception {
		TUCUDPControl control = control(TestNet.ip(N));
		control.setPassword(TestNet.PASSWORD);
		control.identify();
		control.allowFirmwareUpdate(true);
		control.allowFirmwareUpdate(false);
	}

	@Test
	void oldFirmwareRefusesIdentifyWithCode5() throws Exception {
		// A device with firmware revision 200, which is below 300.
		TestNet.device("tuc-old", 33, "--fw-rev", "200");
		try {
			TUCUDPControl control = control(TestNet.ip(33));
			// Both identify and the firmware-update switch must fail with COMMAND_NOT_SUPPORTED on
			// this revision.
			assertEquals(TUCDefines.COMMAND_NOT_SUPPORTED, assertThrows(TUCException.class, control::identify).getErrorCode());
			assertEquals(TUCDefines.COMMAND_NOT_SUPPORTED, assertThrows(TUCException.class, () -> control.allowFirmwareUpdate(true)).getErrorCode());
			// below revision 300 the configuration needs no password
			control.setPassword("wrong");
			// Succeeds despite the wrong password, because this revision does not check it.
			control.configIPAddressDHCP();
		} finally {
			TestNet.remove("tuc-old");
		}
	}
}
