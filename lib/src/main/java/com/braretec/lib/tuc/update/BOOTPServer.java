/*
 * Answers BOOTP requests so that a device whose MAC was registered with addMAC gets its IP
 * address, this host's address from setOwnIp, and the boot file name firmware.bin. run() repeats a
 * broadcast exchange through UdpConnection with this object as handler, calling the idle callback
 * before each round, until the configured MAC has been answered or the callback reports
 * cancellation. handle() rewrites the received request buffer in place into the reply and
 * broadcasts it. macTable entries hold the MAC, the IP and a yes/no answered flag that hasIp
 * reads. setOwnIp must succeed before the first valid request arrives, since handle always splits
 * ownIP.
 */
package com.braretec.lib.tuc.update;

import com.braretec.lib.connection.UdpBroadcastHandlerInterface;
import com.braretec.lib.connection.UdpConnection;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.util.ArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class implements the BOOTP server, which is needed to flash stellaris
 * devices.
 */
class BOOTPServer implements UdpBroadcastHandlerInterface {

    private static Logger logger = LoggerFactory.getLogger(BOOTPServer.class);


    public boolean verbose;
    protected String ownIP;
    /**
     * Each entry is {mac, ip, answered}: mac is lowercase with ':' separators, and answered starts
     * as "no" and becomes "yes" once handle replies to that MAC.
     */
    protected ArrayList<String[]> macTable;

    private InetAddress localHost;

    private String mac;

    private IdleInterface idleInterface;

    private CallbackInterface callbackInterface;

    public BOOTPServer(InetAddress localHost, String mac, IdleInterface idleInterface, CallbackInterface callbackInterface) throws SocketException  {
        this.localHost = localHost;
        this.mac = mac;
        this.idleInterface = idleInterface;
        this.callbackInterface = callbackInterface;
        macTable = new ArrayList<String[]>();
        verbose = false;
        // test if we can create the UDP socket at this port
        DatagramSocket socket = new DatagramSocket(67, localHost);
        // The probe socket is closed at once, so a busy or forbidden port 67 fails construction
        // with SocketException while leaving the port free again on success.
        socket.close();
    }

    public boolean addMAC(String mac, String ip) {

        // Dots and dashes become colons and letters are lowered, so "00-1A-B6-00-00-01" is stored
        // as "00:1a:b6:00:00:01"; anything that does not split into six parts is rejected without
        // being added.
        mac = mac.replace('.', ':');
        mac = mac.replace('-', ':');
        mac = mac.toLowerCase();

        if (mac.split(":").length != 6)
            return false;

        if (ip.split("\\p{Punct}").length != 4)
            return false;

        String[] entry = new String[3];
        entry[0] = mac;
        entry[1] = ip;
        entry[2] = "no";

        // Duplicate MACs are appended as separate entries; handle walks all of them, so the last
        // matching entry's IP ends up in the reply and every match is flagged.
        this.macTable.add(entry);

        return true;
    }


    public boolean setOwnIp(String ip) {
        if (ip.split("\\p{Punct}").length != 4)
            return false;
        this.ownIP = ip;

        return true;
    }

    /**
     * Only letters are lowered here and separators are not converted, so the argument must already
     * use ':' to match an entry stored by addMAC.
     */
    public boolean hasIp(String mac) {
        mac = mac.toLowerCase();
        for (int i = 0; i < macTable.size(); i++) {
            if (macTable.get(i)[0].compareTo(mac) == 0)
                if (macTable.get(i)[2].compareTo("yes") == 0)
                    return true;
        }
        return false;
    }

