/*
 * Drives the overview tab for one selected device: it shows the device's info and IP settings and
 * lets the user push a new static or DHCP address to it. The parent controller passes a device to
 * setActiveDevice. updateLabels then fills the widgets from the TUC device, or from the UPnP
 * device with editing disabled when no TUC device is present. updateIPSettings checks the entered
 * address and runs UpdateIPSettingsTask on a daemon thread, with the label and progress bar bound
 * to the task. The task sends the configuration over UDP, waits out the restart and reconnects,
 * and UpdateIPSettingsTaskEventHandler then unbinds the widgets, tells the parent and reports the
 * result.
 */
package com.braretec.tuc.manager.control;

import com.braretec.lib.tuc.TUCException;
import com.braretec.lib.tuc.handler.TUCUDPControl;
import com.braretec.lib.tuc.types.TUCDevice;
import com.braretec.lib.upnp.Device;
import com.braretec.tuc.manager.DeviceInfo;
import com.braretec.tuc.manager.TUCConfigManager;
import com.braretec.tuc.manager.TUCConfigManagerException;
import com.braretec.tuc.manager.TUCDeviceModel;
import com.braretec.tuc.manager.utils.AlertDialog;
import com.braretec.tuc.manager.widget.DeviceInfoGridPane;
import com.braretec.tuc.manager.widget.IPHBox;

import java.io.IOException;
import java.net.InetAddress;
import java.net.URL;
import java.util.ResourceBundle;

import javafx.collections.FXCollections;
import javafx.concurrent.Task;
import javafx.concurrent.Worker;
import javafx.concurrent.WorkerStateEvent;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.event.EventType;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.layout.GridPane;

import org.slf4j.Logger;

public class OverviewPaneController implements Initializable {

  /**
   * Extra wait added to the restart time when the model also holds a UPnP device.
   */
  private static final int additionalWaitTimeTUC2 = 2000;
  /**
   * The restart wait is chosen by the device's current mode, not the newly selected one; for
   * example, a DHCP device with a UPnP entry waits 6500 + 2000 = 8500.
   */
  private static final int waitingTimeRestartDHCP = 6500;
  private static final int waitingTimeRestartStatic = 4500;
  private static final String password = "<TUC_ADMIN_PASSWORD>";
  @FXML
  private Label overviewLabel;
  @FXML
  private DeviceInfoGridPane overviewInfoPane;
  @FXML
  private ProgressBar overviewProgress;
  @FXML
  private GridPane overviewSettingsPane;
  @FXML
  private GridPane overviewSettingsSubPane;
  @FXML
  private ChoiceBox<String> addressType;
  @FXML
  private IPHBox ip;
  @FXML
  private IPHBox mask;
  @FXML
  private IPHBox gateway;
  @FXML
  private Button buttonUpdateIPSettings;
  @FXML
  private Label overviewTabWarn;

  private TUCDeviceModel device;
  private TUCConfigManagerController parentController;
  private Logger logger = TUCConfigManager.getLogger();

