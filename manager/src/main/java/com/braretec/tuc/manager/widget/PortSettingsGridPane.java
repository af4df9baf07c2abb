/*
 * Builds a two-column JavaFX form for editing the serial and TCP settings of ports 0 and 1, fills
 * it from a TUCConfiguration, and reads each field back through per-port getters. The constructor
 * creates one control per setting per port and places it in the grid. Selection listeners on port
 * type and TCP mode enable or disable dependent fields for both ports. updateLabels and
 * resetLabels change selections, so they fire those same listeners and the enabled state follows
 * the loaded values.
 */
package com.braretec.tuc.manager.widget;

import com.braretec.lib.tuc.types.TUCConfiguration;
import com.braretec.lib.tuc.types.TUCPortConfiguration;

import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.List;

import javafx.collections.FXCollections;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.GridPane;

/**
 * Column 0 holds the row captions and columns 1 and 2 hold ports 0 and 1. Every control array
 * below has length 2 and is indexed by port number, so getters accept only 0 or 1; any other index
 * throws ArrayIndexOutOfBoundsException.
 */
public class PortSettingsGridPane extends GridPane {

  /**
   * Must stay in ascending order, because parseBaudrate compares neighbouring entries and returns
   * the last entry for anything above the final midpoint.
   */
  private final List<Integer> baudrateList = Arrays.asList(new Integer[] {110, 300, 600, 1200, 2400, 4800, 9600, 14400,
      19200, 38400, 57600, 115200, 230400, 460800, 1024000});

  private final Label portLabel[];

  private final ChoiceBox<String> portType[];
  private final ChoiceBox<Integer> baudRate[];
  private final ChoiceBox<Integer> dataSize[];
  private final ChoiceBox<String> parity[];
  private final ChoiceBox<Integer> stopBits[];
  private final ChoiceBox<String> flowControl[];
  private final ChoiceBox<String> protocol[];
 
  private final TextField tcpPort[];
  private final TextField connectionTimeout[];
  private final ChoiceBox<String> tcpMode[];
  private final IPHBox remoteServerIp[];
  private final TextField remoteServerPort[];