    @Override
    public boolean handle(InetAddress localAddress, DatagramPacket request, DatagramSocket socket) throws IOException {
        byte buf[] = request.getData();

        boolean hasIp = false;

        DatagramPacket response;

        StringBuffer macBuilder = new StringBuffer();
        String mac;
        String ip[];
        String name = new String(buf, 44, 9);


        if (logger.isTraceEnabled())
            logger.trace("handle " + request.getAddress().getHostAddress() + ":" + request.getPort() + " - " + toHexString(request.getData()));

        if (verbose)
            System.out.println("BOOTP: Receiving BOOTP request");

        // Bytes 0 to 2 are the BOOTP op, hardware type and hardware address length; anything other
        // than a request (1) for Ethernet (1) with 6-byte addresses is ignored.
        if (buf[0] != 1) {
            if (verbose)
                System.out.println("BOOTP: This was not a BOOTP request");
            return true;
        }

        if (buf[1] != 1) {
            if (verbose)
                System.out.println("BOOTP: Type is not Ethernet");
            return true;
        }

        if (buf[2] != 6) {
            if (verbose)
                System.out.println("BOOTP: Length of hardware address is not accepted");
            return true;
        }

        // The server name field starts at offset 44; only requests whose first nine bytes there
        // read "stellaris" are answered.
        if (name.equals("stellaris") == false) {
            if (verbose)
                System.out.println("BOOTP: Server name does not match \"stelaris\"");
            return true;
        }

        if (verbose)
            System.out.println("BOOTP: Valid BOOTP request");

        // The client hardware address occupies bytes 28 to 33; each byte is printed as ":%02X",
        // the leading colon is dropped and the text lowered, e.g. 00 1A B6 00 00 01 gives
        // "00:1a:b6:00:00:01", the same form addMAC stores.
        for (int i = 28; i < 34; i++)
            macBuilder.append(String.format(":%02X", buf[i]));

        mac = macBuilder.toString().substring(1).toLowerCase();

        for (int i = 0; i < macTable.size(); i++) {
            if (macTable.get(i)[0].compareTo(mac) == 0) {
                ip = macTable.get(i)[1].split("\\p{Punct}");
                // Offsets 16 to 19 receive the assigned client address; parseInt followed by the
                // byte cast keeps the low 8 bits, so "192" becomes 0xC0.
                buf[16] = (byte) Integer.parseInt(ip[0], 10);
                buf[17] = (byte) Integer.parseInt(ip[1], 10);
                buf[18] = (byte) Integer.parseInt(ip[2], 10);
                buf[19] = (byte) Integer.parseInt(ip[3], 10);
                macTable.get(i)[2] = "yes";
                if (verbose)
                    System.out.printf("BOOTP: Assign IP %s to %s\n", macTable.get(i)[1], mac);
                hasIp = true;
            }
        }


        // Offsets 20 to 23 take this host's address, so ownIP must have been set by setOwnIp
        // before this point.
        ip = ownIP.split("\\p{Punct}");
        buf[20] = (byte) Integer.parseInt(ip[0], 10);
        buf[21] = (byte) Integer.parseInt(ip[1], 10);
        buf[22] = (byte) Integer.parseInt(ip[2], 10);
        buf[23] = (byte) Integer.parseInt(ip[3], 10);

        // Setting op to 2 turns the request into a reply; bytes 108 onward are the boot file name
        // field, filled with "firmware.bin".
        buf[0] = 2;

        buf[108] = 'f';
        buf[109] = 'i';
        buf[110] = 'r';
        buf[111] = 'm';
        buf[112] = 'w';
        buf[113] = 'a';
        buf[114] = 'r';
        buf[115] = 'e';
        buf[116] = '.';
        buf[117] = 'b';
        buf[118] = 'i';
        buf[119] = 'n';

        // Only send response if we found a match
        if (hasIp == false)
            return true;

        if (verbose)
            System.out.println("BOOTP: Sending BOOTP reply");

        // The reply goes to the limited broadcast address at the request's source port rather than
        // to a unicast address.
        response = new DatagramPacket(buf, buf.length, InetAddress.getByName("255.255.255.255"),
            request.getPort());
        socket.send(response);

        return true;
    }

    public void run() {

        // This empty packet is what each sendRecvBroadcast round sends, and passing this object as
        // the handler routes incoming datagrams to handle.
        DatagramPacket fwPacket = new DatagramPacket(new byte[] {}, 0, null, 68);

        // The loop ends when cancelled or when handle has answered the configured MAC; an
        // IOException stops it early with the MAC still unanswered.
        while (!callbackInterface.gotCancelled() && hasIp(mac) == false) {
            try {
                idleInterface.idleHandler();
                if (logger.isTraceEnabled())
                    logger.trace("Send bogus");
                UdpConnection.sendRecvBroadcast(fwPacket, 67, 300, 1000, localHost, this);
            } catch (IOException e) {
                e.printStackTrace();
                return;
            }
        }
    }

    /**
     * Renders each byte as two uppercase hex digits for trace logging, e.g. 0x0A as "0A" and -1 as
     * "FF".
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
