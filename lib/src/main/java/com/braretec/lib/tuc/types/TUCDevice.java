package com.braretec.lib.tuc.types;

import java.net.InetAddress;
import java.util.Arrays;

/**
 * This class offers methods to access and change the TUC.
 */
public class TUCDevice implements Comparable<TUCDevice>
{
    /**
     * The address of the TUC.
     */
    private InetAddress inetAddress = null;

    /**
     * The MAC address of the TUC.
     */
    private byte[] macAddress = null;

    /**
     * The name of the TUC.
     */
    private String name = null;

    /**
     * If the TUC is reachable.
     */
    private boolean isReachable = false;

    /**
     * If the configuration of the TUC is remote.
     */
    private boolean isRemoteConfiguration = false;

    /**
     * Subnet mask of the TUC.
     */
    private byte[] subnetMask = null;

    /**
     * Gateway of the TUC.
     */
    private byte[] gateway = null;

    /**
     * IP Address of the TUC.
     */
    private byte[] ip = null;

    /**
     * Firmware version
     */
    private int firmwareRevision = 0;

    /**
     * Hardware version
     */
    private int hardwareRevision = 0;

    /**
     * Hardware name
     */
    private String hardwareName = null;

    /**
     * DHCP flag
     */
    private boolean isDHCP = false;

    /**
     * Defaults to false and changes only through setBootloader. getConfiguration does not print
     * it.
     */
    private boolean isBootloader = false;

    /**
     * Set by the four-argument constructor or setLocalHost. It stays null when the no-argument
     * constructor is used.
     */
    private InetAddress localHost;

    /**
     * Creates an empty device.
     */
    @Deprecated
    public TUCDevice() {}

    /**
     * Creates a completed device
     *
     * @param inetAddress The address of the TUC.
     * @param macAddress The MAC address of the TUC.
     * @param name The name of the TUC.
     * @param localhost The local host address.
     */
    public TUCDevice(InetAddress inetAddress, byte[] macAddress, String name, InetAddress localhost)
    {
        this.inetAddress = inetAddress;
        // Keeps the caller's array itself, so later changes to that array change this device's MAC
        // as well.
        this.macAddress = macAddress;
        this.name = name;
        this.localHost = localhost;
    }

    /**
     * Sets the internet address of the TUC.
     *
     * @param inetAddress The address of the TUC.
     */
    public void setInetAddress(InetAddress inetAddress)
    {
        this.inetAddress = inetAddress;
    }

    /**
     * Sets the MAC address of the TUC.
     *
     * @param macAddress The new MAC address of the TUC.
     */
    public void setMacAddress(byte[] macAddress)
    {
        this.macAddress = macAddress;
    }

    /**
     * Sets the name of the TUC.
     *
     * @param name The new name of the TUC.
     */
    public void setName(String name)
    {
        this.name = name;
    }

    /**
     * Gets the internet address of the TUC.
     *
     * @return This method returns the address of the TUC.
     */
    public InetAddress getInetAddress()
    {
        return this.inetAddress;
    }

    /**
     * Gets the MAC address of the TUC.
     *
     * @return This method returns the MAC address of the TUC.
     */
    public byte[] getMacAddress()
    {
        return this.macAddress;
    }

    /**
     * Gets the MAC address as a String.
     *
     * @return This method returns the MAC address as a String.
     */
    public String getMacAddressString()
    {
        // Formats each byte as two upper-case hex digits joined by colons. Example: {0x00, 0x1A,
        // (byte)0xFF} gives "00:1A:FF". A null MAC gives "".
        if(null != this.macAddress)
        {
            StringBuilder sBuilder = new StringBuilder(this.macAddress.length*2);
            for(int i = 0; i < this.macAddress.length; i++)
            {
                // The & 0xFF turns the signed byte into 0..255, so (byte)0xFF is handled as 255
                // and not -1. Values below 0x10 get a leading zero so every byte takes two digits.
                if((this.macAddress[i] & 0xFF) < 0x10)
                    sBuilder.append(":0");
                else
                    sBuilder.append(':');
                sBuilder.append(Integer.toHexString(this.macAddress[i] & 0xFF).toUpperCase());
            }
            // Every byte adds a separator in front, so the first character is a stray ':' and is
            // dropped here.
            return sBuilder.toString().substring(1);
        }
        else return "";
    }

    /**
     * Gets the name of the TUC.
     *
     * @return This method returns the name of the TUC.
     */
    public String getName()
    {
        return this.name;
    }

