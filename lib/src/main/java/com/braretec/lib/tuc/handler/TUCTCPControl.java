/*
 * Drives a device's line-based text control protocol over one TCP connection. Each command is a
 * string ending in a carriage return, and each reply is read up to the next carriage return, with
 * the terminator kept. The usual sequence is construct, connect, then isLoginNeeded, which stores
 * the seed from the greeting, then login, then queries or setters, and finally applySettings or
 * discardSettings. Setters expect exactly "OK!\r". They map "UPA\r" to WRONG_PARAMETER and any
 * other reply to WRONG_TUC_ANSWER. getDeviceConfiguration parses the DUMP listing into a
 * TUCConfiguration, and setDeviceConfiguration writes one back, sending DISCARD when a parameter
 * is rejected.
 */
package com.braretec.lib.tuc.handler;

import com.braretec.lib.connection.CommConnectionException;
import com.braretec.lib.connection.TcpConnection;
import com.braretec.lib.tuc.TUCDefines;
import com.braretec.lib.tuc.TUCException;
import com.braretec.lib.tuc.types.TUCConfiguration;
import com.braretec.lib.tuc.types.TUCDevice;
import com.braretec.lib.tuc.types.TUCPortConfiguration;

import java.security.NoSuchAlgorithmException;
import java.util.regex.Pattern;

public class TUCTCPControl
{
    /**
     * Shared by every command; the constructors guarantee it is non-null, and the change methods
     * only retarget it, never replace it.
     */
    private TcpConnection connection;
    /**
     * Empty until isLoginNeeded reads a SEED line; login hashes this value followed by the
     * password, so with the seed still empty only the password itself is hashed.
     */
    private String seed;

    /**
     * Rejects a null connection with NullPointerException so no later command has to check for
     * one.
     */
    public TUCTCPControl(TcpConnection connection)
    {
        this.seed = "";

        if (null != connection)
        {
            this.connection = connection;
        }
        else
        {
            throw new NullPointerException();
        }

    }

    /**
     * Only builds the TcpConnection; nothing is opened until connect is called.
     */
    public TUCTCPControl(String ipAddress, int port)
    {
        this.seed = "";

        if (null != ipAddress)
        {
            this.connection = new TcpConnection(ipAddress, port);
        }
        else
        {
            throw new NullPointerException();
        }

    }

    /**
     * Addresses the device by the textual form of its InetAddress.
     */
    public TUCTCPControl(TUCDevice device, int port)
    {
        this.seed = "";

        if (null != device)
        {
            this.connection = new TcpConnection(device.getInetAddress().getHostAddress(), port);
        }
        else
        {
            throw new NullPointerException();
        }

    }

    /**
     * Same as the (device, port) constructor but with the fixed port 40000.
     */
    public TUCTCPControl(TUCDevice device)
    {
        this.seed = "";

        if (null != device)
        {
            this.connection = new TcpConnection(device.getInetAddress().getHostAddress(), 40000);
        }
        else
        {
            throw new NullPointerException();
        }

    }

    /**
     * Does nothing when already connected, so repeated calls are harmless; the change methods rely
     * on this after they disconnect.
     */
    public void connect() throws CommConnectionException, TUCException
    {
        if (false == connection.isConnected())
        {
            try
            {
                connection.connect();
            }
            catch (CommConnectionException connectionException)
            {
                // A failed connect is reported as a TUCException with CONNECTION_TIMEOUT so
                // callers can tell an unreachable port from other connection errors, which are
                // rethrown unchanged.
                if (CommConnectionException.CONNECT_FAILED == connectionException.getErrorCode())
                {
                    throw new TUCException(TUCDefines.CONNECTION_TIMEOUT, "Connection not available, is configuration port available?");
                }
                throw connectionException;
            }
        }

    }

