/*
 * Tests TUCTCPControl's login, its revision and configuration reads, settings changes and factory
 * reset against one test device shared by every test in the class. It also tests TcpConnection's
 * error codes against a local server socket. login() opens a session, checks that a password is
 * required, then logs in. The test that changes settings restores factory defaults before it ends,
 * so the other tests still see the starting name and baud rate.
 */
package com.braretec.lib.tuc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.braretec.lib.TestNet;
import com.braretec.lib.connection.CommConnectionException;
import com.braretec.lib.connection.TcpConnection;
import com.braretec.lib.tuc.handler.TUCTCPControl;
import com.braretec.lib.tuc.types.TUCConfiguration;
import com.braretec.lib.tuc.types.TUCPortConfiguration;

import java.net.ServerSocket;
import java.net.Socket;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The text protocol on TCP port 40000, and the connection errors it rests on.
 */
class TcpControlTest {

	private static final String NS = "tuc-tcp";
	private static final int N = 41;

	@BeforeAll
	static void start() throws Exception {
		// Started once for the whole class, so state left by one test is seen by the next; the
		// name TCP Test is what the factory-default check expects back.
		TestNet.device(NS, N, "--name", "TCP Test");
	}

	@AfterAll
	static void stop() throws Exception {
		TestNet.remove(NS);
	}

	private static TUCTCPControl login() throws Exception {
		TUCTCPControl control = new TUCTCPControl(TestNet.ip(N), 40000);
		control.connect();
		assertTrue(control.isLoginNeeded());
		assertTrue(control.login(TestNet.PASSWORD));
		return control;
	}

	@Test
	void aWrongPasswordIsRefused() throws Exception {
		TUCTCPControl control = new TUCTCPControl(TestNet.ip(N), 40000);
		control.connect();
		assertTrue(control.isLoginNeeded());
		assertFalse(control.login("wrong"));
		control.disconnect();
	}

	@Test
	void readsRevisionsAndTheConfiguration() throws Exception {
		TUCTCPControl control = login();
		assertEquals("03.02", control.getFirmwareRevision());
		// Compared after trim, so surrounding spaces in the reported name are ignored.
		assertEquals("TUC", control.getHardwareName().trim());
		assertEquals("01.02", control.getHardwareRevision());
		TUCConfiguration configuration = control.getDeviceConfiguration();
		assertEquals("TCP Test", configuration.getName());
		// Both MACs are upper-cased, so only the digits have to match.
		assertEquals(TestNet.mac(N).toUpperCase(), configuration.getMacAddress().toUpperCase());
		assertEquals(TestNet.ip(N), configuration.getIPAddress());
		assertEquals("03.02", configuration.getFirmwareRevision());
		assertEquals(2, configuration.getPortConfiguration().size());
		// The device has two ports, and list index 1 holds port number 1.
		TUCPortConfiguration port1 = configuration.getPortConfiguration().get(1);
		assertEquals(1, port1.getPortNumber());
		assertEquals("UART", port1.getPinType());
		assertEquals(115200, port1.getPortBaudrate());
		assertEquals("SERVER", port1.getTcpMode());
		control.disconnect();
	}

	@Test
	void appliedSettingsAreReadBackAndFactoryRestoresThem() throws Exception {
		TUCTCPControl control = login();
		TUCConfiguration configuration = control.getDeviceConfiguration();
		configuration.setName("Renamed");
		configuration.setDHCP(false);
		configuration.setSubnetMask("255.255.0.0");
		TUCPortConfiguration port0 = configuration.getPortConfiguration().get(0);
		port0.setPortBaudrate(9600);
		port0.setPortParity("EVEN");
		port0.setTcpMode("CLIENT");
		port0.setTcpRemoteServerIP(TestNet.HOST_IP);
		port0.setTcpRemoteServerPort(6000);
		configuration.getPortConfiguration().get(1).setPinType("GPIO");
		control.setDeviceConfiguration(configuration);
		// Applying ends the session, so the settings are read back through a new login.
		control.applySettings();
		assertFalse(control.isConnected());

		control = login();
		TUCConfiguration read = control.getDeviceConfiguration();
		assertEquals("Renamed", read.getName());
		assertFalse(read.isDHCP());
		assertEquals("255.255.0.0", read.getSubnetMask());
		port0 = read.getPortConfiguration().get(0);
		assertEquals(9600, port0.getPortBaudrate());
		assertEquals("EVEN", port0.getPortParity());
		assertEquals("CLIENT", port0.getTcpMode());
		assertEquals(TestNet.HOST_IP, port0.getTcpRemoteServerIP());
		assertEquals(6000, port0.getTcpRemoteServerPort());
		assertEquals("GPIO", read.getPortConfiguration().get(1).getPinType());

		// A lambda needs an effectively final variable, and control is reassigned below.
		TUCTCPControl session = control;
		// Port 7 lies outside the two configured ports, and this is expected to fail with
		// WRONG_PARAMETER.
		assertEquals(TUCDefines.WRONG_PARAMETER, assertThrows(TUCException.class, () -> session.setPinType(7, "UART")).getErrorCode());
		session.restoreToFactoryDefaults();
		// A new login follows the reset before the name and baud rate are read back as TCP Test
		// and 115200.
		control = login();
		read = control.getDeviceConfiguration();
		assertEquals("TCP Test", read.getName());
		assertEquals(115200, read.getPortConfiguration().get(0).getPortBaudrate());
		control.disconnect();
	}

	@Test
	void connectionErrorsCarryTheirCodes() throws Exception {
		// nothing listens: code 49, which TUCTCPControl turns into TUCException 7
		assertEquals(TUCDefines.CONNECTION_TIMEOUT, assertThrows(TUCException.class, () -> new TUCTCPControl(TestNet.ip(N), 40999).connect()).getErrorCode());
		// Port 0 lets the system pick a free port for the local server.
		try (ServerSocket server = new ServerSocket(0)) {
			TcpConnection connection = new TcpConnection("127.0.0.1", server.getLocalPort());
			connection.connect();
			try (Socket peer = server.accept()) {
				peer.getOutputStream().write("partial".getBytes());
				// Data without the terminator times out, and the exception message carries the
				// bytes received so far.
				CommConnectionException timeout = assertThrows(CommConnectionException.class, () -> connection.recv('\r'));
				assertEquals(CommConnectionException.RECEIVE_TIMEOUT, timeout.getErrorCode());
				assertEquals("partial", timeout.getMessage());
			}
			// The peer socket is closed when its try block ends, so the next recv reports
			// CONNECTION_CLOSED.
			assertEquals(CommConnectionException.CONNECTION_CLOSED, assertThrows(CommConnectionException.class, () -> connection.recv('\r')).getErrorCode());
			connection.disconnect();
			// A second disconnect is expected to complete without throwing.
			connection.disconnect();
		}
	}
}
