/*
 * Drives a full firmware update of one device. The constructor rejects empty arguments and creates
 * the BOOTP and TFTP servers, turning socket and lookup failures into FlashException.
 * flashFirmware registers the device MAC and IP and this host's IP with the BOOTP server and runs
 * it until the device has been answered. Unless the user has cancelled, it then runs the TFTP
 * server to send the file. While BOOTP waits, it calls idleHandler each round, which broadcasts a
 * magic packet at the device. netifs lists local IPv4 addresses from which the own IP can be
 * chosen.
 */
package com.braretec.lib.tuc.update;

import java.io.IOException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

public class Flash implements IdleInterface {

    BOOTPServer bootp;
    TFTPServer tftp;

    protected String ownIp;
    protected String remoteIp;
    protected String mac;
    protected String path;

    protected CallbackInterface callbackInterface;

    public Flash(CallbackInterface callbackInterface, String remoteIp, String mac, String ownIp, String path) throws FlashException {
        if (remoteIp.length() == 0)
            throw new FlashException("No remote IP given.");
        if (mac.length() == 0)
            throw new FlashException("No MAC given.");
        if (path.length() == 0)
            throw new FlashException("No firmware given.");
        if (ownIp.length() == 0)
            throw new FlashException("No own IP given");

        this.callbackInterface = callbackInterface;
        this.ownIp = ownIp;
        this.remoteIp = remoteIp;
        this.mac = mac;
        this.path = path;

        try {
            // Both servers bind to ownIp, so a SocketException here means their UDP port (67 for
            // BOOTP, 69 for TFTP) could not be opened on that address.
            bootp = new BOOTPServer(InetAddress.getByName(this.ownIp), this.mac, this, callbackInterface);
        } catch (SocketException ex) {
            throw new FlashException("Cannot establish BOOTP server. Maybe you are not running this program with superuser rights.", ex);
        } catch (UnknownHostException ex) {
            throw new FlashException("Host unknown.", ex);
        }
        try {
            tftp = new TFTPServer(InetAddress.getByName(this.ownIp), InetAddress.getByName(this.remoteIp), callbackInterface);
        } catch (SocketException ex) {
            throw new FlashException("Cannot establish TFTP server. Maybe you are not running this program with superuser rights.", ex);
        } catch (UnknownHostException ex) {
            throw new FlashException("Host unknown.", ex);
        }
    }

    @Override
    public void idleHandler() {
        try {
            // Errors are only printed, so a failed magic packet does not end the BOOTP wait loop.
            StellarisMagicPacket.sendTo(this.mac, InetAddress.getByName(ownIp));
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    public void flashFirmware() throws FlashException {

        this.callbackInterface.showMessage("Running BOOTP server...");
        // Progress -1 is sent before BOOTP runs; the TFTP server later resets it to 0 when the
        // transfer starts.
        this.callbackInterface.showProgress(-1);

        if (this.bootp.addMAC(this.mac, this.remoteIp) == false)
            throw new FlashException("Cannot set IP/MAC pair of stellaris device");

        if (this.bootp.setOwnIp(this.ownIp) == false)
            throw new FlashException("Cannot set own IP");

        // run blocks until the device is answered, the user cancels, or a network error ends the
        // loop; the cancel check below alone decides whether TFTP follows.
        bootp.run();

        if (!this.callbackInterface.gotCancelled()) {

            this.callbackInterface.showMessage("Running TFTP server...");
            this.tftp.setFirmwarePath(this.path);
            this.tftp.run();
        }
    }

    /**
     * Get the current array list of network interfaces
     *
     * @return list of string arrays, each containing a display name and IP-address
     * @throws SocketException passed on from NetworkInterface.getNetworkInterfaces()
     */
    public static List<String[]> netifs() throws SocketException {
        // Every interface yields one entry even without an IPv4 address, in which case entry[1]
        // stays null; with several IPv4 addresses, only the last one found is kept.
        ArrayList<String[]> retval = new ArrayList<String[]>();
        Enumeration<NetworkInterface> ifs = NetworkInterface.getNetworkInterfaces();
        while (ifs.hasMoreElements()) {

            // get the network interface and prepare an enum of
            // its addresses
            NetworkInterface netif = ifs.nextElement();

            Enumeration<InetAddress> addresses = netif.getInetAddresses();

            // 0 -> display name, 1 -> IP address
            String[] entry = new String[2];
            entry[0] = netif.getDisplayName();

            while (addresses.hasMoreElements()) {
                InetAddress address = addresses.nextElement();

                // only IPv4 addresses are listed
                if (address.getAddress().length != 4)
                    continue;

                // Masking with 0xff turns signed bytes into 0 to 255, e.g. (byte)-64 prints as
                // 192.
                entry[1] = String.format("%d.%d.%d.%d", address.getAddress()[0] & 0xff, address.getAddress()[1] & 0xff, address.getAddress()[2] & 0xff, address.getAddress()[3]
                    & 0xff);
            }
            retval.add(entry);
        }
        return retval;
    }
}