    /**
     * Must run right after connect, before any command, because it consumes the device's
     * unsolicited greeting line.
     */
    public boolean isLoginNeeded() throws CommConnectionException, TUCException
    {
        try
        {
            // Gives the greeting 100 ms to arrive; an interrupt just shortens the wait and is
            // swallowed.
            Thread.sleep(100L);
        }
        catch (InterruptedException ie) {}

        if (0 < connection.dataAvailable())
        {
            String answer = connection.recv('\r');
            if (answer.startsWith("SEED: "))
            {
                // Drops the six-character prefix and the trailing carriage return, so "SEED:
                // abc\r" stores "abc".
                seed = answer.substring(6, answer.length() - 1);
                return true;
            }
            // Any greeting other than a seed is reported with its raw text rather than treated as
            // "no login needed".
            throw new TUCException(TUCDefines.UNKONW_TUC_ANSWER, answer);
        }

        // No data within the wait means the device sent no greeting and is taken as needing no
        // login.
        return false;
    }

    /**
     * Returns true on "OK!\r" and false when the device closes the connection instead of
     * answering, which is how a rejected password shows up here.
     */
    public boolean login(String password) throws CommConnectionException, TUCException
    {
        try
        {
            // The password never goes on the wire itself; the command carries
            // TUCSecurity.getSHA1sum over the seed followed by the password.
            String cmd = "LOGIN " + TUCSecurity.getSHA1sum(seed + password) + '\r';
            connection.send(cmd);
            try
            {
                String answer = connection.recv('\r');
                if (answer.equals("OK!\r"))
                {
                    return true;
                }
                throw new TUCException(TUCDefines.WRONG_TUC_ANSWER, "Wrong TUC Answer to login");
            }
            catch (CommConnectionException connectionException)
            {
                if (CommConnectionException.CONNECTION_CLOSED == connectionException.getErrorCode())
                {
                    return false;
                }
                else
                {
                    throw connectionException;
                }
            }
        }
        catch (NoSuchAlgorithmException noSuchAlgorithmException)
        {
            // A missing digest algorithm is wrapped as a generic ERROR so callers only deal with
            // the two library exception types.
            throw new TUCException(TUCDefines.ERROR, noSuchAlgorithmException.getMessage());
        }

    }

    public void setFirmwareUpdateAvailable(boolean state) throws CommConnectionException, TUCException
    {
        // Sends the same FWUPDATE command as allowFirmwareUpdate.
        String cmd = "FWUPDATE " + (state ? "1" : "0") + '\r';
        connection.send(cmd);

        String answer = connection.recv('\r');
        if (!answer.equals("OK!\r"))
        {
            throw new TUCException(TUCDefines.WRONG_TUC_ANSWER, answer);
        }

    }

    /**
     * Disconnects first because the address can only be changed on a closed connection, then
     * reconnects through connect so a failed connect maps to CONNECTION_TIMEOUT; the stored seed
     * is left as it was.
     */
    public void changeConnectionIPAddress(String ipAddress) throws CommConnectionException, TUCException
    {
        if (connection.isConnected())
        {
            connection.disconnect();
        }
        connection.setIPAddress(ipAddress);
        connect();
    }

    public void changeConnectionPort(int port) throws CommConnectionException, TUCException
    {
        if (connection.isConnected())
        {
            connection.disconnect();
        }
        connection.setPort(port);
        connect();
    }

    public void changeConnectionIPAddress(String ipAddress, int port) throws CommConnectionException, TUCException
    {
        if (connection.isConnected())
        {
            connection.disconnect();
        }

        connection.setIPAddress(ipAddress);
        connection.setPort(port);
        connect();
    }

    public void disconnect() throws CommConnectionException
    {
        connection.disconnect();
    }

    public boolean isConnected()
    {
        return connection.isConnected();
    }

    /**
     * Returns the REV reply without its carriage return; getFirmwareRevision and
     * getDeviceConfiguration read fixed character positions from it.
     */
    public String getRevision() throws CommConnectionException
    {
        final String cmd = "REV\r";
        connection.send(cmd);
        try
        {
            String answer = connection.recv('\r');
            return answer.substring(0, answer.length() - 1);
        }
        catch (CommConnectionException connectionException)
        {
            // A receive timeout whose message is exactly 24 characters long is taken as the
            // revision text itself, matching the length the firmware fields need; any other error
            // is rethrown.
            if ((CommConnectionException.RECEIVE_TIMEOUT == connectionException.getErrorCode()) && (24 == connectionException.getMessage().length()))
            {
                return connectionException.getMessage();
            }
            else
            {
                throw connectionException;
            }
        }

    }

