/*
 * Stand-in for TUC hardware. TUC devices are hardware and are not rebuilt: this program plays one
 * TUC device in the private test network (stubs/testnet.sh). One process is one device.
 */
package com.braretec.standin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;

/**
 * The Stellaris boot loader as Flash, BOOTPServer and TFTPServer use it: the magic packet on UDP
 * port 9 starts it; it asks for BOOTP from port 68 until a reply names the file, then reads that
 * file by TFTP from port 13633 and runs it as the new firmware.
 */
final class Bootloader implements Runnable {

    /** Without progress for this long the boot loader gives up. */
    private static final long GIVE_UP_MS = 60000;

    private final TUCStandIn dev;
    private final DatagramSocket magicSocket;
    private volatile boolean active;

    Bootloader(TUCStandIn dev) throws IOException {
        this.dev = dev;
        magicSocket = new DatagramSocket(null);
        magicSocket.setReuseAddress(true);
        magicSocket.setBroadcast(true);
        magicSocket.bind(new InetSocketAddress(9));
    }

    /** Waits for magic packets: six 0xAA, then the own MAC four times. */
    @Override
    public void run() {
        byte[] buf = new byte[512];
        while (true) {
            try {
                DatagramPacket packet = new DatagramPacket(buf, buf.length);
                magicSocket.receive(packet);
                boolean match = packet.getLength() >= 30;
                for (int i = 0; i < 30 && match; i++) {
                    match = buf[i] == (i < 6 ? (byte) 0xAA : dev.mac[(i - 6) % 6]);
                }
                if (match && !active) {
                    dev.log("magic packet from " + packet.getAddress().getHostAddress() + ": boot loader starts");
                    active = true;
                    TUCStandIn.thread("bootloader", this::session);
                }
            } catch (IOException e) {
                dev.log("UDP 9: " + e);
            }
        }
    }

    private void session() {
        boolean wasBootloader;
        synchronized (dev) {
            wasBootloader = dev.bootloader;
            dev.bootloader = true;
        }
        byte[] image = null;
        try (DatagramSocket bootp = new DatagramSocket(null); DatagramSocket tftp = new DatagramSocket(null)) {
            bootp.setReuseAddress(true);
            bootp.setBroadcast(true);
            bootp.bind(new InetSocketAddress(68));
            tftp.setReuseAddress(true);
            tftp.bind(new InetSocketAddress(13633));
            String file = bootp(bootp);
            if (file != null) {
                image = tftp(tftp, file);
            }
        } catch (IOException e) {
            dev.log("boot loader: " + e);
        }
        if (image == null) {
            synchronized (dev) {
                dev.bootloader = wasBootloader;
            }
            dev.log("boot loader gives up");
        }
        active = false;
    }

    /** Sends BOOTP requests every 500 ms until a reply for this MAC; returns its file name. */
    private String bootp(DatagramSocket socket) throws IOException {
        byte[] request = new byte[300];
        request[0] = 1; // BOOTREQUEST
        request[1] = 1; // Ethernet
        request[2] = 6; // MAC length
        byte[] xid = new byte[4];
        TUCStandIn.RANDOM.nextBytes(xid);
        System.arraycopy(xid, 0, request, 4, 4);
        System.arraycopy(dev.mac, 0, request, 28, 6);
        byte[] server = "stellaris".getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(server, 0, request, 44, server.length);
        InetAddress broadcast = InetAddress.getByName("255.255.255.255");

        byte[] buf = new byte[1500];
        long giveUp = System.currentTimeMillis() + GIVE_UP_MS;
        while (System.currentTimeMillis() < giveUp) {
            socket.send(new DatagramPacket(request, request.length, broadcast, 67));
            long next = System.currentTimeMillis() + 500;
            long wait;
            while ((wait = next - System.currentTimeMillis()) > 0) {
                socket.setSoTimeout((int) wait);
                DatagramPacket packet = new DatagramPacket(buf, buf.length);
                try {
                    socket.receive(packet);
                } catch (SocketTimeoutException e) {
                    break;
                }
                if (packet.getLength() < 236 || buf[0] != 2 || !sameMac(buf, 28)) {
                    continue;
                }
                int end = 108;
                while (end < Math.min(236, packet.getLength()) && buf[end] != 0) {
                    end++;
                }
                String file = new String(buf, 108, end - 108, StandardCharsets.US_ASCII);
                dev.log("BOOTP reply from " + packet.getAddress().getHostAddress() + ": address "
                    + TUCStandIn.ipText(new byte[] { buf[16], buf[17], buf[18], buf[19] }) + ", server "
                    + TUCStandIn.ipText(new byte[] { buf[20], buf[21], buf[22], buf[23] }) + ", file " + file);
                return file;
            }
        }
        return null;
    }

    /**
     * Waits for the empty datagram of the TFTP server, asks it for the file and acknowledges each
     * data block; at the short last block it runs the new image, before the last ACK, and returns it.
     */
    private byte[] tftp(DatagramSocket socket, String file) throws IOException {
        ByteArrayOutputStream request = new ByteArrayOutputStream();
        request.write(0);
        request.write(1); // RRQ
        request.writeBytes(file.getBytes(StandardCharsets.US_ASCII));
        request.write(0);
        request.writeBytes("octet".getBytes(StandardCharsets.US_ASCII));
        request.write(0);
        byte[] rrq = request.toByteArray();

        ByteArrayOutputStream image = new ByteArrayOutputStream();
        int expected = 1;
        byte[] buf = new byte[1500];
        long giveUp = System.currentTimeMillis() + GIVE_UP_MS;
        socket.setSoTimeout(1000);
        while (System.currentTimeMillis() < giveUp) {
            DatagramPacket packet = new DatagramPacket(buf, buf.length);
            try {
                socket.receive(packet);
            } catch (SocketTimeoutException e) {
                continue;
            }
            if (packet.getLength() == 0) {
                if (expected == 1) {
                    dev.log("TFTP: read request for " + file + " to " + packet.getAddress().getHostAddress());
                    socket.send(new DatagramPacket(rrq, rrq.length, packet.getAddress(), 69));
                }
                continue;
            }
            if (packet.getLength() < 4 || buf[0] != 0 || buf[1] != 3) {
                continue;
            }
            int block = (buf[2] & 0xff) << 8 | (buf[3] & 0xff);
            if (block != (expected & 0xffff) && block != ((expected - 1) & 0xffff)) {
                continue;
            }
            byte[] ack = { 0, 4, buf[2], buf[3] };
            if (block == (expected & 0xffff)) {
                image.write(buf, 4, packet.getLength() - 4);
                expected++;
                giveUp = System.currentTimeMillis() + GIVE_UP_MS;
                if (packet.getLength() < 516) {
                    dev.log("TFTP: " + (expected - 1) + " blocks, " + image.size() + " bytes");
                    // the new firmware runs before the server gets the last ACK
                    dev.flashed(image.toByteArray(), null, -1);
                    socket.send(new DatagramPacket(ack, ack.length, packet.getSocketAddress()));
                    return image.toByteArray();
                }
            }
            socket.send(new DatagramPacket(ack, ack.length, packet.getSocketAddress()));
        }
        return null;
    }

    private boolean sameMac(byte[] data, int offset) {
        for (int i = 0; i < 6; i++) {
            if (data[offset + i] != dev.mac[i]) {
                return false;
            }
        }
        return true;
    }
}
