/*
 * Checks which local interface and address NetworkHelper picks toward a reachable test device, and
 * checks RunnableCheckReachable for a present address and an absent one.
 */
package com.braretec.lib.network;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.braretec.lib.TestNet;
import com.braretec.lib.tuc.handler.RunnableCheckReachable;
import com.braretec.lib.tuc.types.TUCDevice;

import java.net.InetAddress;

import org.junit.jupiter.api.Test;

/**
 * Finding the local side that reaches a stand-in, and the reachability check.
 */
class NetworkHelperTest {

	@Test
	void findsTheLocalSideThatReachesAStandIn() throws Exception {
		// On the test network the bridge br0 and the host address form the local side toward the
		// legacy device's port 40000.
		assertEquals("br0", NetworkHelper.getNetworkInterfaceForRemoteConnection(TestNet.LEGACY_IP, 40000).getName());
		assertEquals(TestNet.HOST_IP, NetworkHelper.getInterfaceAddressForRemoteConnection(TestNet.LEGACY_IP, 40000).getAddress().getHostAddress());
		assertEquals(TestNet.HOST_IP, NetworkHelper.getInetAddressForRemoteConnection(TestNet.LEGACY_IP, 40000).getHostAddress());
		// nothing listens on that port
		assertNull(NetworkHelper.getNetworkInterfaceForRemoteConnection(TestNet.LEGACY_IP, 40999));
	}

	@Test
	void marksAStandInReachableAndAMissingOneNot() throws Exception {
		InetAddress local = InetAddress.getByName(TestNet.HOST_IP);
		RunnableCheckReachable check = new RunnableCheckReachable(1000, new TUCDevice(InetAddress.getByName(TestNet.LEGACY_IP), new byte[6], "", local));
		// run() is called directly, so the check finishes on the test thread before isReachable is
		// read; ip(99) has no device, and its shorter 300 ms timeout keeps the failing case quick.
		check.run();
		assertTrue(check.getDevice().isReachable());
		check = new RunnableCheckReachable(300, new TUCDevice(InetAddress.getByName(TestNet.ip(99)), new byte[6], "", local));
		check.run();
		assertFalse(check.getDevice().isReachable());
	}
}