    @Deprecated
    public String getHardwareRevisionRequirement() throws CommConnectionException
    {
        String rev = getRevision();

        if (rev.length() >= 20)
        {
            // Characters 16–19 are split into two pairs, so "0102" at those positions becomes
            // "01.02"; shorter revisions yield an empty string.
            return (rev.substring(16, 18) + '.' + rev.substring(18, 20));
        }

        return "";
    }

    public String getFirmwareRevision() throws CommConnectionException
    {
        String rev = getRevision();

        if (rev.length() >= 24)
        {
            // Characters 20–23 become "XX.YY", so "0105" there gives "01.05"; revisions under 24
            // characters give an empty string.
            return (rev.substring(20, 22) + '.' + rev.substring(22, 24));
        }

        return "";
    }

    public String getHardwareRevision() throws CommConnectionException
    {
        final String cmd = "RHR\r";
        connection.send(cmd);

        String answer = connection.recv('\r');
        // The reply "0100\r" is reported as "01.02" rather than "01.00".
        if (answer.equals("0100\r"))
        {
            answer = "01.02";
        }
        else if (5 == answer.length())
        {
            answer = answer.substring(0, 2) + '.' + answer.substring(2, 4);
        }
        else
        {
            answer = answer.substring(0, answer.length() - 1);
        }

        return answer;
    }

    public String getHardwareNameRequirement() throws CommConnectionException
    {
        final String cmd = "RHQ\r";
        connection.send(cmd);
        String answer = connection.recv('\r');
        answer = answer.substring(0, answer.length() - 1);
        // Unlike getHardwareName, the padding is trimmed here.
        answer = answer.trim();

        return answer;
    }

    public String getHardwareName() throws CommConnectionException
    {
        final String cmd = "RHN\r";
        connection.send(cmd);
        String answer = connection.recv('\r');
        // This one reply is reported as "TUC" padded to the same 16-character width; all other
        // names keep their padding and lose only the terminator.
        if (answer.equals("TUC_r1-2        \r"))
        {
            return "TUC             ";
        }
        return answer.substring(0, answer.length() - 1);
    }

