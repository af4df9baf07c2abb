package com.braretec.lib.firmware;

/**
 * What a TUC2 reports about itself (DeviceFirmware.getInfo). Revisions are digits such as "0201".
 * A value the device did not report stays "".
 */
public class DeviceInfo {

    /** name of the running firmware */
    public String firmwareName = "";
    /** revision of the running firmware, e.g. "0201" */
    public String firmwareRevision = "";
    /** name of the hardware */
    public String hardwareName = "";
    /** revision of the hardware, e.g. "0201" */
    public String hardwareRevision = "";
    /** serial number of the device */
    public String serialNumber = "";

}