  /**
   * Row 0 carries the per-port headers, and rows 1 to 12 pair each caption with that row's
   * controls. Controls start enabled; the listeners first disable them when a selection changes.
   */
  public PortSettingsGridPane() {
    
    Label portTypeLabel = new Label("Port Type:");
    Label baudRateLabel = new Label("Baud Rate:");
    Label dataSizeLabel = new Label("Data Size:");
    Label parityLabel = new Label("Parity:");
    Label stopBitsLabel = new Label("Stop Bits:");
    Label flowControlLabel = new Label("Flow Control:");
    Label protocolLabel = new Label("Protocol:");
    Label tcpPortLabel = new Label("TCP Port:");
    Label connectionTimeoutLabel = new Label("Connection Timeout:");
    Label tcpModeLabel = new Label("TCP Mode:");
    Label remoteServerIpLabel= new Label("Remote Server IP:");
    Label remoteServerPortLabel = new Label("Remote Server Port:");
    
    final String bold = "-fx-font-weight: bold;";
    // The two remote-server captions get a 10px left indent.
    final String boldPadded = bold + " -fx-padding: 0 0 0 10px;";

    portTypeLabel.setStyle(bold);
    baudRateLabel.setStyle(bold);
    dataSizeLabel.setStyle(bold);
    parityLabel.setStyle(bold);
    stopBitsLabel.setStyle(bold);
    flowControlLabel.setStyle(bold);
    protocolLabel.setStyle(bold);
    tcpPortLabel.setStyle(bold);
    connectionTimeoutLabel.setStyle(bold);
    tcpModeLabel.setStyle(bold);
    remoteServerIpLabel.setStyle(boldPadded);
    remoteServerPortLabel.setStyle(boldPadded);
    
    this.portLabel = new Label[2];

    this.portType = new ChoiceBox[2];
    this.baudRate = new ChoiceBox[2];
    this.dataSize = new ChoiceBox[2];
    this.parity = new ChoiceBox[2];
    this.stopBits = new ChoiceBox[2];
    this.flowControl = new ChoiceBox[2];
    this.protocol = new ChoiceBox[2];
    this.tcpPort = new TextField[2];
    this.connectionTimeout = new TextField[2];
    this.tcpMode = new ChoiceBox[2];
    this.remoteServerIp = new IPHBox[2];
    this.remoteServerPort = new TextField[2];

    super.add(portTypeLabel, 0, 1);
    super.add(baudRateLabel, 0, 2);
    super.add(dataSizeLabel, 0, 3);
    super.add(parityLabel, 0, 4);
    super.add(stopBitsLabel, 0, 5);
    super.add(flowControlLabel, 0, 6);
    super.add(protocolLabel, 0, 7);
    super.add(tcpPortLabel, 0, 8);
    super.add(connectionTimeoutLabel, 0, 9);
    super.add(tcpModeLabel, 0, 10);
    super.add(remoteServerIpLabel, 0, 11);
    super.add(remoteServerPortLabel, 0, 12);

    final String prefWidth = "-fx-pref-width: 200;";
    for (int p = 0; p < 2; p++) {
      portLabel[p] = new Label(String.format("Port %d", p));
      portLabel[p].setStyle(bold);
      
      portType[p] = new ChoiceBox<String>(FXCollections.observableArrayList("UART", "GPIO"));
      portType[p].setStyle(prefWidth);
      // A change on either port recomputes the enabled state of both ports.
      portType[p].getSelectionModel().selectedItemProperty()
          .addListener((observable, oldValue, newValue) -> onPortTypeChanged());

      tcpMode[p] = new ChoiceBox<String>(FXCollections.observableArrayList("CLIENT", "SERVER"));
      tcpMode[p].setStyle(prefWidth);
      tcpMode[p].getSelectionModel().selectedItemProperty()
        .addListener((observable, oldValue, newValue) -> modifyServerSettingsFields());
      
      // The baud rate choices are copied from baudrateList, so values that parseBaudrate returns
      // are always among the items.
      baudRate[p] = new ChoiceBox<Integer>(FXCollections.observableArrayList(this.baudrateList));    
      baudRate[p].setStyle(prefWidth);
      dataSize[p] = new ChoiceBox<Integer>(FXCollections.observableArrayList(5, 6, 7, 8));
      dataSize[p].setStyle(prefWidth);
      parity[p] = new ChoiceBox<String>(FXCollections.observableArrayList("NONE", "ODD", "EVEN", "MARK", "SPACE"));
      parity[p].setStyle(prefWidth);
      stopBits[p] = new ChoiceBox<Integer>(FXCollections.observableArrayList(1, 2));
      stopBits[p].setStyle(prefWidth);
      flowControl[p] = new ChoiceBox<String>(FXCollections.observableArrayList("NONE", "HARDWARE"));
      flowControl[p].setStyle(prefWidth);
      protocol[p] = new ChoiceBox<String>(FXCollections.observableArrayList("TELNET", "RAW"));
      protocol[p].setStyle(prefWidth);
      
      tcpPort[p] = new TextField();
      connectionTimeout[p] = new TextField();
      remoteServerIp[p] = new IPHBox();
      remoteServerPort[p] = new TextField();
      
      super.add(portLabel[p], p + 1, 0);
      super.add(portType[p], p + 1, 1);
      super.add(baudRate[p], p + 1, 2);
      super.add(dataSize[p], p + 1, 3);
      super.add(parity[p], p + 1, 4);
      super.add(stopBits[p], p + 1, 5);
      super.add(flowControl[p], p + 1, 6);
      super.add(protocol[p], p + 1, 7);
      super.add(tcpPort[p], p + 1, 8);
      super.add(connectionTimeout[p], p + 1, 9);
      super.add(tcpMode[p], p + 1, 10);
      super.add(remoteServerIp[p], p + 1, 11);
      super.add(remoteServerPort[p], p + 1, 12);
    }
  }

  // Maps a raw baud rate to the nearest entry of the supported list
  private int parseBaudrate(int baudrate) {
    // Rounds to the nearest list entry by comparing against the midpoint of each neighbouring
    // pair. For example, 10000 is at most (9600 + 14400) / 2 = 12000, so it returns 9600. A value
    // exactly on a midpoint goes to the lower entry. Zero or negative input returns 110, and
    // anything above 742400 returns 1024000.
    int count = 1;
    while (count < this.baudrateList.size()) {
      int last = this.baudrateList.get(count - 1);
      int current = this.baudrateList.get(count);
      if (baudrate <= (last + current) / 2) return last;
      count += 1;
    }
    return this.baudrateList.get(this.baudrateList.size() - 1);
  }

  /**
   * Expects getPortConfiguration() to hold at least two entries and reads indexes 0 and 1. Setting
   * portType first fires onPortTypeChanged while tcpMode may still hold the old mode. The later
   * tcpMode change then fires modifyServerSettingsFields to correct the remote server fields.
   */
  public void updateLabels(TUCConfiguration config) throws UnknownHostException {
    for (int p = 0; p < 2; p++) {
      TUCPortConfiguration port = config.getPortConfiguration().get(p);
      if (port.getPinType().equals("UART")) {
        this.portType[p].setValue("UART");
        this.baudRate[p].setValue(parseBaudrate(port.getPortBaudrate()));
        this.dataSize[p].setValue(port.getPortDatasize());
        this.parity[p].setValue(port.getPortParity());
        this.stopBits[p].setValue(port.getPortStopbits());
        this.flowControl[p].setValue(port.getPortFlowcontrol());
        this.protocol[p].setValue(port.getTcpProtocol());
        this.tcpPort[p].setText(Integer.toString(port.getTcpPort()));
        this.connectionTimeout[p].setText(Integer.toString(port.getTcpTimeout()));
        this.tcpMode[p].setValue(port.getTcpMode());
        // In SERVER mode the remote server fields are left untouched and keep whatever they held
        // before, but the listeners disable them.
        if (port.getTcpMode().equals("CLIENT")) {
          this.remoteServerIp[p].setValue(port.getTcpRemoteServerIP());
          this.remoteServerPort[p].setText(Integer.toString(port.getTcpRemoteServerPort()));
        }
      } else {
        // For any pin type other than UART only the type is shown. The other fields keep their
        // previous contents, but onPortTypeChanged disables them.
        this.portType[p].setValue("GPIO");
      }
    }
  }