    /**
     * Sends DUMP and parses it line by line until the device stops sending, then issues REV, RHN
     * and RHR for fields the dump does not supply. Each top-level line is matched by its prefix,
     * and a fixed offset skips the label while length()-1 drops the carriage return.
     */
    public TUCConfiguration getDeviceConfiguration() throws CommConnectionException
    {
        TUCConfiguration retval = new TUCConfiguration();
        TUCPortConfiguration portConfiguration = null;

        final String cmd = "DUMP\r";
        connection.send(cmd);

        String rec = "";
        do
        {
            rec = connection.recv('\r');
            if (rec.startsWith("MAC"))
            {
                // Skips the first five characters, the "MAC" label and what follows it.
                retval.setMacAddress(rec.substring(5, rec.length() - 1));
            }
            else if (rec.startsWith("Module name"))
            {
                retval.setName(rec.substring(13, rec.length() - 1));
            }
            else if (rec.startsWith("Firmware"))
            {
                retval.setFirmwareRevision(rec.substring(19, rec.length() - 1));
            }
            else if (rec.startsWith("Current IP"))
            {
                retval.setIPAddress(rec.substring(12, rec.length() - 1));
            }
            else if (rec.startsWith("Current subnet"))
            {
                retval.setSubnetMask(rec.substring(21, rec.length() - 1));
            }
            else if (rec.startsWith("Current gateway"))
            {
                retval.setGateway(rec.substring(17, rec.length() - 1));
            }
            else if (rec.startsWith("No IP"))
            {
                // no address assigned, nothing to store
            }
            else if (rec.startsWith("Using static"))
            {
                retval.setDHCP(false);
            }
            else if (rec.startsWith("Using DHCP"))
            {
                retval.setDHCP(true);
            }
            else if (rec.startsWith("UPnP"))
            {
                // The text after the first eleven characters is parsed as a decimal number; a
                // non-numeric value throws NumberFormatException out of this method.
                retval.setUpnpPort(Integer.parseInt(rec.substring(11, rec.length() - 1), 10));
            }
            else if (rec.startsWith("Port"))
            {
                // Starts a new port entry; every following indented line is attributed to this
                // entry until the next Port line, so the dump must list a Port line before its
                // settings.
                portConfiguration = new TUCPortConfiguration();
                // Characters 5–6 are trimmed, which reads both one- and two-digit port numbers.
                portConfiguration.setPortNumber(Integer.parseInt(rec.substring(5, 7).trim(), 10));
                // Takes the last four characters before the terminator, so a line ending in
                // "UART\r" gives "UART", the value setDeviceConfiguration checks.
                portConfiguration.setPinType(rec.substring(rec.length() - 5, rec.length() - 1));
                retval.addPortConfiguration(portConfiguration);
            }
            else if (rec.startsWith("  "))
            {
                rec = rec.substring(2);
                if (rec.startsWith("Baud"))
                {
                    portConfiguration.setPortBaudrate(Integer.parseInt(rec.substring(11, rec.length() - 1), 10));
                }
                else if (rec.startsWith("Stop"))
                {
                    portConfiguration.setPortStopbits(Integer.parseInt(rec.substring(11, rec.length() - 1), 10));
                }
                else if (rec.startsWith("Data"))
                {
                    portConfiguration.setPortDatasize(Integer.parseInt(rec.substring(11, rec.length() - 1), 10));
                }
                else if (rec.startsWith("Flow"))
                {
                    portConfiguration.setPortFlowcontrol(rec.substring(14, rec.length() - 1));
                }
                else if (rec.startsWith("Parity"))
                {
                    portConfiguration.setPortParity(rec.substring(8, rec.length() - 1));
                }
                else if (rec.startsWith("I/O"))
                {
                    portConfiguration.setTcpProtocol(rec.substring(8, rec.length() - 1));
                }
                else if (rec.startsWith("SERVER"))
                {
                    portConfiguration.setTcpMode("SERVER");
                }
                else if (rec.startsWith("CLIENT"))
                {
                    portConfiguration.setTcpMode("CLIENT");
                }
                else if (rec.startsWith("  "))
                {
                    rec = rec.substring(2);
                    if (rec.startsWith("Local"))
                    {
                        portConfiguration.setTcpPort(Integer.parseInt(rec.substring(12, rec.length() - 1), 10));
                    }
                    else if (rec.startsWith("Timeout"))
                    {
                        // Cuts nine characters from the end, the terminator and the eight
                        // characters that follow the number, before parsing it.
                        portConfiguration.setTcpTimeout(Integer.parseInt(rec.substring(12, rec.length() - 9), 10));
                    }
                    else if (rec.startsWith("Connecting"))
                    {
                        // After the 14-character label the rest is split on ':'. Each part then
                        // loses its first and last character; for the port, the last character is
                        // the terminator.
                        rec = rec.substring(14);
                        String[] remoteServer = rec.split(":");
                        portConfiguration.setTcpRemoteServerIP(remoteServer[0].substring(1, remoteServer[0].length() - 1));
                        portConfiguration.setTcpRemoteServerPort(Integer.parseInt(remoteServer[1].substring(1,
                                                                                                            remoteServer[1].length() -
                                                                                                            1), 10));
                    }

                }

            }

            // A short pause of the device between two lines must not end the dump.
            for (int wait = 0; (wait < 10) && (0 == connection.dataAvailable()); wait++)
            {
                try
                {
                    Thread.sleep(10L);
                }
                catch (InterruptedException ie) {}
            }
        }
        while (0 != connection.dataAvailable());

        retval.setReachable(true);
        // Issues REV on the same connection after the dump has been drained, so its reply cannot
        // mix with dump lines.
        retval.setRevision(getRevision());
        // Replaces the firmware value from the dump's Firmware line with characters 20–23 of REV;
        // this needs a revision of at least 24 characters.
        retval.setFirmwareRevision(retval.getRevision().substring(20, 22) + '.' + retval.getRevision().substring(22,
                                                                                                                24));
        retval.setHardwareName(getHardwareName());
        retval.setHardwareRevision(getHardwareRevision());
        retval.setRemoteConfiguration(true);

        return retval;
    }

