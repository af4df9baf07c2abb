package com.braretec.lib.firmware;

import com.braretec.lib.connection.CommConnectionException;
import com.braretec.lib.connection.ICommConnection;

/**
 * Asks a TUC2 about its firmware over its firmware port (TCP 40001).
 *
 * The command "INFO\r" is answered with the lines "FWNAME name\r", "FWREV digits\r",
 * "HWNAME name\r", "HWREV digits\r", "SERIAL serial\r" and "OK!\r".
 */
public class DeviceFirmware {

    private ICommConnection connection;

    /**
     * @param connection
     *            the connection to the device's firmware port; it is connected when needed
     */
    public DeviceFirmware(ICommConnection connection) {
        this.connection = connection;
    }

    /**
     * Reads the firmware and hardware information of the device. The connection stays open.
     *
     * @return the information of the device
     * @throws CommConnectionException
     *             code 49 if the device cannot be reached, code 9 if it refuses the command
     */
    public DeviceInfo getInfo() throws CommConnectionException {
        if (!connection.isConnected()) {
            connection.connect();
        }
        connection.send("INFO\r");

        DeviceInfo info = new DeviceInfo();
        String line = connection.recv('\r');
        while (!line.equals("OK!\r")) {
            // without the terminator; the value is the rest of the line after the first space
            line = line.substring(0, line.length() - 1);
            int space = line.indexOf(' ');
            String key = space < 0 ? line : line.substring(0, space);
            String value = space < 0 ? "" : line.substring(space + 1);
            if (key.equals("FWNAME")) {
                info.firmwareName = value;
            } else if (key.equals("FWREV")) {
                info.firmwareRevision = value;
            } else if (key.equals("HWNAME")) {
                info.hardwareName = value;
            } else if (key.equals("HWREV")) {
                info.hardwareRevision = value;
            } else if (key.equals("SERIAL")) {
                info.serialNumber = value;
            } else if (key.equals("UPA")) {
                throw new CommConnectionException(CommConnectionException.WRONG_ANSWER, "INFO refused: " + line);
            }
            line = connection.recv('\r');
        }
        return info;
    }

}
