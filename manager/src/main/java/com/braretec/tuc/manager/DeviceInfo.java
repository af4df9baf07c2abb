/*
 * Immutable record of one device's identity: display name, firmware and hardware name/version
 * pairs, IP address, MAC address and serial number. All values are fixed by the constructor and
 * only read back through getters, and TUCDeviceModel holds one as its info.
 */
package com.braretec.tuc.manager;

public class DeviceInfo {
    private final String name;
    private final String firmwareName;
    private final String firmwareVersion;
    private final String hardwareName;
    private final String hardwareVersion;

    private final String ipAddress;
    private final String macAddress;
    private final String serialNumber;

    /**
     * Arguments are stored as given with no checks, so any of them may be null. Eight adjacent
     * String parameters mean a swapped pair still compiles, so keep the order name, firmware,
     * hardware, IP, MAC, serial.
     */
    public DeviceInfo(String name, String firmwareName, String firmwareVersion, String hardwareName, String hardwareVersion, String ipAddress, String macAddress, String serialNumber) {
        this.name = name;
        this.firmwareName = firmwareName;
        this.firmwareVersion = firmwareVersion;
        this.hardwareName = hardwareName;
        this.hardwareVersion = hardwareVersion;
        this.ipAddress = ipAddress;
        this.macAddress = macAddress;
        this.serialNumber = serialNumber;
    }

    public String getName() {
        return name;
    }

    public String getFirmwareName() {
        return firmwareName;
    }

    public String getFirmwareVersion() {
        return firmwareVersion;
    }

    public String getHardwareName() {
        return hardwareName;
    }

    public String getHardwareVersion() {
        return hardwareVersion;
    }

    public String getIpAddress() {
        return ipAddress;
    }

    public String getMacAddress() {
        return macAddress;
    }

    public String getSerialNumber() {
        return serialNumber;
    }
}