    /**
     * Writes the settings in this order: UPnP port, name, DHCP or static address, then each port's
     * pin type and, for UART ports, the serial and TCP mode settings. Nothing here applies them;
     * the caller must follow with applySettings.
     */
    public void setDeviceConfiguration(TUCConfiguration configuration) throws CommConnectionException, TUCException
    {
        try
        {
            setUPNPPort(configuration.getUpnpPort());
            setDeviceName(configuration.getName());
            if (configuration.isDHCP())
            {
                setDHCP();
            }
            else
            {
                setStaticIP(configuration.getIPAddress(), configuration.getSubnetMask(), configuration.getGateway());
            }

            for (TUCPortConfiguration portConfig : configuration.getPortConfiguration())
            {
                setPinType(portConfig.getPortNumber(), portConfig.getPinType());
                // Only UART ports get UART and MODE commands; for other pin types only the pin
                // type is sent.
                if (portConfig.getPinType().equals("UART"))
                {
                    setPortUARTConfiguration(portConfig.getPortNumber(),
                                             portConfig.getPortBaudrate(),
                                             portConfig.getPortStopbits(),
                                             portConfig.getPortDatasize(),
                                             portConfig.getPortFlowcontrol(),
                                             portConfig.getPortParity());
                    setPortTCPConfiguration(portConfig.getPortNumber(),
                                            portConfig.getTcpProtocol(),
                                            portConfig.getTcpMode(),
                                            portConfig.getTcpPort(), portConfig.getTcpTimeout(),
                                            portConfig.getTcpRemoteServerIP(),
                                            portConfig.getTcpRemoteServerPort());
                }
            }
        }
        catch (TUCException exception)
        {
            // Only parameter rejections, including setStaticIP's own validation, trigger DISCARD
            // before rethrowing. A failure of DISCARD itself replaces the original exception, and
            // other errors propagate without discarding.
            if (TUCDefines.WRONG_PARAMETER == exception.getErrorCode())
            {
                discardSettings();
            }
            throw exception;
        }

    }

    /**
     * The port is sent as a decimal number and any value is passed through unchecked.
     */
    public void setUPNPPort(int upnpPort) throws CommConnectionException, TUCException
    {
        StringBuilder cmd = new StringBuilder("UPNP ");
        cmd.append(upnpPort);
        cmd.append('\r');

        connection.send(cmd.toString());

        String answer = connection.recv('\r');
        if (!answer.equals("OK!\r"))
        {
            throw new TUCException(TUCDefines.WRONG_TUC_ANSWER, answer);
        }

    }

    /**
     * The name is appended verbatim; a carriage return inside it would end the command early.
     */
    public void setDeviceName(String name) throws CommConnectionException, TUCException
    {
        StringBuilder cmd = new StringBuilder("NAME ");
        cmd.append(name);
        cmd.append('\r');

        connection.send(cmd.toString());

        String answer = connection.recv('\r');
        if (!answer.equals("OK!\r"))
        {
            throw new TUCException(TUCDefines.WRONG_TUC_ANSWER, answer);
        }

    }

    /**
     * Unlike login, the new password is sent as given, not hashed.
     */
    public void setUserPassword(String password) throws CommConnectionException, TUCException
    {
        StringBuilder cmd = new StringBuilder("SPW ");
        cmd.append(password);
        cmd.append('\r');

        connection.send(cmd.toString());

        String answer = connection.recv('\r');
        if (!answer.equals("OK!\r"))
        {
            throw new TUCException(TUCDefines.WRONG_TUC_ANSWER, answer);
        }

    }

    /**
     * Sends "FWUPDATE 1\r" or "FWUPDATE 0\r", exactly the command setFirmwareUpdateAvailable
     * sends.
     */
    public void allowFirmwareUpdate(boolean state) throws CommConnectionException, TUCException
    {
        StringBuilder cmd = new StringBuilder("FWUPDATE ");
        cmd.append(state ? '1' : '0');
        cmd.append('\r');

        connection.send(cmd.toString());

        String answer = connection.recv('\r');
        if (!answer.equals("OK!\r"))
        {
            throw new TUCException(TUCDefines.WRONG_TUC_ANSWER, answer);
        }

    }

