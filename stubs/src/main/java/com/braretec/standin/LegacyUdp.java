/*
 * Stand-in for TUC hardware. TUC devices are hardware and are not rebuilt: this program plays one
 * TUC device in the private test network (stubs/testnet.sh). One process is one device.
 */
package com.braretec.standin;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;

/**
 * The legacy UDP protocol of TUCUDPControl: 52-byte requests on port 42000, answered to the
 * sender's address at port 41000.
 */
final class LegacyUdp implements Runnable {

    private static final int LENGTH = 52;
    private static final byte[] HEADER = { 0x01, 0x13, 0x37, 0x0a };

    private final TUCStandIn dev;
    private final DatagramSocket socket;
    /** The seed of the last 0x04 request; the hashes of 0x02 and 0x05 start with it. */
    private final byte[] seed = new byte[4];

    LegacyUdp(TUCStandIn dev) throws IOException {
        this.dev = dev;
        TUCStandIn.RANDOM.nextBytes(seed);
        socket = new DatagramSocket(null);
        socket.setReuseAddress(true);
        socket.setBroadcast(true);
        socket.bind(new InetSocketAddress(42000));
    }

    @Override
    public void run() {
        byte[] buf = new byte[1500];
        while (true) {
            try {
                DatagramPacket packet = new DatagramPacket(buf, buf.length);
                socket.receive(packet);
                if (packet.getLength() < 17) {
                    continue;
                }
                byte[] request = new byte[LENGTH];
                System.arraycopy(buf, 0, request, 0, Math.min(LENGTH, packet.getLength()));
                byte[] reply = answer(request);
                if (reply != null) {
                    dev.log(String.format("UDP 42000 command 0x%02x from %s -> 0x%02x", request[16] & 0xff,
                        packet.getAddress().getHostAddress(), reply[16] & 0xff));
                    socket.send(new DatagramPacket(reply, reply.length, packet.getAddress(), 41000));
                }
            } catch (IOException e) {
                dev.log("UDP 42000: " + e);
            }
        }
    }

    /** The reply to a request, or null when the request is not for this device. */
    private byte[] answer(byte[] request) {
        boolean broadcast = true;
        boolean own = true;
        for (int i = 0; i < 6; i++) {
            broadcast &= request[4 + i] == (byte) 0xff;
            own &= request[4 + i] == dev.mac[i];
        }
        int command = request[16] & 0xff;
        if (!Arrays.equals(HEADER, Arrays.copyOf(request, 4)) || !(own || (broadcast && command == 0x01))) {
            return null;
        }
        byte[] reply = new byte[LENGTH];
        System.arraycopy(HEADER, 0, reply, 0, 4);
        System.arraycopy(dev.mac, 0, reply, 4, 6);
        reply[16] = request[16];
        synchronized (dev) {
            switch (command) {
            case 0x01: // ping
                System.arraycopy(dev.mac, 0, reply, 10, 6);
                put(reply, 17, 32, dev.pingName());
                break;
            case 0x02: // configure static or DHCP
                configure(request, reply);
                break;
            case 0x03: // stack settings
                reply[17] = (byte) (0x40 | (dev.bootloader ? 0x20 : 0) | (dev.settings.dhcp ? 0 : 0x80));
                byte[][] net = dev.network();
                System.arraycopy(net[0], 0, reply, 18, 4);
                System.arraycopy(net[1], 0, reply, 22, 4);
                System.arraycopy(net[2], 0, reply, 26, 4);
                reply[30] = (byte) (dev.fwRev >> 8);
                reply[31] = (byte) dev.fwRev;
                reply[32] = (byte) (dev.hwRev >> 8);
                reply[33] = (byte) dev.hwRev;
                put(reply, 34, 16, dev.hwName);
                break;
            case 0x04: // new seed
                TUCStandIn.RANDOM.nextBytes(seed);
                System.arraycopy(seed, 0, reply, 17, 4);
                break;
            case 0x05: // allow firmware update
                if (dev.fwRev < 300) {
                    reply[16] = 0;
                } else if (!hashOk(request, 17, 1, 18)) {
                    reply[16] = (byte) 0xff;
                } else {
                    dev.firmwareUpdateAllowed = request[17] != 0;
                    reply[17] = request[17];
                    dev.log("firmware update allowed: " + dev.firmwareUpdateAllowed);
                }
                break;
            case 0x06: // identify
                if (dev.fwRev < 300) {
                    reply[16] = 0;
                } else {
                    dev.log("identify: blinking");
                }
                break;
            default:
                reply[16] = 0;
            }
        }
        return reply;
    }

    /** Command 0x02: byte 17 is 0 for static (IP, mask, gateway at 18..29) or 1 for DHCP. */
    private void configure(byte[] request, byte[] reply) {
        if ((dev.fwRev >= 300 && !hashOk(request, 17, 13, 30)) || (request[17] != 0 && request[17] != 1)) {
            reply[16] = (byte) 0xff;
            return;
        }
        TUCStandIn.Settings s = dev.settings;
        if (request[17] == 0) {
            s.dhcp = false;
            s.ip = Arrays.copyOfRange(request, 18, 22);
            s.mask = Arrays.copyOfRange(request, 22, 26);
            s.gateway = Arrays.copyOfRange(request, 26, 30);
            dev.log("static IP " + TUCStandIn.ipText(s.ip) + " " + TUCStandIn.ipText(s.mask) + " "
                + TUCStandIn.ipText(s.gateway));
        } else {
            s.dhcp = true;
            dev.log("DHCP");
        }
        reply[17] = request[17];
    }

    /**
     * True when the 20 bytes at hashAt are the SHA-1 of seed + password + the length bytes at
     * from, as TUCUDPControl builds it.
     */
    private boolean hashOk(byte[] request, int from, int length, int hashAt) {
        byte[] expected = TUCStandIn.sha1(seed, dev.settings.password.getBytes(StandardCharsets.UTF_8),
            Arrays.copyOfRange(request, from, from + length));
        return MessageDigest.isEqual(expected, Arrays.copyOfRange(request, hashAt, hashAt + 20));
    }

    /** Puts the text at offset, padded with spaces or cut to length bytes. */
    private static void put(byte[] data, int offset, int length, String text) {
        Arrays.fill(data, offset, offset + length, (byte) ' ');
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        System.arraycopy(bytes, 0, data, offset, Math.min(length, bytes.length));
    }
}
