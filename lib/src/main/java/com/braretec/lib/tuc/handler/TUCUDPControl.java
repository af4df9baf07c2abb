/*
 * Drives TUC devices over UDP broadcast, where every request is a 52-byte message with a fixed
 * four-byte header, sent to port 42000 while replies are taken on a socket on port 41000.
 * scanDevices is static and gathers every device that answers a ping. The instance methods target
 * one TUCDevice: sendRecvBroadcastPacket writes its six-byte MAC into the request, waits for the
 * first reply a validator accepts, and checks the reply's header. The firmware revision stored on
 * the device decides whether commands carry a password hash, and addTUCSetting is the method here
 * that reads that revision from the device. For revision 300 and up, configIPAddressStatic,
 * configIPAddressDHCP and allowFirmwareUpdate first fetch a four-byte seed with getSeed and send a
 * SHA-1 over the seed, the password and command bytes.
 */
package com.braretec.lib.tuc.handler;

import com.braretec.lib.connection.UdpBroadcastHandlerInterface;
import com.braretec.lib.connection.UdpConnection;
import com.braretec.lib.tuc.TUCDefines;
import com.braretec.lib.tuc.TUCException;
import com.braretec.lib.tuc.types.TUCDevice;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TUCUDPControl {
    /******************************************************************************
     * attributes
     ******************************************************************************/
    /**
     * the logger
     */
    private static Logger logger = LoggerFactory.getLogger(TUCUDPControl.class);

    private TUCDevice device;
    /**
     * Size of every request and of the receive buffer passed to UdpConnection; byte 16 holds the
     * command code, and the largest field written, a 20-byte SHA-1 at offset 30, ends at byte 49,
     * inside it.
     */
    private static final int UDPMessageLength = 52;
    /**
     * Reply window in milliseconds for each targeted exchange; changed through the second
     * constructor or setTimeout.
     */
    private int timeout = 2000;
    /**
     * Secret mixed into the SHA-1 for firmware 300 and up; a null value makes those commands throw
     * WRONG_PARAMETER, but only after the seed exchange has already run.
     */
    private String password = "";
    /**
     * Firmware revision from which commands carry a seeded SHA-1 and from which identify and
     * allowFirmwareUpdate send anything at all; compared with the value addTUCSetting decodes, so
     * reply bytes 0x01 0x2C give 300 and qualify.
     */
    private int minVersionWithPassword = 300;

    /******************************************************************************
     * constructors
     ******************************************************************************/
    public TUCUDPControl(TUCDevice device) {
        this.device = device;
    }

    /**
     * Same as the one-argument constructor but replaces the 2000 ms default reply window.
     */
    public TUCUDPControl(TUCDevice device, int timeout) {
        this.device = device;
        this.timeout = timeout;
    }

    /******************************************************************************
     * static methods
     ******************************************************************************/
    /**
     * scan network for TUC devices (opens UDP socket on port 41000)
     * 
     * @param timeout
     *            timeout in ms
     * @return a list of TUC devices
     * @throws IOException
     *             on socket failure
     */
    public static List<TUCDevice> scanDevices(final int timeout) throws IOException {
        // Builds a ping: the shared header in bytes 0-3, 0xff in all six bytes of the MAC slot
        // (4-9) that targeted commands fill with one device's MAC, and command 0x01 in byte 16.
        // Devices are gathered in a TreeSet, so a device that answers more than once, as judged by
        // the TUCDevice ordering, appears only once in the returned list.
        byte[] sendData = new byte[UDPMessageLength];
        sendData[0] = 0x01;
        sendData[1] = 0x13;
        sendData[2] = 0x37;
        sendData[3] = 0x0a;
        sendData[4] = (byte) 0xff;
        sendData[5] = (byte) 0xff;
        sendData[6] = (byte) 0xff;
        sendData[7] = (byte) 0xff;
        sendData[8] = (byte) 0xff;
        sendData[9] = (byte) 0xff;
        sendData[16] = 0x01;
        // The destination address is null here; UdpConnection does the broadcasting.
        final DatagramPacket sendPacket = new DatagramPacket(sendData, sendData.length, null, 42000);
        final Set<TUCDevice> deviceSet = new TreeSet<TUCDevice>();

        if (logger.isTraceEnabled()) {
            logger.trace("scanDevices send " + toHexString(sendData));
        }
        // The handler returns true on every path, so it keeps taking replies until the timeout and
        // every answering device is gathered; malformed replies are only logged and skipped.
        UdpConnection.sendRecvBroadcast(sendPacket, 41000, UDPMessageLength, timeout, new UdpBroadcastHandlerInterface() {
            @Override
            public boolean handle(InetAddress localAddr, DatagramPacket recvPacket, DatagramSocket socket) {
                byte[] sendData = sendPacket.getData();
                byte[] recvData = recvPacket.getData();
                if (logger.isTraceEnabled()) {
                    logger.trace("scanDevices recv " + toHexString(recvData));
                }
                // A reply must echo the four header bytes and the ping code in byte 16, or it is
                // not turned into a device.
                for (int i = 0; i < 4; i++) {
                    if (recvData[i] != sendData[i]) {
                        logger.warn("Error: Wrong magic code: " + Arrays.toString(recvData));
                        return true;
                    }
                }
                if (recvData[16] != sendData[16]) {
                    logger.warn("Error: Non-ping response: " + Arrays.toString(recvData));
                    return true;
                }
                // Reply layout: MAC in bytes 10-15, name in the 32 bytes 17-48, decoded with the
                // platform default charset and trimmed, which strips both spaces and zero padding.
                // The local address that received the reply is stored with the device.
                TUCDevice dev = new TUCDevice(recvPacket.getAddress(), Arrays.copyOfRange(recvData, 10, 16), new String(recvData, 17, 32).trim(), localAddr);
                // Only the exact name "TUC Bootloader" marks the device as a bootloader here;
                // addTUCSetting later sets the same flag from a status bit.
                dev.setBootloader(dev.getName().equals("TUC Bootloader"));
                deviceSet.add(dev);

                return true;
            }
        });

        return new ArrayList<TUCDevice>(deviceSet);
    }

    /******************************************************************************
     * private methods
     ******************************************************************************/
    private DatagramPacket sendRecvBroadcastPacket(DatagramPacket sendPacket, final UdpResponseValidator responseValidator) throws IOException, TUCException {
        // getData returns the packet's own buffer, so writing the MAC below changes the caller's
        // sendData array too; callers hash their bytes before this call, and their hashed ranges
        // start at byte 17, so the MAC never enters a hash.
        byte[] sendData = sendPacket.getData();
        byte[] mac = device.getMacAddress();

        // Holds the accepted reply from inside the handler; a final list is used because the
        // anonymous class cannot assign a local variable.
        final ArrayList<DatagramPacket> recvPackets = new ArrayList<DatagramPacket>(1);

        if (null == mac) {
            throw new TUCException(TUCDefines.WRONG_PARAMETER, "MAC Address is null");
        }
        if (mac.length != 6) {
            throw new TUCException(TUCDefines.WRONG_PARAMETER, "Wrong MAC Address");
        }
        // The MAC fills bytes 4-9, overwriting whatever the caller left there.
        for (int i = 0; i < mac.length; i++) {
            sendData[4 + i] = mac[i];
        }

        if (logger.isTraceEnabled()) {
            logger.trace("send " + toHexString(sendData));
        }
        // Unlike scanDevices, this exchange is bound to device.getLocalHost() and ends at the
        // first accepted reply: returning false stops listening, returning true waits for another
        // packet until the timeout.
        UdpConnection.sendRecvBroadcast(sendPacket, 41000, UDPMessageLength, timeout, device.getLocalHost(), new UdpBroadcastHandlerInterface() {
            @Override
            public boolean handle(InetAddress localAddr, DatagramPacket packet, DatagramSocket socket) {

                if (logger.isTraceEnabled()) {
                    logger.trace("recv " + toHexString(packet.getData()));
                }
                // With a validator, packets whose checked byte is not accepted are dropped;
                // without one, the first packet of any kind is taken.
                if (null != responseValidator) {
                    if (responseValidator.isResponseValid(packet)) {
                        recvPackets.add(packet);
                        return false; // we got a valid response, stop now
                    }
                    return true; // try again if needed
                }

                recvPackets.add(packet);
                return false;
            }
        });
        // No accepted reply within the timeout raises UNKONW_TUC_ANSWER.
        if (recvPackets.isEmpty()) {
            throw new TUCException(TUCDefines.UNKONW_TUC_ANSWER, "TUC did not respond to request");
        }
        byte[] recvData = recvPackets.get(0).getData();

        // Even an accepted reply must echo the four header bytes, otherwise WRONG_TUC_ANSWER
        // carries its hex dump.
        for (int i = 0; i < 4; i++) {
            if (recvData[i] != sendData[i]) {
                throw new TUCException(TUCDefines.WRONG_TUC_ANSWER, toHexString(recvData));
            }
        }

        return recvPackets.get(0);
    }

    /******************************************************************************
     * public methods
     ******************************************************************************/
    /**
     * change the TUC stack configuration to use a static ip address; the given device is addressed via its mac address
     * 
     * @param newIPAddress
     *            the new ip address of the TUC
     * @param newSubnetmask
     *            the subnetmask of the TUC
     * @param newGateway
     *            the gateway of the TUC
     * @throws IOException
     *             if a socket error occurs
     * @throws TUCException
     *             if any other error occurs
     */
    public void configIPAddressStatic(String newIPAddress, String newSubnetmask, String newGateway) throws IOException, TUCException {
        String ip_pattern = "(25[0-5]|2[0-4][0-9]|[01]?[0-9]?[0-9])\\.(25[0-5]|2[0-4][0-9]|[01]?[0-9]?[0-9])\\.(25[0-5]|2[0-4][0-9]|[01]?[0-9]?[0-9])\\.(25[0-5]|2[0-4][0-9]|[01]?[0-9]?[0-9])";

        if (null == newIPAddress) {
            throw new TUCException(TUCDefines.WRONG_PARAMETER, "IP Address is null");
        }
        if (!Pattern.matches(ip_pattern, newIPAddress)) {
            throw new TUCException(TUCDefines.WRONG_PARAMETER, "Wrong IP Address");
        }
        if (null == newSubnetmask) {
            throw new TUCException(TUCDefines.WRONG_PARAMETER, "Subnetmask is null");
        }
        if (!Pattern.matches(ip_pattern, newSubnetmask)) {
            throw new TUCException(TUCDefines.WRONG_PARAMETER, "Wrong Subnetmask");
        }
        if (null == newGateway) {
            throw new TUCException(TUCDefines.WRONG_PARAMETER, "Gateway Address is null");
        }
        if (!Pattern.matches(ip_pattern, newGateway)) {
            throw new TUCException(TUCDefines.WRONG_PARAMETER, "Wrong Gateway Address");
        }

        byte[] ipAddress = new byte[4];
        byte[] subnetMask = new byte[4];
        byte[] gateway = new byte[4];

        // After the pattern match the only punctuation left is the three dots, so split yields
        // four decimal parts; the byte cast keeps the bit pattern, e.g. 192 becomes (byte) -64,
        // which is 0xC0 on the wire.
        String[] ip = newIPAddress.split("\\p{Punct}");
        ipAddress[0] = (byte) (Integer.parseInt(ip[0]));
        ipAddress[1] = (byte) (Integer.parseInt(ip[1]));
        ipAddress[2] = (byte) (Integer.parseInt(ip[2]));
        ipAddress[3] = (byte) (Integer.parseInt(ip[3]));

        String[] mask = newSubnetmask.split("\\p{Punct}");
        subnetMask[0] = (byte) (Integer.parseInt(mask[0]));
        subnetMask[1] = (byte) (Integer.parseInt(mask[1]));
        subnetMask[2] = (byte) (Integer.parseInt(mask[2]));
        subnetMask[3] = (byte) (Integer.parseInt(mask[3]));

        String[] gway = newGateway.split("\\p{Punct}");
        gateway[0] = (byte) (Integer.parseInt(gway[0]));
        gateway[1] = (byte) (Integer.parseInt(gway[1]));
        gateway[2] = (byte) (Integer.parseInt(gway[2]));
        gateway[3] = (byte) (Integer.parseInt(gway[3]));

        this.configIPAddressStatic(ipAddress, subnetMask, gateway);
    }

    /**
     * change the TUC stack configuration to use a static ip address; the given device is addressed via its mac address
     * 
     * @param newIPAddress
     *            the new ip address of the TUC
     * @param newSubnetmask
     *            the subnetmask of the TUC
     * @param newGateway
     *            the gateway of the TUC
     * @throws IOException
     *             if a socket error occurs
     * @throws TUCException
     *             if any other error occurs
     */
    public void configIPAddressStatic(byte[] newIPAddress, byte[] newSubnetmask, byte[] newGateway) throws IOException, TUCException {
        // Each array must hold exactly four bytes because it fills a fixed four-byte slot in the
        // message.
        if (null == newIPAddress) {
            throw new TUCException(TUCDefines.WRONG_PARAMETER, "IP Address is null");
        }
        if (newIPAddress.length != 4) {
            throw new TUCException(TUCDefines.WRONG_PARAMETER, "Wrong IP Address");
        }
        if (null == newSubnetmask) {
            throw new TUCException(TUCDefines.WRONG_PARAMETER, "Subnetmask is null");
        }
        if (newSubnetmask.length != 4) {
            throw new TUCException(TUCDefines.WRONG_PARAMETER, "Wrong Subnetmask");
        }
        if (null == newGateway) {
            throw new TUCException(TUCDefines.WRONG_PARAMETER, "Gateway Address is null");
        }
        if (newGateway.length != 4) {
            throw new TUCException(TUCDefines.WRONG_PARAMETER, "Wrong Gateway Address");
        }

        // Command 0x02 with byte 17 set to 0x00 (configIPAddressDHCP sends 0x01 there); IP, mask
        // and gateway follow in bytes 18-21, 22-25 and 26-29.
        byte[] sendData = createUDPMessage();
        sendData[16] = 0x02;
        sendData[17] = 0x00;
        System.arraycopy(newIPAddress, 0, sendData, 18, 4);
        System.arraycopy(newSubnetmask, 0, sendData, 22, 4);
        System.arraycopy(newGateway, 0, sendData, 26, 4);

        // get sha password
        if (minVersionWithPassword <= device.getFirmwareRevision()) {
            // The hash input is the seed, then the password bytes in the platform default charset,
            // then the 13 bytes 17-29 (flag plus the three addresses); a 4-byte seed and the
            // 5-byte password "abcde" give a 22-byte input. The 20-byte SHA-1 lands in bytes
            // 30-49. getSeed is its own exchange, so this path makes two round trips.
            byte[] seed = getSeed();
            if (null == this.password) {
                throw new TUCException(TUCDefines.WRONG_PARAMETER, "Password not set");
            }
            byte[] password = this.password.getBytes();
            byte[] rawData = new byte[seed.length + password.length + 13];
            System.arraycopy(seed, 0, rawData, 0, seed.length);
            System.arraycopy(password, 0, rawData, seed.length, password.length);
            System.arraycopy(sendData, 17, rawData, seed.length + password.length, 13);
            try {
                byte[] hash = TUCSecurity.getSHA1sum(rawData);
                System.arraycopy(hash, 0, sendData, 30, hash.length);
            } catch (NoSuchAlgorithmException e) {
                throw new TUCException(TUCDefines.ERROR, e.getMessage());
            }
        }

        DatagramPacket sendPacket = new DatagramPacket(sendData, sendData.length, null, 42000);
        // The validator accepts replies whose byte 16 is this command code or 0xff, so a password
        // rejection ends the wait instead of being skipped until the timeout.
        DatagramPacket recvPacket = sendRecvBroadcastPacket(sendPacket, new UdpControlResponseValidator(16, sendData[16], 0xff));

        byte[] recvData = recvPacket.getData();
        // A reply must echo both the command and the byte 17 value; 0xff in byte 16 is reported as
        // WRONG_PASSWORD, any other mismatch as WRONG_TUC_ANSWER.
        if ((sendData[16] != recvData[16]) || (sendData[17] != recvData[17])) {
            if (0xff == (recvData[16] & 0xff)) {
                throw new TUCException(TUCDefines.WRONG_PASSWORD, toHexString(recvData));
            }
            throw new TUCException(TUCDefines.WRONG_TUC_ANSWER, toHexString(recvData));
        }
    }

    public byte[] getSeed() throws TUCException, IOException {
        // Only the presence of an IP address is checked; the request itself is still addressed
        // through the MAC in sendRecvBroadcastPacket.
        if (null == device.getInetAddress()) {
            throw new TUCException(TUCDefines.WRONG_PARAMETER, "Inet Address is null");
        }

        byte[] sendData = createUDPMessage();
        // Command 0x04 asks for the seed, returned from reply bytes 17-20; every call is a new
        // exchange, so each hashed command works with a freshly fetched seed.
        sendData[16] = 0x04;

        DatagramPacket sendPacket = new DatagramPacket(sendData, sendData.length, null, 42000);
        DatagramPacket recvPacket = sendRecvBroadcastPacket(sendPacket, new UdpControlResponseValidator(16, sendData[16], 0xff));

        byte[] recvData = recvPacket.getData();

        if ((sendData[16] != recvData[16])) {
            throw new TUCException(TUCDefines.WRONG_TUC_ANSWER, toHexString(recvData));
        }
        return Arrays.copyOfRange(recvData, 17, 21);
    }

    /**
     * Command 0x02 with byte 17 set to 0x01; bytes 18-29 stay zero and are still part of the 13
     * hashed bytes, so the hash layout matches configIPAddressStatic.
     */
    public void configIPAddressDHCP() throws TUCException, IOException {
        byte[] sendData = createUDPMessage();
        sendData[16] = 0x02;
        sendData[17] = 0x01;

        // get sha password
        if (minVersionWithPassword <= device.getFirmwareRevision()) {
            byte[] seed = getSeed();
            if (null == this.password) {
                throw new TUCException(TUCDefines.WRONG_PARAMETER, "Password not set");
            }
            byte[] password = this.password.getBytes();
            byte[] rawData = new byte[seed.length + password.length + 13];
            System.arraycopy(seed, 0, rawData, 0, seed.length);
            System.arraycopy(password, 0, rawData, seed.length, password.length);
            System.arraycopy(sendData, 17, rawData, seed.length + password.length, 13);
            try {
                byte[] hash = TUCSecurity.getSHA1sum(rawData);
                System.arraycopy(hash, 0, sendData, 30, hash.length);
            } catch (NoSuchAlgorithmException e) {
                throw new TUCException(TUCDefines.ERROR, e.getMessage());
            }
        }

        DatagramPacket sendPacket = new DatagramPacket(sendData, sendData.length, null, 42000);
        DatagramPacket recvPacket = sendRecvBroadcastPacket(sendPacket, new UdpControlResponseValidator(16, sendData[16], 0xff));

        byte[] recvData = recvPacket.getData();
        if ((sendData[16] != recvData[16]) || (sendData[17] != recvData[17])) {
            if (0xff == (recvData[16] & 0xff)) {
                throw new TUCException(TUCDefines.WRONG_PASSWORD, toHexString(recvData));
            }
            throw new TUCException(TUCDefines.WRONG_TUC_ANSWER, toHexString(recvData));
        }

    }

    /**
     * update a tuc device (stack firmware only!); the drv interface is not renewed
     * 
     * @throws IOException
     *             if a socket error occurs
     * @throws TUCException
     *             if any other error occurs
     */
    public void updateTUCDevice() throws IOException, TUCException {
        // Command 0x01 is the same code scanDevices pings with; on a matching reply the device's
        // stored address, MAC and name are overwritten, decoded from the same offsets as in
        // scanDevices.
        byte[] sendData = createUDPMessage();
        sendData[16] = 0x01;

        DatagramPacket sendPacket = new DatagramPacket(sendData, sendData.length, null, 42000);
        DatagramPacket recvPacket = sendRecvBroadcastPacket(sendPacket, new UdpControlResponseValidator(16, sendData[16], 0xff));

        // TODO test result data array

        byte[] recvData = recvPacket.getData();
        if ((sendData[16] != recvData[16])) {
            if (0 == recvData[16]) {
                throw new TUCException(TUCDefines.COMMAND_NOT_SUPPORTED, toHexString(recvData));
            }
            throw new TUCException(TUCDefines.WRONG_TUC_ANSWER, toHexString(recvData));
        }

        device.setInetAddress(recvPacket.getAddress());
        device.setMacAddress(Arrays.copyOfRange(recvData, 10, 16));
        device.setName(new String(recvData, 17, 32).trim());
    }

    /**
     * add tuc stack setting to the tuc device object
     * 
     * @throws IOException
     * @throws TUCException
     */
    public void addTUCSetting() throws IOException, TUCException {
        // Command 0x03 reads the device's settings into the TUCDevice; no seed or password is
        // involved, so it runs at any firmware revision and supplies the revision the other
        // methods test.
        byte[] sendData = createUDPMessage();
        sendData[16] = 0x3;

        DatagramPacket sendPacket = new DatagramPacket(sendData, sendData.length, null, 42000);
        DatagramPacket recvPacket = sendRecvBroadcastPacket(sendPacket, new UdpControlResponseValidator(16, sendData[16], 0xff));

        byte[] recvData = recvPacket.getData();
        if ((sendData[16] != recvData[16])) {
            if (0 == recvData[16]) {
                throw new TUCException(TUCDefines.COMMAND_NOT_SUPPORTED, toHexString(recvData));
            }
            throw new TUCException(TUCDefines.WRONG_TUC_ANSWER, toHexString(recvData));
        }
        // Flags in byte 17: 0x20 means bootloader, 0x40 means remote configuration, and a clear
        // 0x80 means DHCP.
        device.setBootloader(0 != (0x20 & recvData[17]));
        device.setRemoteConfiguration(0 != (0x40 & recvData[17]));
        device.setDHCP(0 == (0x80 & recvData[17]));
        device.setIP(Arrays.copyOfRange(recvData, 18, 22));
        // A bootloader that reports a global-scope multicast address gets its stored IP replaced
        // by 0.0.0.0.
        if (device.isBootloader() && InetAddress.getByAddress(device.getIP()).isMCGlobal()) {
            device.setIP(new byte[] { 0x00, 0x00, 0x00, 0x00 });
        }
        device.setSubnetMask(Arrays.copyOfRange(recvData, 22, 26));
        device.setGateway(Arrays.copyOfRange(recvData, 26, 30));
        // Revisions are big-endian unsigned 16-bit values: bytes 0x01 0x2C give (1 << 8) | 44 =
        // 300, and masking with 0xff keeps bytes above 0x7F from turning negative.
        device.setFirmwareRevision(((recvData[30] & 0xff) << 8) | (recvData[31] & 0xff));
        device.setHardwareRevision(((recvData[32] & 0xff) << 8) | (recvData[33] & 0xff));
        // The hardware name is set only when byte 34 is non-zero; it is then always 16 characters
        // from bytes 34-49, each byte mapped directly to a char, and it is not trimmed, so zero
        // padding stays in the string.
        if (0 != recvData[34]) {
            StringBuilder sBuilder = new StringBuilder();
            for (int i = 34; i < 50; i++) {
                sBuilder.append((char) (recvData[i] & 0xff));
            }
            device.setHardwareName(sBuilder.toString());
        }

    }

    /**
     * send the identify command to the device
     * 
     * @throws IOException
     * @throws TUCException
     */
    public void identify() throws IOException, TUCException {
        // Command 0x06 is sent only when the stored firmware revision is 300 or more; otherwise
        // nothing is sent and the exception names the minimum formatted with %04d, i.e. "0300".
        if (minVersionWithPassword <= device.getFirmwareRevision()) {
            byte[] sendData = createUDPMessage();
            sendData[16] = 0x6;

            DatagramPacket sendPacket = new DatagramPacket(sendData, sendData.length, null, 42000);
            DatagramPacket recvPacket = sendRecvBroadcastPacket(sendPacket, new UdpControlResponseValidator(16, sendData[16], 0xff));

            byte[] recvData = recvPacket.getData();
            if ((sendData[16] != recvData[16])) {
                throw new TUCException(TUCDefines.WRONG_TUC_ANSWER, toHexString(recvData));
            }
        } else {
            throw new TUCException(TUCDefines.COMMAND_NOT_SUPPORTED, "This command needs minimum firmware revision " + String.format("%04d", minVersionWithPassword));
        }
    }

    /**
     * Same firmware gate as identify. Command 0x05 with byte 17 set to 1 or 0 from state; the hash
     * input is seed, password bytes and that single flag byte, so a 4-byte seed with the 5-byte
     * password "abcde" gives 10 bytes, and the SHA-1 goes to bytes 18-37.
     */
    public void allowFirmwareUpdate(boolean state) throws IOException, TUCException {
        if (minVersionWithPassword <= device.getFirmwareRevision()) {
            byte[] sendData = createUDPMessage();
            sendData[16] = 0x5;
            sendData[17] = (byte) (state ? 1 : 0);

            byte[] seed = getSeed();
            if (null == this.password) {
                throw new TUCException(TUCDefines.WRONG_PARAMETER, "Password not set");
            }
            byte[] password = this.password.getBytes();

            byte[] rawData = new byte[seed.length + password.length + 1];
            System.arraycopy(seed, 0, rawData, 0, seed.length);
            System.arraycopy(password, 0, rawData, seed.length, password.length);
            rawData[rawData.length - 1] = sendData[17];
            try {
                byte[] hash = TUCSecurity.getSHA1sum(rawData);
                System.arraycopy(hash, 0, sendData, 18, hash.length);
            } catch (NoSuchAlgorithmException e) {
                throw new TUCException(TUCDefines.ERROR, e.getMessage());
            }

            DatagramPacket sendPacket = new DatagramPacket(sendData, sendData.length, null, 42000);
            DatagramPacket recvPacket = sendRecvBroadcastPacket(sendPacket, new UdpControlResponseValidator(16, sendData[16], 0xff));

            byte[] recvData = recvPacket.getData();
            if ((sendData[16] != recvData[16]) || (sendData[17] != recvData[17])) {
                if (0xff == (recvData[16] & 0xff)) {
                    throw new TUCException(TUCDefines.WRONG_PASSWORD, toHexString(recvData));
                }
                throw new TUCException(TUCDefines.WRONG_TUC_ANSWER, toHexString(recvData));
            }
        } else {
            throw new TUCException(TUCDefines.COMMAND_NOT_SUPPORTED, "This command needs minimum firmware revision " + String.format("%04d", minVersionWithPassword));
        }
    }

    /**
     * get current device timeout
     * 
     * @return timeout in ms
     */
    public int getTimeout() {
        return timeout;
    }

    /**
     * set device timeout
     * 
     * @param timeout
     *            new timeout in ms
     */
    public void setTimeout(int timeout) {
        // Applies to exchanges started after the call; scanDevices takes its own timeout argument
        // instead.
        this.timeout = timeout;
    }

    public TUCDevice getDevice() {
        return device;
    }

    /**
     * Starts every targeted request: 52 zero bytes with only the fixed header in bytes 0-3, which
     * replies must echo; callers fill the command byte and payload, and sendRecvBroadcastPacket
     * adds the MAC.
     */
    private byte[] createUDPMessage() {
        byte[] data = new byte[UDPMessageLength];
        data[0] = 0x01;
        data[1] = 0x13;
        data[2] = 0x37;
        data[3] = 0x0a;
        return data;
    }

    /**
     * Renders each byte as two uppercase hex digits, padding with a leading zero below 0x10, e.g.
     * {0x0A, 0xFF} becomes "0AFF"; used for trace logs and exception messages.
     */
    private static String toHexString(byte[] data) {
        StringBuilder strbuf = new StringBuilder(data.length * 2);
        for (int i = 0; i < data.length; i++) {
            if ((data[i] & 0xff) < 0x10)
                strbuf.append('0');
            strbuf.append(Integer.toHexString(data[i] & 0xff).toUpperCase());
        }
        return strbuf.toString();
    }

    public String getPassword() {
        return password;
    }

    /**
     * Takes effect at the next hashed command; the value is neither sent nor checked until then.
     */
    public void setPassword(String password) {
        this.password = password;
    }

}
