/*
 * Holds one device's network settings as strings, flags and a UPnP port, plus an ordered list of
 * per-port settings, and renders them as a multi-line text report. Setters store values as given,
 * with no checks. toString reads everything back through the getters and prints serial and TCP
 * details only for ports whose pin type is exactly "UART". The port list is the only mutable
 * object shared with callers: getPortConfiguration returns the live list, so entries added through
 * it or through addPortConfiguration both appear in the report.
 */
package com.braretec.lib.tuc.types;

import java.util.ArrayList;

public class TUCConfiguration  // NOSONAR
{


    private String ipAddress = null;
    private String macAddress = null;
    /**
     * Both booleans have no initializer and so start as false, as Java primitives do.
     */
    private boolean isReachable;
    private boolean isRemoteConfiguration;
    private String name = null;
    private String subnetMask = null;
    private String gateway = null;
    private String revision = null;
    private String firmwareRevision = null;
    private String hardwareRevision = null;
    private String hardwareName = null;
    /**
     * Starting as false means a fresh object reports STATIC mode, because isSTATIC is derived from
     * this field.
     */
    private boolean isDHCP = false;
    /**
     * Stays 0 until set, and toString then prints "UpnpPort: 0".
     */
    private int upnpPort = 0;

    /**
     * Starts as an empty list rather than null, so toString and addPortConfiguration work on a
     * fresh object; setPortConfiguration must be given a non-null list for them to keep working.
     */
    private ArrayList<TUCPortConfiguration> portConfiguration = new ArrayList<TUCPortConfiguration>();


    /**
     * get IPAddress
     *
     * @return String IPAddress
     */
    public String getIPAddress()
    {
        return this.ipAddress;
    }

    /**
     * set IPAddress
     */
    public void setIPAddress(String Address)
    {
        this.ipAddress = Address;
    }

    /**
     * get MacAddress
     *
     * @return String MacAddress
     */
    public String getMacAddress()
    {
        return this.macAddress;
    }

    /**
     * set MacAddress
     */
    public void setMacAddress(String Address)
    {
        this.macAddress = Address;
    }

    /**
     * get Reachable
     *
     * @return Reachable
     */
    public boolean isReachable()
    {
        return this.isReachable;
    }

    /**
     * set Reachable
     */
    public void setReachable(boolean Reachable)
    {
        this.isReachable = Reachable;
    }

    /**
     * get Name
     *
     * @return String Name
     */
    public String getName()
    {
        return this.name;
    }

    /**
     * set Name
     */
    public void setName(String Name)
    {
        this.name = Name;
    }

    /**
     * get SubnetMask
     *
     * @return String SubnetMask
     */
    public String getSubnetMask()
    {
        return this.subnetMask;
    }

    /**
     * set SubnetMask
     */
    public void setSubnetMask(String Mask)
    {
        this.subnetMask = Mask;
    }

    /**
     * get Gateway
     *
     * @return String Gateway
     */
    public String getGateway()
    {
        return this.gateway;
    }

    /**
     * set Gateway
     */
    public void setGateway(String Gateway)
    {
        this.gateway = Gateway;
    }

    /**
     * get Revision
     *
     * @return String Revision
     */
    public String getRevision()
    {
        return this.revision;
    }

    /**
     * set Revision
     */
    public void setRevision(String Revision)
    {
        this.revision = Revision;
    }

    /**
     * get FirmwareRevision
     *
     * @return String FirmwareRevision
     */
    public String getFirmwareRevision()
    {
        return this.firmwareRevision;
    }

    /**
     * set FirmwareRevision
     */
    public void setFirmwareRevision(String Revision)
    {
        this.firmwareRevision = Revision;
    }

    /**
     * get HardwareRevision
     *
     * @return String HardwareRevision
     */
    public String getHardwareRevision()
    {
        return this.hardwareRevision;
    }

    /**
     * set HardwareRevision
     */
    public void setHardwareRevision(String Revision)
    {
        this.hardwareRevision = Revision;
    }

    /**
     * get HardwareName
     *
     * @return String HardwareName
     */
    public String getHardwareName()
    {
        return this.hardwareName;
    }

    /**
     * set HardwareName
     */
    public void setHardwareName(String HardwareName)
    {
        this.hardwareName = HardwareName;
    }

    /**
     * get Static for IpMode
     *
     * @return STATIC
     */
    public boolean isSTATIC()
    {
        // No field of its own: it is always the negation of isDHCP, so the two can never disagree.
        return !this.isDHCP;
    }

    /**
     * get DHCP for IpMode
     *
     * @return true/false
     */
    public boolean isDHCP()
    {
        return this.isDHCP;
    }

    /**
     * set DHCP for IpMode
     */
    public void setDHCP(boolean status)
    {
        this.isDHCP = status;
    }

    /**
     * get UpnpPort
     *
     * @return integer
     */
    public int getUpnpPort()
    {
        return this.upnpPort;
    }