  @Override
  public void initialize(URL url, ResourceBundle rb) {
    mask.setMaxValue(255);
    // These two strings are compared literally in updateLabels, isDHCPSelected and
    // onAddressTypeChanged, so renaming one means changing every comparison.
    addressType.setItems(FXCollections.observableArrayList("Static IP", "DHCP/Auto IP"));
    // Each selection change enables or disables the static address sub-pane.
    addressType.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> {
      onAddressTypeChanged();
    });
  }

  /**
   * Must be set before an update starts, because updateIPSettings and the event handler call back
   * into the parent.
   */
  protected void setParentController(TUCConfigManagerController parentController) {
    this.parentController = parentController;
  }

  /**
   * updateIPSettings and the task event handler both read the device stored here.
   */
  protected void setActiveDevice(TUCDeviceModel activeDevice) {
    this.device = activeDevice;
    updateLabels(device.getInfo());
  }

  private void updateLabels(final DeviceInfo info) {
    if (logger.isTraceEnabled()) {
      logger.trace(info.getIpAddress() + " update labels");
    }

    overviewInfoPane.setDisable(false);
    addressType.setDisable(false);
    buttonUpdateIPSettings.setDisable(false);
    overviewSettingsPane.setDisable(false);

    overviewInfoPane.updateLabels(info);

    // A TUC device gives editable, real settings; otherwise only the UPnP address is known and all
    // editing is switched off.
    if (null != device.getTucDevice()) {
      final TUCDevice tuc = device.getTucDevice();

      addressType.setDisable(false);
      ip.setDisable(false);
      mask.setDisable(false);
      gateway.setDisable(false);
      buttonUpdateIPSettings.setDisable(false);
      // The warning label is visible only while the device reports bootloader mode.
      overviewTabWarn.setVisible(tuc.isBootloader());

      if (tuc.isDHCP()) {
        addressType.setValue("DHCP/Auto IP");
      } else {
        addressType.setValue("Static IP");
      }

      ip.setValue(tuc.getIP());
      mask.setValue(tuc.getSubnetMask());
      gateway.setValue(tuc.getGateway());
    } else {
      final Device tuc = device.getTucUpnpDevice();

      addressType.setDisable(true);
      ip.setDisable(true);
      mask.setDisable(true);
      gateway.setDisable(true);
      buttonUpdateIPSettings.setDisable(true);
      overviewTabWarn.setVisible(false);

      // "Unknown" is not one of the two items, so isDHCPSelected returns false in this state.
      addressType.setValue("Unknown");
      ip.setValue(tuc.getInetAddress().getAddress());
      // Mask and gateway are not known from the UPnP device, so they show as all zeros.
      mask.setValue(new byte[]{0, 0, 0, 0});
      gateway.setValue(new byte[]{0, 0, 0, 0});
    }
  }

  /**
   * Reverse of updateLabels, used when no device is selected: disables the panes and clears every
   * field.
   */
  protected void resetLabels() {
    overviewInfoPane.setDisable(true);
    addressType.setDisable(true);
    buttonUpdateIPSettings.setDisable(true);
    overviewSettingsPane.setDisable(true);

    overviewInfoPane.resetLabels();
    ip.reset();
    mask.reset();
    gateway.reset();
    overviewTabWarn.setVisible(false);
  }

  private boolean isDHCPSelected() {
    return "DHCP/Auto IP".equals(addressType.getValue());
  }

  /**
   * Only the DHCP entry disables the sub-pane; "Static IP" and "Unknown" leave it enabled.
   */
  private void onAddressTypeChanged() {
    if ("DHCP/Auto IP".equals(addressType.getSelectionModel().getSelectedItem())) {
      overviewSettingsSubPane.setDisable(true);
    } else {
      overviewSettingsSubPane.setDisable(false);
    }
  }

  @FXML
  private void updateIPSettings(ActionEvent event) {
    if (logger.isDebugEnabled()) {
      logger.debug(this.device.getDeviceInformation() +
             " updateIPSettings");
    }
    try {
      final TUCDevice tucDevice = device.getTucDevice();
      // This check runs before the mode is looked at, so an all-zero address is rejected even when
      // DHCP is selected.
      if (ip.getAddress().equals("0.0.0.0")) {
        throw new TUCConfigManagerException("IP address can not be 0.0.0.0");
      }
      InetAddress newIp = InetAddress.getByAddress(ip.getValue());

      if (logger.isDebugEnabled()) {
        logger.debug(this.device.getDeviceInformation() +
               " updateIPSettings check reachable");
      }
      // The address is probed only when it differs from the device's current one, with a 250 ms
      // timeout. If another host answers, the user is warned and the button stays enabled.
      if (!tucDevice.getInetAddress().equals(newIp)
                 && newIp.isReachable(250)) {
        if (logger.isDebugEnabled()) {
          logger.debug(
              this.device.getDeviceInformation()
                  + "error update ip setting "
                  + tucDevice.getIPAddress()
                  + " to "
                  + (isDHCPSelected() ? "dhcp"
                         : (ip.getAddress() + "," + mask.getAddress() + ","
                                + gateway.getAddress()))
                  + " - ip address is in use");
        }
        AlertDialog.showAlert("Failed.", "The IP address is already in use.", Alert.AlertType.WARNING);
      } else {
        if (logger.isDebugEnabled()) {
          logger.debug(this.device.getDeviceInformation() +
                 " updateIPSettings reachable");
        }
        // The button stays disabled until the bootloader branch or the task event handler enables
        // it again.
        buttonUpdateIPSettings.setDisable(true);
        // For a device in bootloader mode nothing is sent to it; the success alert is shown at
        // once.
        if (!tucDevice.isBootloader()) {
          if (logger.isDebugEnabled()) {
            logger.debug(
                this.device.getDeviceInformation() + "update ip setting "
                    + tucDevice.getIPAddress() + " to "
                    + (isDHCPSelected() ? "dhcp" : (ip.getAddress() + ","
                                                        + mask.getAddress() + "," + gateway.getAddress())));
          }
          long restartTime = tucDevice.isDHCP() ? waitingTimeRestartDHCP : waitingTimeRestartStatic;
          if (null != device.getTucUpnpDevice()) {
            restartTime += additionalWaitTimeTUC2;
          }
          final UpdateIPSettingsTask task = new UpdateIPSettingsTask(tucDevice, isDHCPSelected(), ip.getValue(),
                                                                        mask.getValue(), gateway.getValue(),
                                                                        restartTime);
          final UpdateIPSettingsTaskEventHandler handler = new UpdateIPSettingsTaskEventHandler();
          task.setOnFailed(handler);
          task.setOnSucceeded(handler);
          // The label and progress bar are bound before the thread starts so that the first update
          // is shown; the handler unbinds them.
          overviewLabel.textProperty().bind(task.messageProperty());
          overviewProgress.progressProperty().bind(task.progressProperty());
          parentController.onIpUpdateStarted();
          final Thread th = new Thread(task);
          // As a daemon thread, the task does not keep the JVM alive when the application exits.
          th.setDaemon(true);
          th.start();
        } else {
          AlertDialog.showAlert("Success.", "Successfully updated the IP Settings.", Alert.AlertType.INFORMATION);
          buttonUpdateIPSettings.setDisable(false);
        }
      }
    } catch (Exception ex) {
      if (logger.isDebugEnabled()) {
        logger.debug(
            this.device.getDeviceInformation() + "error update ip setting "
                + device.getTucDevice().getIPAddress() + " to "
                + (isDHCPSelected() ? "dhcp" : (ip.getAddress() + "," + mask.getAddress()
                                                    + "," + gateway.getAddress()))
                + " - " + ex.toString());
      }
      AlertDialog.showException(ex);
    }
  }

  /**
   * Static, so it holds only the values passed in and can run off the FX thread without touching
   * the controller's widgets.
   */
  private static class UpdateIPSettingsTask extends Task<Void> {

    private TUCDevice tucDevice;
    private boolean isDHCP;
    private byte[] newIp;
    private byte[] newSubnet;
    private byte[] newGateway;
    private long restartTime;
    private Logger logger = TUCConfigManager.getLogger();

    UpdateIPSettingsTask(TUCDevice tuc, boolean isDHCP, byte[] newIp, byte[] newSubnet, byte[] newGateway,
        long restartTime) {
      this.tucDevice = tuc;
      this.isDHCP = isDHCP;
      this.newIp = newIp;
      this.newSubnet = newSubnet;
      this.newGateway = newGateway;
      this.restartTime = restartTime;
    }

    @Override
    protected Void call() throws TUCException, IOException, InterruptedException {
      updateMessage("Updating IP settings for: " + tucDevice.toString());
      // A negative work value puts the bound progress bar into indeterminate mode while the UDP
      // command runs.
      updateProgress(-1, 0);

      final TUCUDPControl control = new TUCUDPControl(tucDevice);
      control.setTimeout(2000);
      // The password is set on each new control session before any configuration command is sent.
      control.setPassword(password);

      if (isDHCP) {
        if (logger.isDebugEnabled()) {
          logger.debug(tucDevice.toString() + " UpdateIPSettingsTask configIPAddressDHCP");
        }
        control.configIPAddressDHCP();
      } else {
        if (logger.isDebugEnabled()) {
          logger.debug(tucDevice.toString() + " UpdateIPSettingsTask configIPAddressStatic");
        }
        control.configIPAddressStatic(newIp, newSubnet, newGateway);
      }
      if (logger.isDebugEnabled()) {
        logger.debug(tucDevice.toString() + " UpdateIPSettingsTask wait");
      }

      updateMessage("Waiting for device to restart");
      updateProgress(0, 50);
      // The wait is split into 50 steps so the bar fills evenly; for 8500 each sleep is 170, and
      // integer division drops any remainder.
      final long sleepTime = restartTime / 50;
      for (int i = 1; i <= 50; i++) {
        Thread.sleep(sleepTime);
        updateProgress(i, 50);
      }

      updateMessage("Try to reach the device");
      // The bar goes back to indeterminate while the device is reconnected.
      updateProgress(-1, 50);
      // try up to three times to reach the restarted device
      for (int i = 1; i <= 3; i++) {
        // The first attempt that succeeds ends the task. A failure on the third attempt is
        // rethrown, which moves the task to FAILED.
        try {
          control.updateTUCDevice();
          control.addTUCSetting();
          return null;
        } catch (IOException | TUCException e) {
          if (i == 3) {
            throw e;
          }
        }
      }

      return null;
    }

  }

  /**
   * Not static, so it can reach the controller's widgets and device. One instance handles both the
   * succeeded and the failed event, which JavaFX delivers on the application thread.
   */
  private class UpdateIPSettingsTaskEventHandler implements EventHandler<WorkerStateEvent> {
    @Override
    public void handle(WorkerStateEvent e) {
      if (logger.isDebugEnabled()) {
        logger.debug(device.getDeviceInformation() +
                 "UpdateIPSettingsTaskEventHandler ");
      }

      final Worker<?> updateIPSettingsTask = e.getSource();
      final EventType<?> type = e.getEventType();

      // Each property is unbound before it is set; setting a bound property would throw.
      overviewLabel.textProperty().unbind();
      overviewLabel.setText("");
      overviewProgress.progressProperty().unbind();
      overviewProgress.setProgress(0);
      parentController.onIpUpdateCompleted();

      if (type.equals(WorkerStateEvent.WORKER_STATE_SUCCEEDED)) {
        // Clears the stored DeviceInfo, since the address has changed, before the parent is told
        // the selection changed.
        device.setInfo(null);
        buttonUpdateIPSettings.setDisable(false);
        AlertDialog.showAlert("Success.", "Successfully updated the IP Settings.", Alert.AlertType.INFORMATION);
        parentController.onSelectionChanged();
      } else {
        buttonUpdateIPSettings.setDisable(false);
        // getException holds what call() threw, such as a TUCException or IOException from the
        // last reconnect attempt; it is wrapped with a user-facing message.
        final Exception ex = (Exception) updateIPSettingsTask.getException();
        if (logger.isDebugEnabled()) {
          logger.debug(device.getDeviceInformation() +
                  "error update ip setting " + device.getTucDevice().getIPAddress() + " to "
                    + (isDHCPSelected() ? "dhcp"
                           : (ip.getAddress() + "," + mask.getAddress() + ","
                                  + gateway.getAddress()))
                  + " - " + ex.getMessage());
        }
        AlertDialog.showException(new TUCConfigManagerException("Error setting the ip address  - please check the configuration", ex));
      }
    }

  }
}
