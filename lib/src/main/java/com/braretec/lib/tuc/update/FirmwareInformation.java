package com.braretec.lib.tuc.update;

import com.braretec.lib.tuc.TUCDefines;
import com.braretec.lib.tuc.TUCException;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;

/**
 * Names and revisions read from the 40-character header at the start of a firmware file.
 */
public class FirmwareInformation {

    private String hardwareReqName = null;

    private String hardwareReqRevision = null;

    private String firmwareName = null;

    private String firmwareRevision = null;

    /**
     * creates a FirmwareObject
     * 
     * @param hardwareReqName
     *          name of the required hardware
     * @param hardwareReqRevision
     *          revision of the required hardware
     * @param firmwareName
     *          name of the firmware
     * @param firmwareRevision
     *          revision of the firmware
     */
    public FirmwareInformation(String hardwareReqName, String hardwareReqRevision, String firmwareName, String firmwareRevision) {
        this.hardwareReqName = hardwareReqName;
        this.hardwareReqRevision = hardwareReqRevision;
        this.firmwareName = firmwareName;
        this.firmwareRevision = firmwareRevision;
    }

    /**
     * @return the hardwareReqName
     */
    public String getHardwareReqName() {
        return hardwareReqName;
    }

    /**
     * @return the hardwareReqRevision
     */
    public String getHardwareReqRevision() {
        return hardwareReqRevision;
    }

    /**
     * @return the firmwareName
     */
    public String getFirmwareName() {
        return firmwareName;
    }

    /**
     * @return the firmwareRevision
     */
    public String getFirmwareRevision() {
        return firmwareRevision;
    }

    /**
     * reads out the header of the firmware file an inits a FirmwareObject with the informations of the header
     * 
     * @param firmwareFile
     *          the firmwarefile
     * @return firmware object with the extracted informations
     * @throws IOException
     *           {@link IOException} if the file cannot be read
     * @throws TUCException
     *           if the file is not a firmware file or not readable
     */
    public static FirmwareInformation getFirmwareFileInformation(File firmwareFile) throws IOException, TUCException {

        if (!firmwareFile.isFile()) {
            throw new TUCException(TUCDefines.WRONG_PARAMETER, "The selected firmware file not a file");
        }
        if (!firmwareFile.canRead()) {
            throw new TUCException(TUCDefines.WRONG_PARAMETER, "The selected firmware file can not read");
        }
        FileReader reader = new FileReader(firmwareFile);

        // A single read; a file shorter than 40 characters leaves '\0' characters behind, which
        // the check below rejects.
        char[] buffer = new char[40];
        reader.read(buffer);
        reader.close();

        for (int i = 0; i < buffer.length; i++) {
            // Accepts codes 32 through 127 inclusive.
            if (' ' > buffer[i] || 127 < buffer[i]) { // the firmware file can only have printable ascii characters
                throw new TUCException(TUCDefines.WRONG_PARAMETER, "The selected firmware file is not valid");
            }
        }

        // Header layout: chars 0-15 firmware name, 16-19 firmware revision, 20-35 required
        // hardware name, 36-39 required hardware revision. Fields are fixed width and padding is
        // kept.
        return new FirmwareInformation(new String(buffer, 20, 16), new String(buffer, 36, 4), new String(buffer, 0, 16), new String(buffer, 16, 4));
    }

}