    /**
     * Is the TUC reachable through the network.
     *
     * @return This method returns true if the TUC is reachable.
     */
    public boolean isReachable()
    {
        return isReachable;
    }

    /**
     * Sets if the TUC is reachable through the network.
     *
     * @param isReachable If the TUC is reachable.
     */
    public void setReachable(boolean isReachable)
    {
        this.isReachable = isReachable;
    }

    /**
     * Is the configuration of the TUC remote.
     *
     * @return This method returns true if the configuration of the TUC is remote.
     */
    public boolean isRemoteConfiguration()
    {
        return isRemoteConfiguration;
    }

    /**
     * Sets if the configuration of the TUC is remote.
     *
     * @param isRemoteConfiguration If the configuration of the TUC is remote.
     */
    public void setRemoteConfiguration(boolean isRemoteConfiguration)
    {
        this.isRemoteConfiguration = isRemoteConfiguration;
    }

    /**
     * Gets the subnet mask of the TUC.
     *
     * @return This method returns the subnet mask of the TUC.
     */
    public byte[] getSubnetMask()
    {
        return subnetMask;
    }

    /**
     * Gets the subnet mask of the TUC.
     *
     * @return This method returns the subnet mask of the TUC as String.
     */
    public String getSubnetMaskAddress()
    {
        return this.addressToString(subnetMask);
    }

    /**
     * Sets the subnet mask of the TUC.
     *
     * @param subnetMask The new subnet mask of the TUC.
     */
    public void setSubnetMask(byte[] subnetMask)
    {
        this.subnetMask = subnetMask;
    }

    /**
     * Gets the gateway of the TUC.
     *
     * @return This method returns the gateway of the TUC.
     */
    public byte[] getGateway()
    {
        return this.gateway;
    }

    /**
     * Gets the gateway of the TUC.
     *
     * @return This method returns the gateway of the TUC as String.
     */
    public String getGatewayAddress()
    {
        return this.addressToString(gateway);
    }

    /**
     * Sets the gateway of the TUC.
     *
     * @param gateway The new gateway of the TUC.
     */
    public void setGateway(byte[] gateway)
    {
        this.gateway = gateway;
    }

    /**
     * Gets the IP address of the TUC.
     *
     * @return This method returns the IP address of the TUC.
     */
    public byte[] getIP()
    {
        return this.ip;
    }

    /**
     * Gets the IP address of the TUC.
     *
     * @return This method returns the IP address of the TUC as String.
     */
    public String getIPAddress()
    {
        return this.addressToString(ip);
    }

    /**
     * Sets the IP address of the TUC.
     *
     * @param ip The new IP address of the TUC.
     */
    public void setIP(byte[] ip)
    {
        this.ip = ip;
    }

    /**
     * Gets the version of the firmware
     *
     * @return This method returns the version of the firmware.
     */
    public int getFirmwareRevision()
    {
        return this.firmwareRevision;
    }

    /**
     * Sets the version of the firmware
     *
     */
    public void setFirmwareRevision(int firmwareRevision)
    {
        this.firmwareRevision = firmwareRevision;
    }

    /**
     * Gets the version of the hardware
     *
     * @return This method returns the version of the hardware.
     */
    public int getHardwareRevision()
    {
        return this.hardwareRevision;
    }

    /**
     * Sets the version of the hardware
     *
     */
    public void setHardwareRevision(int hardwareRevision)
    {
        this.hardwareRevision = hardwareRevision;
    }

    /**
     * Get DHCP flag from connected TUC.
     *
     * @return isDHCP flag.
     */
    public boolean isDHCP()
    {
        return this.isDHCP;
    }

    /**
     * Set DHCP flag from connected TUC.
     *
     */
    public void setDHCP(boolean isDHCP)
    {
        this.isDHCP = isDHCP;
    }

    /**
     * Get Bootloader flag from connected TUC.
     *
     * @return isBootloader flag.
     */
    public boolean isBootloader()
    {
        return this.isBootloader;
    }

    /**
     * Set Bootloader flag from connected TUC.
     *
     */
    public void setBootloader(boolean isBootloader)
    {
        this.isBootloader = isBootloader;
    }

    /**
     * Gets the name of the hardware
     *
     * @return This method returns the name of the hardware.
     */
    public String getHardwareName()
    {
        return this.hardwareName;
    }

    /**
     * Sets the name of the hardware
     *
     */
    public void setHardwareName(String hardwareName)
    {
        this.hardwareName = hardwareName;
    }

