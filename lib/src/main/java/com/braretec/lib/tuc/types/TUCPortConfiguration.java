package com.braretec.lib.tuc.types;

/**
 * Settings for one port of a TUCConfiguration. No setter checks ranges or allowed values. Ints
 * default to 0 and strings to null until set.
 */
public class TUCPortConfiguration
{

    private int portNumber;
    /**
     * TUCConfiguration.toString compares this with the exact, case-sensitive text "UART" to decide
     * whether the serial and TCP fields below are printed.
     */
    private String pinType;
    /**
     * Serial line settings. They are printed only for UART pins, but they are stored for any pin
     * type.
     */
    private int portBaudrate;
    private int portStopbits;
    private int portDatasize;
    private String portFlowcontrol;
    private String portParity;
    /**
     * TCP settings use the same rule: printed only for UART pins, stored regardless of pin type.
     */
    private String tcpProtocol;
    private String tcpMode;
    private int tcpPort;
    private int tcpTimeout;
    /**
     * Kept as plain text. It is not parsed or checked as an address.
     */
    private String tcpRemoteServerIP;
    private int tcpRemoteServerPort;

    /**
     * get PortNumber
     *
     * @return int PortNumber
     */
    public int getPortNumber()
    {
        return this.portNumber;
    }

    /**
     * set PortNumber
     */
    public void setPortNumber(int portNumber)
    {
        this.portNumber = portNumber;
    }

    /**
     * get PinType
     *
     * @return String type
     */
    public String getPinType()
    {
        return this.pinType;
    }

    /**
     * set PinType
     */
    public void setPinType(String portType)
    {
        this.pinType = portType;
    }

    /**
     * get PortBaudrate
     *
     * @return int PortBaudrate
     */
    public int getPortBaudrate()
    {
        return this.portBaudrate;
    }

    /**
     * set PortBaudrate
     */
    public void setPortBaudrate(int portBaudrate)
    {
        this.portBaudrate = portBaudrate;
    }

    /**
     * get PortStopbits
     *
     * @return int PortStopbits
     */
    public int getPortStopbits()
    {
        return this.portStopbits;
    }

    /**
     * set PortStopbits
     */
    public void setPortStopbits(int portStopbits)
    {
        this.portStopbits = portStopbits;
    }

    /**
     * get PortDatasize
     *
     * @return int PortDatasize
     */
    public int getPortDatasize()
    {
        return this.portDatasize;
    }

    /**
     * set PortDatasize
     */
    public void setPortDatasize(int portDatasize)
    {
        this.portDatasize = portDatasize;
    }

    /**
     * get PortFlowcontrol
     *
     * @return String PortFlowcontrol
     */
    public String getPortFlowcontrol()
    {
        return this.portFlowcontrol;
    }

    /**
     * set PortFlowcontrol
     */
    public void setPortFlowcontrol(String portFlowcontrol)
    {
        this.portFlowcontrol = portFlowcontrol;
    }

    /**
     * get PortParity
     *
     * @return String parity
     */
    public String getPortParity()
    {
        return this.portParity;
    }

    /**
     * set PortParity
     */
    public void setPortParity(String portParity)
    {
        this.portParity = portParity;
    }

    /**
     * get TcpProtocol
     *
     * @return String protocol
     */
    public String getTcpProtocol()
    {
        return this.tcpProtocol;
    }

    /**
     * set TcpProtocol
     */
    public void setTcpProtocol(String tcpProtocol)
    {
        this.tcpProtocol = tcpProtocol;
    }

    /**
     * get TcpMode
     *
     * @return String tcp mode
     */
    public String getTcpMode()
    {
        return this.tcpMode;
    }

    /**
     * set TcpMode
     */
    public void setTcpMode(String tcpMode)
    {
        this.tcpMode = tcpMode;
    }

    /**
     * get TcpPort
     *
     * @return int tcpPort
     */
    public int getTcpPort()
    {
        return this.tcpPort;
    }

    /**
     * set TcpPort
     */
    public void setTcpPort(int tcpPort)
    {
        this.tcpPort = tcpPort;
    }

    /**
     * get TcpTimeout
     *
     * @return int tcpTimeout
     */
    public int getTcpTimeout()
    {
        return this.tcpTimeout;
    }

    /**
     * set TcpTimeout
     */
    public void setTcpTimeout(int tcpTimeout)
    {
        this.tcpTimeout = tcpTimeout;
    }

    /**
     * get TcpRemoteServerIP
     *
     * @return String IP address of the remote server
     */
    public String getTcpRemoteServerIP()
    {
        return this.tcpRemoteServerIP;
    }

    /**
     * set TcpRemoteServerIP
     */
    public void setTcpRemoteServerIP(String tcpRemoteServerIP)
    {
        this.tcpRemoteServerIP = tcpRemoteServerIP;
    }

    /**
     * get TcpRemoteServerPort
     *
     * @return Port int value of the remote server
     */
    public int getTcpRemoteServerPort()
    {
        return this.tcpRemoteServerPort;
    }

    /**
     * set TcpRemoteServerPort
     */
    public void setTcpRemoteServerPort(int tcpRemoteServerPort)
    {
        this.tcpRemoteServerPort = tcpRemoteServerPort;
    }

}
