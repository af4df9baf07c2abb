/*
 * Sends one firmware file to one expected device over TFTP. run keeps calling accept, which prods
 * the device with an empty datagram and waits up to five seconds on port 69 for a read request,
 * until one arrives or the user cancels. sendFile then streams the file, minus its 40-byte header,
 * from port 33333 as numbered 512-byte DATA blocks. Each block is sent up to five times until a
 * matching ACK comes back, and progress is reported as a percentage. setFirmwarePath must be
 * called before run, and failures surface as FlashException from run.
 */
package com.braretec.lib.tuc.update;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class implements a TFTP server.
 */
class TFTPServer {

    private static Logger logger = LoggerFactory.getLogger(TFTPServer.class);


    private static final int MAX_TRANSFER_SIZE = 512;

    protected String firmware;
    /**
     * These counts drive progress reporting; each sendFile call resets both, and they exclude the
     * header when it is skipped.
     */
    private int totalBytes;
    private int sentBytes;
    // do not read/transmit the firmware header
    private final int firmwareHeaderLength = 40;

    private InetAddress localHost;
    private InetAddress expectedDeviceAddress;

    private CallbackInterface callbackInterface;

    public TFTPServer(InetAddress localHost, InetAddress expectedDeviceAddress, CallbackInterface callbackInterface) throws SocketException  {
        this.localHost = localHost;
        this.expectedDeviceAddress = expectedDeviceAddress;
        this.callbackInterface = callbackInterface;
        // test if we can create a datagram socket for the TFTP server
        try (DatagramSocket socket = new DatagramSocket(69, localHost)) {
        }
    }

    public void setFirmwarePath(String path) {
        this.firmware = path;
    }

    private SocketAddress accept() throws IOException {
		byte buf[] = new byte[5];
		DatagramPacket packet;
		
		// A fresh socket on port 69 is opened per attempt and closed on return, so timeouts and
		// retries never leave the port bound.
		try (DatagramSocket socket = new DatagramSocket(69, localHost))
		{
		    socket.setSoTimeout(5000); // 5 secs
		    // The empty datagram goes straight to the expected device address, not as a broadcast,
		    // before waiting for its request.
		    packet = new DatagramPacket(new byte[]{}, 0, expectedDeviceAddress, 13633);
            if (logger.isTraceEnabled())
                logger.trace("accept send from " + localHost.getHostAddress() + ":69 - " + toHexString(packet.getData()));
			socket.send(packet);
			
			// Only the first five bytes of the request are kept; the requested file name is never
			// read, so the firmware path is served whatever the device names.
			packet = new DatagramPacket(buf, buf.length);
			socket.receive(packet);

            if (logger.isTraceEnabled())
                logger.trace("accept recv from  " + packet.getAddress().getHostAddress() + ":" + packet.getPort() + " - " + toHexString(packet.getData()));
			// Opcode 0 1 is a TFTP read request; its sender's address and port become the transfer
			// target.
			if (buf[0] == 0 && buf[1] == 1) 
				return packet.getSocketAddress();
			else {
				// Otherwise the buffer is rewritten into a TFTP ERROR packet (opcode 5, error code
				// 4, empty message) and sent back through the received packet, which still holds
				// the sender's address.
				buf[0] = 0;
				buf[1] = 5;
				buf[2] = 0;
				buf[3] = 4;
				buf[4] = 0;
                if (logger.isTraceEnabled())
                    logger.trace("accept send bad request response from " + localHost.getHostAddress() + ":69 - " + toHexString(packet.getData()));
				socket.send(packet);
                return null;
			}
		} catch (SocketTimeoutException e) {
			// A timeout returns null so that run retries after checking for cancellation.
			return null;
		}
	}

	private boolean sendBlock(DatagramPacket blockPacket, DatagramSocket socket) throws IOException {
		byte ackData[] = new byte[4];
		DatagramPacket ackPacket = new DatagramPacket(ackData, ackData.length); 
		socket.setSoTimeout(1000);

		byte blockData[] = blockPacket.getData();

        socket.send(blockPacket);

		try {
			socket.receive(ackPacket);
		} catch (SocketTimeoutException e) {
			return false;
		}
		// True only for an ACK (opcode 0 4) whose block number bytes equal bytes 2 and 3 of the
		// sent block; a timeout, an ERROR or a stale ACK all count as a failed try.
		return (ackData[0] == 0 && ackData[1] == 4 && ackData[2] == blockData[2] && ackData[3] == blockData[3]);
	}