    /**
     * Transforms a byte array to a String with dots between the bytes. Represents a IP Address.
     *
     * @param address IP address.
     * @return IP address as String.
     */
    public String addressToString(byte[] address)
    {
        if(address != null)
        {
            StringBuilder strbuf = new StringBuilder(address.length);
            for(int i = 0; i < address.length; i++)
            {
                strbuf.append(Integer.toString(address[i] & 0xFF));
                strbuf.append('.');
            }

            // Drops the trailing dot. The length check keeps an empty array from reaching
            // setLength(-1), so it returns "".
            if(strbuf.length() != 0)
                strbuf.setLength(strbuf.length()-1);

            return strbuf.toString();
        }
        else return "";
    }

    public InetAddress getLocalHost() {
        return localHost;
    }

    public void setLocalHost(InetAddress localHost) {
        this.localHost = localHost;
    }

    /**
     * Create a String conatining the most important data of the connected TUC.
     *
     * @return The configuration of the connected TUC.
     */
    public String getConfiguration()
    {
        StringBuilder sBuilder = new StringBuilder();
        // Null name and hardware name print as "null". A null MAC, IP, mask or gateway prints as
        // an empty value, because the string helpers return "" for them.
        sBuilder.append(getName());
        sBuilder.append("\nMAC: ");
        sBuilder.append(getMacAddressString());
        sBuilder.append("\nFirmwareRevision: ");
        sBuilder.append(getFirmwareRevision());
        sBuilder.append("\nHardwareRevision: ");
        sBuilder.append(getHardwareRevision());
        sBuilder.append("\nHardwareName: ");
        sBuilder.append(getHardwareName());
        sBuilder.append("\nisReachable: ");
        sBuilder.append(isReachable());
        sBuilder.append("\nisRemoteConfiguration: ");
        sBuilder.append(isRemoteConfiguration());
        sBuilder.append("\nisDHCP: ");
        sBuilder.append(isDHCP());
        sBuilder.append("\nIPAddress: ");
        sBuilder.append(getIPAddress());
        sBuilder.append("\nSubnetMask: ");
        sBuilder.append(getSubnetMaskAddress());
        sBuilder.append("\nGateway: ");
        sBuilder.append(getGatewayAddress());

        return sBuilder.toString();
    }

    /**
     * Create a String conatining the IP address and the name of the connected TUC.
     *
     * @return The IP address and the name of the TUC.
     */
    @Override
    public String toString()
    {
        String address = this.inetAddress.isAnyLocalAddress() ? "Unassigned IP": this.inetAddress.getHostAddress();
        return address + " (" + this.getName() + ")";
    }

    /**
     * Compare two byte arrays.
     *
     * @param b1
     * @param b2
     * @return negative/0/positive (less/equal/greater)
     */
    private static int compareBytes(byte[] b1, byte[] b2) {
        // Compares bytes as unsigned values, so 0x80 sorts above 0x7F. Only b1's length is
        // scanned. Both arrays must be non-null, and b2 must be at least as long as b1 up to the
        // first difference. If b1 runs out first, the result is 0. Results fall in -255..255.
        int i=0;
        while (i < b1.length && b1[i]==b2[i]) i++;
        return (i >= b1.length) ? 0 : (b1[i] & 0xFF) - (b2[i] & 0xFF);
    }

    /**
     * Compare two TUC devices by their IP address or MAC address.
     *
     * @param obj The other TUC device compared to this TUC device.
     * @return negative/0/positive (less/equal/greater)
     */
    @Override
    public int compareTo(TUCDevice obj)
    {
        // Sorts by IP bytes first. MAC bytes only break ties between equal IPs, and both MACs must
        // then be non-null. Both devices need a non-null inetAddress.
        int cmp = compareBytes(this.inetAddress.getAddress(), obj.getInetAddress().getAddress());
        if (cmp == 0)
            cmp = compareBytes(this.macAddress, obj.getMacAddress());

        return cmp;
    }

    /**
     * Compare two Objects if they are equals.
     *
     * @param obj The other object compared to this object.
     * @return TRUE/FALSE (equal/not equal)
     */
    @Override
    public boolean equals(Object obj)
    {
        // Two devices are equal exactly when compareTo returns 0, which means same IP bytes and
        // same MAC bytes. Name and the other fields are ignored.
        return (obj instanceof TUCDevice && this.compareTo((TUCDevice) obj) == 0);
    }

    /**
     * Hash code of the IP and MAC bytes that equals compares.
     *
     * @return the hash code
     */
    @Override
    public int hashCode()
    {
        return 31 * Arrays.hashCode(null == inetAddress ? null : inetAddress.getAddress()) + Arrays.hashCode(macAddress);
    }

}
