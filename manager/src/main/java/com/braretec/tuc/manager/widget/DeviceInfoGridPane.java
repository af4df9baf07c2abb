/*
 * Shows device details in a JavaFX grid: six bold captions sit in column 0 and matching value
 * labels in column 1, one pair per row from 0 to 5. updateLabels copies fields from a DeviceInfo
 * into the value labels, and resetLabels blanks them again. Each value label gets an id such as
 * "ipAddress", which lets it be selected by id.
 */
package com.braretec.tuc.manager.widget;

import com.braretec.tuc.manager.DeviceInfo;

import javafx.scene.control.Label;
import javafx.scene.layout.GridPane;

public class DeviceInfoGridPane extends GridPane {

    private final Label nameLabel = new Label("Name:");
    private final Label firmwareVersionLabel = new Label("Firmware:");
    private final Label hardwareVersionLabel = new Label("Hardware:");
    private final Label IPAddressLabel = new Label("IP Address:");
    private final Label MACAddressLabel = new Label("MAC Address:");
    private final Label SerialNumberLabel = new Label("Serial Number:");

    private final Label name;
    private final Label firmwareVersion;
    private final Label hardwareVersion;
    private final Label IPAddress;
    private final Label MACAddress;
    private final Label SerialNumber;

    public DeviceInfoGridPane() {
        super();

        nameLabel.setStyle("-fx-font-weight: bold;");
        firmwareVersionLabel.setStyle("-fx-font-weight: bold;");
        hardwareVersionLabel.setStyle("-fx-font-weight: bold;");
        IPAddressLabel.setStyle("-fx-font-weight: bold;");
        MACAddressLabel.setStyle("-fx-font-weight: bold;");
        SerialNumberLabel.setStyle("-fx-font-weight: bold;");

        name = new Label();
        firmwareVersion = new Label();
        hardwareVersion = new Label();
        IPAddress = new Label();
        MACAddress = new Label();
        SerialNumber = new Label();

        // These ids are set only on the value labels, not on the captions.
        name.setId("name");
        firmwareVersion.setId("firmwareVersion");
        hardwareVersion.setId("hardwareVersion");
        IPAddress.setId("ipAddress");
        MACAddress.setId("macAddress");
        SerialNumber.setId("serialNumber");

        super.add(nameLabel, 0, 0);
        super.add(name, 1, 0);
        super.add(firmwareVersionLabel, 0, 1);
        super.add(firmwareVersion, 1, 1);
        super.add(hardwareVersionLabel, 0, 2);
        super.add(hardwareVersion, 1, 2);
        super.add(IPAddressLabel, 0, 3);
        super.add(IPAddress, 1, 3);
        super.add(MACAddressLabel, 0, 4);
        super.add(MACAddress, 1, 4);
        super.add(SerialNumberLabel, 0, 5);
        super.add(SerialNumber, 1, 5);
    }

    /**
     * Firmware and hardware rows put a non-empty name plus a space before the version, e.g. name
     * "Boot" with version "1.2" shows "Boot 1.2", while a null or empty name shows only "1.2".
     */
    public void updateLabels(DeviceInfo info) {
        name.setText(info.getName());
        firmwareVersion.setText(((null != info.getFirmwareName() && !info.getFirmwareName().isEmpty()) ? info.getFirmwareName() + " " : "") + info.getFirmwareVersion());
        hardwareVersion.setText(((null != info.getHardwareName() && !info.getHardwareName().isEmpty()) ? info.getHardwareName() + " " : "") + info.getHardwareVersion());
        IPAddress.setText(info.getIpAddress());
        MACAddress.setText(info.getMacAddress());
        SerialNumber.setText(info.getSerialNumber());
        // The serial number row is shown only for a non-null, non-empty value, and its caption is
        // hidden together with it so no bare "Serial Number:" remains.
        if (null != info.getSerialNumber() && !info.getSerialNumber().isEmpty()) {
            SerialNumber.setVisible(true);
            SerialNumberLabel.setVisible(true);
        } else {
            SerialNumber.setVisible(false);
            SerialNumberLabel.setVisible(false);
        }
    }

    /**
     * Only the text is cleared here; visibility is left as the last update set it, so a hidden
     * serial row stays hidden and a shown one stays visible but empty.
     */
    public void resetLabels() {
        name.setText("");
        firmwareVersion.setText("");
        hardwareVersion.setText("");
        IPAddress.setText("");
        MACAddress.setText("");
        SerialNumber.setText("");
    }

}