  public void resetLabels() {
    for (int p = 0; p < 2; p++) {
      // Clearing a previously set port type fires onPortTypeChanged, and because null is not
      // "UART", this disables every dependent field.
      this.portType[p].setValue(null);
      this.baudRate[p].setValue(null);
      this.dataSize[p].setValue(null);
      this.parity[p].setValue(null);
      this.stopBits[p].setValue(null);
      this.flowControl[p].setValue(null);
      this.protocol[p].setValue(null);
      this.tcpPort[p].setText("");
      this.connectionTimeout[p].setText("");
      this.tcpMode[p].setValue(null);
      this.remoteServerIp[p].reset();
      this.remoteServerPort[p].setText("");
    }
  }

  /**
   * This and the other ChoiceBox getters return null when nothing is selected, for example right
   * after resetLabels.
   */
  public String getPortType(int port) {
    return this.portType[port].getSelectionModel().getSelectedItem();
  }

  public Integer getBaudRate(int port) {
    return this.baudRate[port].getSelectionModel().getSelectedItem();
  }

  public Integer getDataSize(int port) {
    return this.dataSize[port].getSelectionModel().getSelectedItem();
  }

  public String getParity(int port) {
    return this.parity[port].getSelectionModel().getSelectedItem();
  }

  public Integer getStopBits(int port) {
    return this.stopBits[port].getSelectionModel().getSelectedItem();
  }

  public String getFlowControl(int port) {
    return this.flowControl[port].getSelectionModel().getSelectedItem();
  }
  
  public int getTcpPort(int port) {
    try {
      // Empty or non-numeric text becomes an IllegalArgumentException that wraps the parse error.
      // A leading sign is accepted, so "-5" returns -5, and no range check is made.
      return Integer.parseInt(tcpPort[port].getText(), 10);
    } catch (NumberFormatException ex) {
      throw new IllegalArgumentException("Invalid TCP Port", ex);
    }
  }

  public String getProtocol(int port) {
    return this.protocol[port].getSelectionModel().getSelectedItem();
  }
  
  public String getTcpMode(int port) {
    return this.tcpMode[port].getSelectionModel().getSelectedItem();
  }

  public String getRemoteServerIp(int port) {
    return this.remoteServerIp[port].getAddress();
  }

  public int getRemoteServerPort(int port) {
    try {
      // Parses the same way as getTcpPort. Because updateLabels leaves this field as it was in
      // SERVER mode, the result can be a stale value.
      return Integer.parseInt(remoteServerPort[port].getText(), 10);
    } catch (NumberFormatException ex) {
      throw new IllegalArgumentException("Invalid Remote Server Port", ex);
    }
  }

  public int getConnectionTimeout(int port) {
    try {
      return Integer.parseInt(connectionTimeout[port].getText(), 10);
    } catch (NumberFormatException ex) {
      throw new IllegalArgumentException("Invalid Connection Timeout", ex);
    }
  }

  /**
   * Any port type other than UART disables every field except the type itself. The remote server
   * fields additionally require the CLIENT TCP mode. Both ports are recomputed whichever one
   * changed.
   */
  private void onPortTypeChanged() {
    for (int p = 0; p < 2; p++) {
      boolean disable = true;
      boolean disableRemoteServer = true;
      if ("UART".equals(portType[p].getSelectionModel().getSelectedItem())) {
        disable = false;
        if ("CLIENT".equals(tcpMode[p].getSelectionModel().getSelectedItem())) {
          disableRemoteServer = false;
        }
      }
      baudRate[p].setDisable(disable);
      dataSize[p].setDisable(disable);
      parity[p].setDisable(disable);
      stopBits[p].setDisable(disable);
      flowControl[p].setDisable(disable);
      protocol[p].setDisable(disable);
      tcpPort[p].setDisable(disable);
      connectionTimeout[p].setDisable(disable);
      tcpMode[p].setDisable(disable);
      remoteServerIp[p].setDisable(disableRemoteServer);
      remoteServerPort[p].setDisable(disableRemoteServer);
    }
  }

  /**
   * The remote server fields need UART and CLIENT together, as in onPortTypeChanged.
   */
  private void modifyServerSettingsFields() {
    for (int p = 0; p < 2; p++) {
      boolean disable = true;
      if ("UART".equals(portType[p].getSelectionModel().getSelectedItem()) && "CLIENT".equals(tcpMode[p].getSelectionModel().getSelectedItem())) {
        disable = false;
      } 
      remoteServerIp[p].setDisable(disable);
      remoteServerPort[p].setDisable(disable);
    }
  }
}
