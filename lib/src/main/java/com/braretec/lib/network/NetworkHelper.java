package com.braretec.lib.network;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

/**
 * This class is a helper class for working with network tasks. 
 *
 */
public class NetworkHelper {
	
	
	/**
	 * Returns a random free local port
	 * 
	 * @return free local port
	 */
	private static int getFreeLocalPort() throws IOException {
    	// Port 0 lets the system pick any free port. The socket is closed right away, so only the
    	// number is kept.
    	ServerSocket testSocket = new ServerSocket(0);
    	int port = testSocket.getLocalPort();
    	testSocket.close();
    	return port;
	}

	/**
	 * This method returns the network interface which could connection to the remote host and port. 
	 * If no connection could be established, this method returns null.
	 * 
	 * @param ip remote host ip 
	 * @param port remote port
	 * @return  network interface or null
	 * @throws IOException
	 */
	public static NetworkInterface getNetworkInterfaceForRemoteConnection(String ip, int port) throws IOException {
		// get a free port
		int localPort = getFreeLocalPort();
		
		// Only interfaces that pass the filter in getStartedNetworkInterfaces are tried, in the
		// order the system lists them.
		List<NetworkInterface> netList = getStartedNetworkInterfaces();
		for (NetworkInterface netif : netList) {
			for( InterfaceAddress addr : netif.getInterfaceAddresses()) {
				try {  				
					// Binding the outgoing socket to this local address makes the connection leave
					// from it. A successful connect means this interface reaches the remote host.
					Socket socket = new Socket( ip, port, addr.getAddress(), localPort);
					socket.close();					
					// The first interface with a working connection wins, and the rest are not
					// tried. A failed connect falls through to the next address.
					return netif;
				} catch (IOException e) {
				} 
		    }
		}
		// Reached when no address connected, including when no interface passed the filter.
		return null;
	}
  
	/**
	 * This method returns the interface addresses which could connection to the remote ip and port. 
	 * If no connection could be established, this method returns null.
	 * 
	 * @param ip remote host ip 
	 * @param port remote port
	 * @return interface address or null
	 * @throws IOException
	 */
	public static InterfaceAddress getInterfaceAddressForRemoteConnection(String ip, int port) throws IOException {
		// get a free port
		int localPort = getFreeLocalPort();
		
		List<NetworkInterface> netList = getStartedNetworkInterfaces();
		for (NetworkInterface netif : netList) {
			for( InterfaceAddress addr : netif.getInterfaceAddresses()) {
				try {  				
					// Same probe as getNetworkInterfaceForRemoteConnection, but it returns the
					// matching address entry instead of its interface.
					Socket socket = new Socket( ip, port, addr.getAddress(), localPort);
					socket.close();					
					return addr;
				} catch (IOException e) {
				} 
		    }
		}
		return null;
	}

	/**
	 * This method returns the inet address which could connection to the remote ip and port. 
	 * If no connection could be established, this method returns null.
	 * 
	 * @param ip remote host ip 
	 * @param port remote port
	 * @return inet address or null
	 * @throws IOException
	 */
	public static InetAddress getInetAddressForRemoteConnection(String ip, int port) throws IOException {
		// get a free port
		int localPort = getFreeLocalPort();

		List<NetworkInterface> netList = getStartedNetworkInterfaces();
		for (NetworkInterface netif : netList) {
			// Uses getInetAddresses, so the result carries no prefix length or broadcast address,
			// unlike getInterfaceAddresses.
			Enumeration<InetAddress> eAddr = netif.getInetAddresses();
			while( eAddr.hasMoreElements()) {
				InetAddress addr = eAddr.nextElement();
				try {  				
					Socket socket = new Socket( ip, port, addr, localPort);
					socket.close();					
					return addr;
				} catch (IOException e) {
				}
			}
		}
		return null;
	}

	/**
	 * This method returns the network interfaces which are started and ready for using.
	 * @return list of network interfaces 
	 * @throws SocketException
	 */
	public static List<NetworkInterface> getStartedNetworkInterfaces() throws SocketException {
		List<NetworkInterface> netList = new ArrayList<NetworkInterface>();
		for (NetworkInterface netIf : Collections.list(NetworkInterface.getNetworkInterfaces())) {
			// Only running, non-loopback, non-virtual interfaces with an address and a 6 byte hardware address
			if (netIf.isUp() && !netIf.isLoopback() && netIf.getInetAddresses().hasMoreElements() && null != netIf.getHardwareAddress() && 6 == netIf.getHardwareAddress().length && !netIf.isVirtual()) {
				netList.add(netIf);
			}
		} 
		// Can be empty. The connection lookups then return null without trying anything.
		return netList;
	}	

	/**
	 * Helper method to display information about the supplied network interface.
	 * This is the handy utility method for displaying network interface.
	 * @param netint
	 * @throws SocketException
	 */
	public static void displayInterfaceInformation(NetworkInterface netint) throws SocketException {
		System.out.printf("Display name: %s%n", netint.getDisplayName());
		System.out.printf("Name: %s%n", netint.getName());
		Enumeration<InetAddress> inetAddresses = netint.getInetAddresses();
		for (InetAddress inetAddress : Collections.list(inetAddresses)) {
			System.out.printf("InetAddress: %s%n", inetAddress);
		} 
		System.out.printf("Up? %s%n", netint.isUp());
		System.out.printf("Loopback? %s%n", netint.isLoopback());
		System.out.printf("PointToPoint? %s%n", netint.isPointToPoint());
		System.out.printf("Supports multicast? %s%n", netint.supportsMulticast());
		System.out.printf("Virtual? %s%n", netint.isVirtual());
		// Null for interfaces that have no hardware address.
		if (null != netint.getHardwareAddress()) {
			String mac = "";
			for (int i = 0; i < netint.getHardwareAddress().length; i++) {
				// Each byte is printed as two uppercase hex digits, joined by hyphens. For
				// example, bytes 0x0A and 0xFF give "0A-FF".
				mac += String.format((i == 0 ? "" : "-") + "%02X", netint.getHardwareAddress()[i]);
			}
			System.out.println("Hardware address: " + mac);
		} else {
			System.out.println("Hardware address: none");
		}	
		System.out.printf("MTU: %s%n", netint.getMTU());
		System.out.printf("%n");
	}
	
}
