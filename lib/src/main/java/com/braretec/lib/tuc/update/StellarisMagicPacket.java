/*
 * Broadcasts a 30-byte wake-up datagram to UDP port 9: six 0xAA bytes followed by the device MAC
 * repeated four times. The MAC must be six colon-separated hex octets; other forms make parseInt
 * or the array access throw before anything is sent. Replies are ignored by an anonymous handler.
 */
package com.braretec.lib.tuc.update;

import com.braretec.lib.connection.UdpBroadcastHandlerInterface;
import com.braretec.lib.connection.UdpConnection;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

/**
 * This class broadcasts a magic UDP packet for a Stellaris device, identified by its MAC address, on port 9.
 *
 */
class StellarisMagicPacket {

    public static void sendTo(String mac, InetAddress localHost) throws IOException {
        byte[] buf = new byte[30];
        String[] octets;
        // The fixed 0xAA preamble fills bytes 0 to 5, ahead of the four MAC copies.
        buf[0] = (byte) 0xAA;
        buf[1] = (byte) 0xAA;
        buf[2] = (byte) 0xAA;
        buf[3] = (byte) 0xAA;
        buf[4] = (byte) 0xAA;
        buf[5] = (byte) 0xAA;

        // Octet k goes to offsets 6+k, 12+k, 18+k and 24+k; for "00:1a:b6:00:00:01", bytes 6 to 11
        // read 00 1A B6 00 00 01, and the same six bytes repeat at 12, 18 and 24.
        octets = mac.split(":");
        buf[6] = (byte) Integer.parseInt(octets[0], 16);
        buf[12] = (byte) Integer.parseInt(octets[0], 16);
        buf[18] = (byte) Integer.parseInt(octets[0], 16);
        buf[24] = (byte) Integer.parseInt(octets[0], 16);
        buf[7] = (byte) Integer.parseInt(octets[1], 16);
        buf[13] = (byte) Integer.parseInt(octets[1], 16);
        buf[19] = (byte) Integer.parseInt(octets[1], 16);
        buf[25] = (byte) Integer.parseInt(octets[1], 16);
        buf[8] = (byte) Integer.parseInt(octets[2], 16);
        buf[14] = (byte) Integer.parseInt(octets[2], 16);
        buf[20] = (byte) Integer.parseInt(octets[2], 16);
        buf[26] = (byte) Integer.parseInt(octets[2], 16);
        buf[9] = (byte) Integer.parseInt(octets[3], 16);
        buf[15] = (byte) Integer.parseInt(octets[3], 16);
        buf[21] = (byte) Integer.parseInt(octets[3], 16);
        buf[27] = (byte) Integer.parseInt(octets[3], 16);
        buf[10] = (byte) Integer.parseInt(octets[4], 16);
        buf[16] = (byte) Integer.parseInt(octets[4], 16);
        buf[22] = (byte) Integer.parseInt(octets[4], 16);
        buf[28] = (byte) Integer.parseInt(octets[4], 16);
        buf[11] = (byte) Integer.parseInt(octets[5], 16);
        buf[17] = (byte) Integer.parseInt(octets[5], 16);
        buf[23] = (byte) Integer.parseInt(octets[5], 16);
        buf[29] = (byte) Integer.parseInt(octets[5], 16);


        // We don't care about the response, so use a handler that ignores all data
        DatagramPacket packet = new DatagramPacket(buf, buf.length, null, 9);
        // Flash.idleHandler calls sendTo on every BOOTP wait round, so this broadcast repeats
        // until the device is answered or the user cancels.
        UdpConnection.sendRecvBroadcast(packet, 41000, 0, 1000, localHost,
            new UdpBroadcastHandlerInterface() {
                @Override
                public boolean handle(InetAddress localAddress, DatagramPacket packet, DatagramSocket socket) {
                    // We dont handle any data, we just want to send the magic packet
                    return false;
                }
            });
    }
}