    public void identify() throws CommConnectionException, TUCException
    {
        final String cmd = "IDENTIFY\r";
        connection.send(cmd);

        String answer = connection.recv('\r');
        if (!answer.equals("OK!\r"))
        {
            throw new TUCException(TUCDefines.WRONG_TUC_ANSWER, answer);
        }

    }

    public void setTCPTimeout(int milliseconds) throws CommConnectionException, TUCException
    {
        StringBuilder cmd = new StringBuilder("TCPTIMEOUT ");
        cmd.append(milliseconds);
        cmd.append('\r');

        connection.send(cmd.toString());

        String answer = connection.recv('\r');
        if (!answer.equals("OK!\r"))
        {
            throw new TUCException(TUCDefines.WRONG_TUC_ANSWER, answer);
        }

    }

    /**
     * The connection is closed after a successful APPLY, so connect must be called again before
     * any further command; on a wrong reply it stays open.
     */
    public void applySettings() throws CommConnectionException, TUCException
    {
        final String cmd = "APPLY\r";
        connection.send(cmd);
        String answer = connection.recv('\r');
        if (!answer.equals("OK!\r"))
        {
            throw new TUCException(TUCDefines.WRONG_TUC_ANSWER, answer);
        }

        disconnect();
    }

    /**
     * Does not disconnect, so further commands can follow on the same connection.
     */
    public void discardSettings() throws CommConnectionException, TUCException
    {
        final String cmd = "DISCARD\r";
        connection.send(cmd);

        String answer = connection.recv('\r');
        if (!answer.equals("OK!\r"))
        {
            throw new TUCException(TUCDefines.WRONG_TUC_ANSWER, answer);
        }

    }

    public void setDHCP() throws CommConnectionException, TUCException
    {
        final String cmd = "SIP DHCP\r";
        connection.send(cmd);

        String answer = connection.recv('\r');
        if (!answer.equals("OK!\r"))
        {
            throw new TUCException(TUCDefines.WRONG_TUC_ANSWER, answer);
        }

    }

    public void setStaticIP(String ipAddress, String subnetmask, String gateway) throws CommConnectionException,
                                                                                        TUCException
    {
        Pattern pattern = Pattern.compile(
                "(25[0-5]|2[0-4][0-9]|[01]?[0-9]?[0-9])\\.(25[0-5]|2[0-4][0-9]|[01]?[0-9]?[0-9])\\.(25[0-5]|2[0-4][0-9]|[01]?[0-9]?[0-9])\\.(25[0-5]|2[0-4][0-9]|[01]?[0-9]?[0-9])");

        // All three addresses are checked in order before anything is sent, so a WRONG_PARAMETER
        // here leaves the device untouched.
        if (null == ipAddress)
        {
            throw new TUCException(TUCDefines.WRONG_PARAMETER, "IP Address is null");
        }
        else if (!pattern.matcher(ipAddress).matches())
        {
            throw new TUCException(TUCDefines.WRONG_PARAMETER, "Wrong IP Address");
        }

        if (null == subnetmask)
        {
            throw new TUCException(TUCDefines.WRONG_PARAMETER, "Subnetmask is null");
        }
        else if (!pattern.matcher(subnetmask).matches())
        {
            throw new TUCException(TUCDefines.WRONG_PARAMETER, "Wrong Subnetmask");
        }

        if (null == gateway)
        {
            throw new TUCException(TUCDefines.WRONG_PARAMETER, "Gateway Address is null");
        }
        else if (!pattern.matcher(gateway).matches())
        {
            throw new TUCException(TUCDefines.WRONG_PARAMETER, "Wrong Gateway Address");
        }

        StringBuilder cmd = new StringBuilder();
        cmd.append("SIP STATIC ");
        cmd.append(ipAddress);
        cmd.append(' ');
        cmd.append(subnetmask);
        cmd.append(' ');
        cmd.append(gateway);
        cmd.append('\r');

        connection.send(cmd.toString());

        String answer = connection.recv('\r');
        if (!answer.equals("OK!\r"))
        {
            throw new TUCException(TUCDefines.WRONG_TUC_ANSWER, answer);
        }

    }