    /**
     * set UpnpPort
     */
    public void setUpnpPort(int upnpPort)
    {
        this.upnpPort = upnpPort;
    }

    /**
     * get PortConfigurationArrayList
     *
     * @return list of port configurations
     */
    public ArrayList<TUCPortConfiguration> getPortConfiguration()
    {
        // Returns the stored list itself, not a copy, so a caller's changes alter this
        // configuration and its report.
        return this.portConfiguration;
    }

    /**
     * set PortConfigurationArrayList
     *
     * @param configuration list of port configurations
     */
    public void setPortConfiguration(ArrayList<TUCPortConfiguration> configuration)
    {
        // Keeps the caller's list reference, so later changes the caller makes to that list show
        // up here, and addPortConfiguration appends into that same list.
        this.portConfiguration = configuration;
    }

    /**
     * add Element to the port configuration list
     *
     * @param configuration port configuration to add
     */
    public void addPortConfiguration(TUCPortConfiguration configuration)
    {
        // Appends at the end, so toString prints ports in insertion order; two entries with the
        // same port number are both kept and both printed.
        this.portConfiguration.add(configuration);
    }

    /**
     * get boolean isRemoteConfiguration
     *
     * @return true if the configuration is remote
     */
    public boolean isRemoteConfiguration()
    {
        return this.isRemoteConfiguration;
    }

    /**
     * set boolean isRemoteConfiguration
     *
     * @param isRemoteConfiguration if the configuration is remote
     */
    public void setRemoteConfiguration(boolean isRemoteConfiguration)
    {
        this.isRemoteConfiguration = isRemoteConfiguration;
    }

    @Override
    public String toString()
    {
        // Null string fields appear in the report as the text "null", because StringBuilder.append
        // of a null String writes "null".
        StringBuilder sBuilder = new StringBuilder();
        // The name leads the report on its own line, with no label, and every later field starts
        // with a newline.
        sBuilder.append(getName());
        sBuilder.append("\nReachable: ");
        sBuilder.append(isReachable());
        sBuilder.append("\nIPAddress: ");
        sBuilder.append(getIPAddress());
        sBuilder.append("\nMacAddress: ");
        sBuilder.append(getMacAddress());
        sBuilder.append("\nRevision: ");
        sBuilder.append(getRevision());
        sBuilder.append("\nFirmwareRevision: ");
        sBuilder.append(getFirmwareRevision());
        sBuilder.append("\nHardwareName: ");
        sBuilder.append(getHardwareName());
        sBuilder.append("\nHardwareRevision: ");
        sBuilder.append(getHardwareRevision());
        sBuilder.append("\nIP MODE: ");
        // Prints a word instead of the boolean: true gives "DHCP", false gives "STATIC".
        sBuilder.append(isDHCP() ? "DHCP" : "STATIC");
        sBuilder.append("\nSubnetMask: ");
        sBuilder.append(getSubnetMask());
        sBuilder.append("\nGateway: ");
        sBuilder.append(getGateway());
        sBuilder.append("\nUpnpPort: ");
        sBuilder.append(getUpnpPort());

        // One block per port in list order; with an empty list the report ends right after the
        // UpnpPort line.
        for (TUCPortConfiguration port: getPortConfiguration())
        {
            sBuilder.append("\nPortConfiguration: Port ");
            sBuilder.append(port.getPortNumber());
            sBuilder.append("\n\tPinType: ");
            sBuilder.append(port.getPinType());
            // Calling equals on the literal avoids a NullPointerException when the pin type is
            // null; such a port prints "PinType: null" and nothing more. The match is
            // case-sensitive, so "uart" also skips the detail lines.
            if ("UART".equals(port.getPinType()))
            {
                // The serial settings and the TCP settings are printed together, all tab-indented
                // beneath their port.
                sBuilder.append("\n\tPortBaudrate: ");
                sBuilder.append(port.getPortBaudrate());
                sBuilder.append("\n\tPortStopbits: ");
                sBuilder.append(port.getPortStopbits());
                sBuilder.append("\n\tPortDatasize: ");
                sBuilder.append(port.getPortDatasize());
                sBuilder.append("\n\tPortFlowcontrol: ");
                sBuilder.append(port.getPortFlowcontrol());
                sBuilder.append("\n\tPortParity: ");
                sBuilder.append(port.getPortParity());
                sBuilder.append("\n\tTcpProtocol: ");
                sBuilder.append(port.getTcpProtocol());
                sBuilder.append("\n\tTcpMode: ");
                sBuilder.append(port.getTcpMode());
                sBuilder.append("\n\tTcpPort: ");
                sBuilder.append(port.getTcpPort());
                sBuilder.append("\n\tTcpTimeout: ");
                sBuilder.append(port.getTcpTimeout());
                sBuilder.append("\n\tRemoteServerIP: ");
                sBuilder.append(port.getTcpRemoteServerIP());
                sBuilder.append("\n\tRemoteServerPort: ");
                sBuilder.append(port.getTcpRemoteServerPort());
            }
        }

        return sBuilder.toString();
    }

}
