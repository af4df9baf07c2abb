package com.braretec.lib.connection;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

/**
 * Receives the datagrams that arrive while UdpConnection.sendRecvBroadcast is listening.
 */
public interface UdpBroadcastHandlerInterface {

    /**
     * Handles one received datagram.
     *
     * @param localAddress
     *            the local address the broadcast was sent through
     * @param packet
     *            the received datagram, in a buffer of its own
     * @param socket
     *            the listening socket, which can be used to answer
     * @return true to keep listening, false to stop
     * @throws IOException
     *             on socket failure; it ends the listening
     */
    public boolean handle(InetAddress localAddress, DatagramPacket packet, DatagramSocket socket) throws IOException;

}
