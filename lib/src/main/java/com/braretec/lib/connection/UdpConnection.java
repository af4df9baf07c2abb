package com.braretec.lib.connection;

import com.braretec.lib.network.NetworkHelper;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

/**
 * Sends UDP broadcasts and hands the datagrams that arrive afterwards to a handler.
 */
public class UdpConnection {

    /** Limited broadcast, used when the interface reports no broadcast address */
    private static final byte[] LIMITED_BROADCAST = new byte[] { (byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff };

    /**
     * Broadcasts a packet through the interface of the given local address and listens for the
     * answers.
     *
     * The socket is bound to the wildcard address at recvPort (a socket bound to a unicast
     * address does not receive broadcasts on Linux), with broadcast on. The packet goes to the
     * broadcast address of localHost's interface at the packet's port; the packet's own address
     * is ignored. Then every datagram (each in a new buffer of recvLength bytes) is handed to the
     * handler until the handler returns false or timeout milliseconds have passed in all.
     *
     * @param sendPacket
     *            data and destination port of the broadcast
     * @param recvPort
     *            local port to listen on
     * @param recvLength
     *            size of the receive buffer
     * @param timeout
     *            listening time in ms
     * @param localHost
     *            local address whose interface sends the broadcast
     * @param handler
     *            gets every received datagram
     * @throws IOException
     *             on socket failure
     */
    public static void sendRecvBroadcast(DatagramPacket sendPacket, int recvPort, int recvLength, int timeout, InetAddress localHost, UdpBroadcastHandlerInterface handler) throws IOException {
        sendRecv(sendPacket, recvPort, recvLength, timeout, localHost, handler);
    }

    /**
     * Same as {@link #sendRecvBroadcast(DatagramPacket, int, int, int, InetAddress, UdpBroadcastHandlerInterface)}
     * through each IPv4 address of the started network interfaces in turn, so it takes up to
     * timeout ms per address. A handler that returns false ends the whole call.
     *
     * @param sendPacket
     *            data and destination port of the broadcast
     * @param recvPort
     *            local port to listen on
     * @param recvLength
     *            size of the receive buffer
     * @param timeout
     *            listening time in ms per address
     * @param handler
     *            gets every received datagram with the local address it was sent through
     * @throws IOException
     *             on socket failure
     */
    public static void sendRecvBroadcast(DatagramPacket sendPacket, int recvPort, int recvLength, int timeout, UdpBroadcastHandlerInterface handler) throws IOException {
        for (InetAddress localHost : getAllInterfaceInetAddresses()) {
            if (!sendRecv(sendPacket, recvPort, recvLength, timeout, localHost, handler)) {
                return;
            }
        }
    }

    /**
     * Returns the IPv4 addresses of the started network interfaces
     * (NetworkHelper.getStartedNetworkInterfaces).
     *
     * @return list of addresses, possibly empty
     * @throws SocketException
     */
    public static List<InetAddress> getAllInterfaceInetAddresses() throws SocketException {
        List<InetAddress> addresses = new ArrayList<InetAddress>();
        for (NetworkInterface netIf : NetworkHelper.getStartedNetworkInterfaces()) {
            Enumeration<InetAddress> eAddr = netIf.getInetAddresses();
            while (eAddr.hasMoreElements()) {
                InetAddress addr = eAddr.nextElement();
                if (addr instanceof Inet4Address) {
                    addresses.add(addr);
                }
            }
        }
        return addresses;
    }

    /**
     * One send and listen round.
     *
     * @return false if the handler asked to stop, true if the time ran out
     */
    private static boolean sendRecv(DatagramPacket sendPacket, int recvPort, int recvLength, int timeout, InetAddress localHost, UdpBroadcastHandlerInterface handler) throws IOException {
        DatagramSocket socket = new DatagramSocket(null);
        try {
            socket.setReuseAddress(true);
            socket.bind(new InetSocketAddress(recvPort));
            socket.setBroadcast(true);

            DatagramPacket packet = new DatagramPacket(sendPacket.getData(), sendPacket.getOffset(), sendPacket.getLength(), getBroadcastAddress(localHost), sendPacket.getPort());
            socket.send(packet);

            long end = System.currentTimeMillis() + timeout;
            long remaining = timeout;
            while (remaining > 0) {
                socket.setSoTimeout((int) remaining);
                DatagramPacket recvPacket = new DatagramPacket(new byte[recvLength], recvLength);
                try {
                    socket.receive(recvPacket);
                } catch (SocketTimeoutException e) {
                    break;
                }
                if (!handler.handle(localHost, recvPacket, socket)) {
                    return false;
                }
                remaining = end - System.currentTimeMillis();
            }
            return true;
        } finally {
            socket.close();
        }
    }

    /**
     * Returns the broadcast address of the interface that holds localHost, or 255.255.255.255 if
     * there is none.
     */
    private static InetAddress getBroadcastAddress(InetAddress localHost) throws IOException {
        if (null != localHost) {
            NetworkInterface netIf = NetworkInterface.getByInetAddress(localHost);
            if (null != netIf) {
                for (InterfaceAddress ifAddr : netIf.getInterfaceAddresses()) {
                    if (localHost.equals(ifAddr.getAddress()) && null != ifAddr.getBroadcast()) {
                        return ifAddr.getBroadcast();
                    }
                }
            }
        }
        return InetAddress.getByAddress(LIMITED_BROADCAST);
    }

}