    public void setPinType(int port, String pintype) throws CommConnectionException, TUCException
    {
        StringBuilder cmd = new StringBuilder();
        cmd.append("SPT ");
        cmd.append(port);
        cmd.append(' ');
        cmd.append(pintype);
        cmd.append('\r');
        connection.send(cmd.toString());

        String answer = connection.recv('\r');
        if (!answer.equals("OK!\r"))
        {
            // "UPA\r" is the device refusing the port number or pin type, reported as
            // WRONG_PARAMETER so setDeviceConfiguration discards pending changes.
            if (answer.equals("UPA\r"))
            {
                throw new TUCException(TUCDefines.WRONG_PARAMETER, "wrong port number or pin type");
            }

            throw new TUCException(TUCDefines.WRONG_TUC_ANSWER, answer);
        }

    }

    public void setPortUARTConfiguration(int port,
                                         int baudrate,
                                         int stopbit,
                                         int datasize,
                                         String flowcontrol,
                                         String parity) throws CommConnectionException, TUCException
    {
        StringBuilder cmd = new StringBuilder();
        cmd.append("UART ");
        cmd.append(port);
        cmd.append(' ');
        cmd.append(baudrate);
        cmd.append(' ');
        cmd.append(stopbit);
        cmd.append(' ');
        cmd.append(datasize);
        cmd.append(' ');
        cmd.append(flowcontrol);
        cmd.append(' ');
        cmd.append(parity);
        cmd.append('\r');

        connection.send(cmd.toString());

        String answer = connection.recv('\r');
        if (!answer.equals("OK!\r"))
        {
            // Maps the device's rejection of any UART value to WRONG_PARAMETER; the values
            // themselves are not checked locally.
            if (answer.equals("UPA\r"))
            {
                throw new TUCException(TUCDefines.WRONG_PARAMETER, "wrong parameter");
            }

            throw new TUCException(TUCDefines.WRONG_TUC_ANSWER, answer);
        }

    }

    public void setPortTCPConfiguration(int port,
                                        String protocol,
                                        String mode,
                                        int localport,
                                        int timeout,
                                        String remoteIPAddress,
                                        int remotePort) throws CommConnectionException, TUCException
    {
        StringBuilder cmd = new StringBuilder();
        cmd.append("MODE ");
        cmd.append(port);
        cmd.append(' ');
        cmd.append(protocol);
        cmd.append(' ');
        cmd.append(mode);
        cmd.append(' ');

        // SERVER sends local port and timeout, while CLIENT sends the remote IP and port first,
        // then local port and timeout. So port 2 in SERVER mode with local port 5000 and timeout
        // 60 sends "MODE 2", the protocol, then "SERVER 5000 60"; a null mode throws
        // NullPointerException.
        if (mode.equals("SERVER"))
        {
            cmd.append(localport);
            cmd.append(' ');
            cmd.append(timeout);
        }
        else if (mode.equals("CLIENT"))
        {
            cmd.append(remoteIPAddress);
            cmd.append(' ');
            cmd.append(remotePort);
            cmd.append(' ');
            cmd.append(localport);
            cmd.append(' ');
            cmd.append(timeout);
        }
        else
        {
            // Any other mode is rejected before a command is sent.
            throw new TUCException(TUCDefines.WRONG_PARAMETER, "mode must be 'SERVER' or 'CLIENT'");
        }
        cmd.append('\r');
        connection.send(cmd.toString());

        String answer = connection.recv('\r');
        if (!answer.equals("OK!\r"))
        {
            if (answer.equals("UPA\r"))
            {
                throw new TUCException(TUCDefines.WRONG_PARAMETER, "wrong parameter");
            }
            throw new TUCException(TUCDefines.WRONG_TUC_ANSWER, answer);
        }

    }

    /**
     * Closes the connection after OK, like applySettings; reconnect before sending further
     * commands.
     */
    public void restoreToFactoryDefaults() throws CommConnectionException, TUCException
    {
        final String cmd = "FACTORY\r";
        connection.send(cmd);

        String answer = connection.recv('\r');
        if (!answer.equals("OK!\r"))
        {
            throw new TUCException(TUCDefines.WRONG_TUC_ANSWER, answer);
        }

        disconnect();
    }

}
