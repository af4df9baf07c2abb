package com.braretec.lib.METJFlash;

import com.braretec.lib.connection.CommConnectionException;
import com.braretec.lib.connection.ICommConnection;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * Flashes a TUC2 with the firmware of a .metj file over the device's firmware port (TCP 40001).
 *
 * A .metj file is a JSON document:
 * {"firmwareName":"TUC2_FW","firmwareRevision":"0202","hardwareName":"TUC2",
 * "hardwareRevision":"0201","metlets":["0a0b0c...", ...]}. The revisions are digits and may be
 * absent; the image is the metlets (hex) decoded and joined.
 *
 * The commands, each answered "OK!\r": "UPDATE &lt;firmwareRevision or -&gt; &lt;firmwareName&gt;\r"
 * switches the device into its boot loader, "METLET &lt;n&gt; &lt;hex&gt;\r" sends metlet n (from 1),
 * and "START\r" makes the device run the new image.
 */
public class METJFlash {

    /** Sends of one metlet before the flash fails */
    private static final int MAX_TRIES = 3;
    private static final String OK = "OK!\r";

    private String firmwareName = null;
    private String firmwareRevision = null;
    private String hardwareName = null;
    private String hardwareRevision = null;
    private List<String> metlets = null;
    private boolean loaded = false;

    private ICommConnection connection = null;

    /**
     * Reads a .metj file and closes the stream.
     *
     * @param in
     *            the content of the .metj file
     * @throws IOException
     *             if it cannot be read or is not a valid .metj file
     */
    public void load(InputStream in) throws IOException {
        loaded = false;
        JsonNode root;
        try (InputStream input = in) {
            root = new ObjectMapper().readTree(input);
        }
        if (null == root || !root.isObject()) {
            throw new IOException("Not a .metj file");
        }
        String fwName = getText(root, "firmwareName");
        String fwRevision = getText(root, "firmwareRevision");
        String hwName = getText(root, "hardwareName");
        String hwRevision = getText(root, "hardwareRevision");
        if (null == fwName || fwName.isEmpty()) {
            throw new IOException("No firmwareName in the .metj file");
        }
        if (null == hwName) {
            throw new IOException("No hardwareName in the .metj file");
        }
        checkRevision("firmwareRevision", fwRevision);
        checkRevision("hardwareRevision", hwRevision);

        JsonNode metletNodes = root.get("metlets");
        if (null == metletNodes || !metletNodes.isArray() || 0 == metletNodes.size()) {
            throw new IOException("No metlets in the .metj file");
        }
        List<String> hexMetlets = new ArrayList<String>();
        for (JsonNode node : metletNodes) {
            String hex = node.isTextual() ? node.asText().trim() : "";
            if (hex.isEmpty() || 0 != hex.length() % 2 || !hex.matches("[0-9a-fA-F]*")) {
                throw new IOException("Metlet " + (hexMetlets.size() + 1) + " is not hex");
            }
            hexMetlets.add(hex);
        }

        firmwareName = fwName;
        firmwareRevision = fwRevision;
        hardwareName = hwName;
        hardwareRevision = hwRevision;
        metlets = hexMetlets;
        loaded = true;
    }

    /**
     * @return true after a successful load
     */
    public boolean isLoaded() {
        return loaded;
    }

    /**
     * @return the firmware name of the file
     */
    public String getFirmwareName() {
        return firmwareName;
    }

    /**
     * @return the firmware revision of the file (digits), or null if it has none
     */
    public String getFirmwareRevision() {
        return firmwareRevision;
    }

    /**
     * @return the hardware name of the file
     */
    public String getHardwareName() {
        return hardwareName;
    }

    /**
     * @return the hardware revision of the file (digits), or null if it has none
     */
    public String getHardwareRevision() {
        return hardwareRevision;
    }

    /**
     * @param connection
     *            the connection to the device's firmware port
     */
    public void setConnection(ICommConnection connection) {
        this.connection = connection;
    }

    /**
     * @return the connection to the device's firmware port
     */
    public ICommConnection getConnection() {
        return connection;
    }

    /**
     * Sends the loaded firmware to the device; the connection is connected if it is not yet.
     * Returns at once, leaving the device in its boot loader, when ui.sendingMetlet returns true.
     *
     * @param ui
     *            gets the progress
     * @throws CommConnectionException
     *             code 9 if the device refuses a command or does not acknowledge a metlet after 3
     *             tries, or any error of the connection
     */
    public void flash(UserInterface ui) throws CommConnectionException {
        if (!loaded) {
            throw new IllegalStateException("No firmware loaded");
        }
        if (null == connection) {
            throw new IllegalStateException("No connection set");
        }
        if (!connection.isConnected()) {
            connection.connect();
        }

        ui.initializingBootloader();
        command("UPDATE " + (null != firmwareRevision ? firmwareRevision : "-") + " " + firmwareName + "\r");
        ui.initializedBootloader();

        ui.flushingRecvBuffer();
        flushRecvBuffer();
        ui.flushedRecvBuffer();

        int max = metlets.size();
        for (int i = 1; i <= max; i++) {
            if (ui.sendingMetlet(i, max)) {
                return;
            }
            String cmd = "METLET " + i + " " + metlets.get(i - 1) + "\r";
            for (int tries = 1; true; tries++) {
                String answer;
                connection.send(cmd);
                try {
                    answer = connection.recv('\r');
                } catch (CommConnectionException e) {
                    if (CommConnectionException.RECEIVE_TIMEOUT != e.getErrorCode()) {
                        throw e;
                    }
                    answer = "no answer";
                }
                if (OK.equals(answer)) {
                    break;
                }
                if (tries >= MAX_TRIES) {
                    throw new CommConnectionException(CommConnectionException.WRONG_ANSWER,
                        "Metlet " + i + " of " + max + " not acknowledged after " + MAX_TRIES + " tries: " + answer.trim());
                }
                ui.retryingMetlet();
                // a late answer to the last send must not be taken for the answer to the resend
                flushRecvBuffer();
            }
        }

        command("START\r");
    }

    /**
     * Sends a command and expects "OK!\r".
     */
    private void command(String cmd) throws CommConnectionException {
        connection.send(cmd);
        String answer = connection.recv('\r');
        if (!OK.equals(answer)) {
            throw new CommConnectionException(CommConnectionException.WRONG_ANSWER, cmd.trim().split(" ")[0] + " refused: " + answer.trim());
        }
    }

    /**
     * Reads and drops what the device has sent already.
     */
    private void flushRecvBuffer() throws CommConnectionException {
        while (connection.dataAvailable() > 0) {
            try {
                connection.recv('\r');
            } catch (CommConnectionException e) {
                // a rest without terminator was read and dropped
                if (CommConnectionException.RECEIVE_TIMEOUT != e.getErrorCode()) {
                    throw e;
                }
            }
        }
    }

    /**
     * Returns the text of a field, or null if it is absent or null.
     */
    private static String getText(JsonNode root, String field) {
        JsonNode node = root.get(field);
        return (null == node || node.isNull()) ? null : node.asText();
    }

    /**
     * A revision, when present, must be digits.
     */
    private static void checkRevision(String field, String revision) throws IOException {
        if (null != revision && !revision.matches("[0-9]+")) {
            throw new IOException(field + " must be digits: " + revision);
        }
    }

}
