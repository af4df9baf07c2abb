/*
 * Checks SSDP discovery limited to one TUC2 device type: only the TUC2 device answers, the legacy
 * one does not, and its address, friendly name and USN match TestNet's values. A second test
 * renames a device over TCP and checks that updateDevice reads the new description and throws
 * IOException once the device is gone.
 */
package com.braretec.lib.upnp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.braretec.lib.TestNet;
import com.braretec.lib.tuc.handler.TUCTCPControl;

import java.io.IOException;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * SSDP discovery of TUC2 devices and the re-read of their description.
 */
class DiscoveryTest {

	/**
	 * The only search target, so devices of other types are not listed.
	 */
	static final String[] TARGETS = new String[] { "urn:www-braretec-com:device:TUC:2" };

	/**
	 * Returns the last device whose address matches ip, or null when none answered.
	 */
	static Device discover(String ip) throws Exception {
		Discovery discovery = new Discovery(1500, TARGETS);
		discovery.setIpv6Enabled(true);
		Device found = null;
		for (Device device : discovery.discover()) {
			if (device.getInetAddress().getHostAddress().equals(ip)) {
				found = device;
			}
		}
		return found;
	}

	@Test
	void findsTheTuc2AndNotTheLegacyDevice() throws Exception {
		Discovery discovery = new Discovery(1500, TARGETS);
		discovery.setIpv6Enabled(true);
		List<Device> devices = discovery.discover();
		// Exactly one device must answer; the message lists them all if the count differs.
		assertEquals(1, devices.size(), devices.toString());
		Device device = devices.get(0);
		assertEquals(TestNet.TUC2_IP, device.getInetAddress().getHostAddress());
		assertEquals(TestNet.TUC2_NAME, device.getDescription().getFriendlyName());
		String usn = device.getUsn();
		// The part of the USN before "::" must end with the MAC without colons in lower case, for
		// example "AA:BB" becomes "aabb".
		assertTrue(usn.split("::")[0].endsWith(TestNet.TUC2_MAC.replace(":", "").toLowerCase()), usn);
	}

	@Test
	void updateDeviceReadsAChangedNameAndFailsOnceTheDeviceIsGone() throws Exception {
		// With "--no-legacy-udp" the device can only be reached through UPnP and TCP.
		String ip = TestNet.device("tuc-upnp", 61, "--tuc2", "--no-legacy-udp", "--name", "Before");
		Device device;
		try {
			device = discover(ip);
			assertEquals("Before", device.getDescription().getFriendlyName());
			// Port 40000; connect, isLoginNeeded and login come before the name is set, and
			// applySettings stores it.
			TUCTCPControl control = new TUCTCPControl(ip, 40000);
			control.connect();
			control.isLoginNeeded();
			control.login(TestNet.PASSWORD);
			control.setDeviceName("After");
			control.applySettings();
			device.updateDevice();
			assertEquals("After", device.getDescription().getFriendlyName());
		} finally {
			TestNet.remove("tuc-upnp");
		}
		// Runs after the finally block has removed the device, so the description can no longer be
		// read.
		assertThrows(IOException.class, device::updateDevice);
	}
}