	public boolean sendFile(String filename, SocketAddress client) throws IOException {
        if (logger.isTraceEnabled())
            logger.trace("sendFile " + filename + " to " + client.toString());
        FileInputStream isfile = null;
        DatagramSocket socket = null;
        DatagramPacket blockPacket;

        File file = new File(filename);
        if (!file.canRead()) {
            return false;
        }

        try {
            isfile =
                new FileInputStream(file);
            // totalBytes comes from available() before the header is skipped; a file shorter than
            // 40 bytes is sent whole.
            totalBytes = isfile.available();
            sentBytes = 0;
            socket = new DatagramSocket(33333, localHost);
            socket.setSoTimeout(1000);
            // Skip the firmware header
            if (isfile.available() >= firmwareHeaderLength) {
                isfile.skip(firmwareHeaderLength);
                totalBytes -= firmwareHeaderLength;
            }
            int readSize = MAX_TRANSFER_SIZE;
            int block = 1;
            // A read shorter than 512 bytes ends the loop after that block; at end of file, read
            // returns -1 and an empty 4-byte block closes the transfer, e.g. 1024 bytes after the
            // header go out as blocks 1 and 2 of 512 bytes plus an empty block 3.
            while (readSize == MAX_TRANSFER_SIZE) {

                byte[] buf = new byte[4 + MAX_TRANSFER_SIZE];
                readSize = isfile.read(buf, 4, MAX_TRANSFER_SIZE);

                buf[0] = 0;
                buf[1] = 3;
                // Block numbers are written big-endian in bytes 2 and 3, e.g. block 300 gives 0x01
                // 0x2C; only the low 16 bits are sent.
                buf[2] = (byte) ((block >> 8) & 0xff);
                buf[3] = (byte) (block & 0xff);

                if (readSize > 0) {
                    blockPacket = new DatagramPacket(buf, 4 + readSize, client);
                } else {
                    blockPacket = new DatagramPacket(buf, 4, client);
                }

                // Cancellation is checked before every try, and after the fifth failed try the
                // whole transfer returns false.
                for (int blockTry = 0; blockTry < 5; blockTry++) {
                    if (this.callbackInterface.gotCancelled()) {
                        return false;
                    }
                    if (sendBlock(blockPacket, socket)) {
                        // The closing empty block after a read of -1 carries no bytes.
                        sentBytes += Math.max(readSize, 0);
                        // Progress is the integer percentage of acknowledged bytes, e.g. 512 of
                        // 1024 gives 50.
                        this.callbackInterface.showProgress(100 * sentBytes/totalBytes);
                        break;
                    }
                    if (blockTry == 4) {
                        return false;
                    }
                }
                block++;
            }
            return true;
        } finally {
            if (isfile != null) {
                isfile.close();
            }
            if (socket != null) {
                socket.close();
            }
        }

	}

    public void run() throws FlashException {
        SocketAddress addr = null;
        try {
            // accept returns null on a timeout or a non-read request, so the loop only exits with
            // an address or when the user cancels.
            while (!this.callbackInterface.gotCancelled()) {
                addr = accept();
                if (addr != null) {
                    break;
                }
            }
            // cancelled before a client connected
            if (addr == null)
                return;
            this.callbackInterface.showMessage("Updating Firmware...");
            this.callbackInterface.showProgress(0);
            if (sendFile(firmware, addr) == false)
                throw new FlashException("Failed to upgrade the firmware");
        } catch (IOException e) {
            // I/O errors from accept or sendFile become a FlashException that keeps the original
            // message and cause.
            throw new FlashException(e.getMessage(), e);
        }
    }

    /**
     * Renders each byte as two uppercase hex digits, used only for trace logs.
     */
    private static String toHexString(byte[] data) {
        StringBuilder strbuf = new StringBuilder(data.length * 2);
        for (int i=0; i<data.length; i++) {
            if ((data[i] & 0xff) < 0x10) {
                strbuf.append('0');
            }
            strbuf.append(Integer.toHexString(data[i] & 0xff).toUpperCase());
        }
        return strbuf.toString();
    }

}
