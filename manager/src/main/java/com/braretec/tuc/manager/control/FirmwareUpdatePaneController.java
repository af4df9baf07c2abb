/*
 * Drives the firmware update pane for a selected TUC device, choosing between two update paths:
 * METJ images (plain or inside a zip) for hardware versions starting with "02", and .bin images
 * otherwise. setActiveDevice fixes the path and refreshes the labels. Choosing a file and starting
 * an update both run checkTucFirmwareFile, which loads the file's metadata into the detail labels
 * and then checks that label text against the device info. startUpdate binds the progress bar and
 * status label to a Task, runs it on a daemon thread, and tells the parent controller the update
 * has started. FirmwareUpdateTaskEventHandler reports the outcome, restores the controls and tells
 * the parent the update has completed; cancelling works only by interrupting that thread.
 */
package com.braretec.tuc.manager.control;

import com.braretec.lib.METJFlash.METJFlash;
import com.braretec.lib.METJFlash.ReleaseArchive;
import com.braretec.lib.METJFlash.UserInterface;
import com.braretec.lib.connection.CommConnectionException;
import com.braretec.lib.connection.ICommConnection;
import com.braretec.lib.connection.TcpConnection;
import com.braretec.lib.tuc.TUCException;
import com.braretec.lib.tuc.handler.TUCUDPControl;
import com.braretec.lib.tuc.types.TUCDevice;
import com.braretec.lib.tuc.update.CallbackInterface;
import com.braretec.lib.tuc.update.FirmwareInformation;
import com.braretec.lib.tuc.update.Flash;
import com.braretec.lib.tuc.update.FlashException;
import com.braretec.lib.upnp.Device;
import com.braretec.tuc.manager.DeviceInfo;
import com.braretec.tuc.manager.TUCConfigManager;
import com.braretec.tuc.manager.TUCConfigManagerException;
import com.braretec.tuc.manager.TUCDeviceModel;
import com.braretec.tuc.manager.utils.AlertDialog;
import com.braretec.tuc.manager.widget.DeviceInfoGridPane;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ResourceBundle;

import javafx.application.Platform;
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
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.TextField;
import javafx.scene.layout.GridPane;
import javafx.stage.FileChooser;

import org.slf4j.Logger;

public class FirmwareUpdatePaneController implements Initializable {

    @FXML
    private Label updateLabel;
    @FXML
    private Label updateTabWarn;
    @FXML
    private TextField firmwareFilePath;
    @FXML
    private Button startUpdateButton;
    @FXML
    private Button cancelUpdateButton;
    @FXML
    private ProgressBar updateProgress;
    @FXML
    private DeviceInfoGridPane deviceInfoPane;
    @FXML
    private GridPane firmwareDetailsPane;
    @FXML
    private Label firmwareName;
    @FXML
    private Label firmwareRevision;
    @FXML
    private Label hardwareName;
    @FXML
    private Label hardwareRevision;
    /**
     * Assigned only in startUpdate and interrupted by cancelUpdate, so cancelling relies on an
     * update having been started first.
     */
    private Thread firmwareUpdateThread;
    private TUCDeviceModel activeDevice;
    /**
     * Chooses the dialog filters, the checks and the task type; only setActiveDevice assigns it.
     */
    private boolean isTuc2 = false;
    private TUCConfigManagerController parentController;
    private Logger logger = TUCConfigManager.getLogger();

    @Override
    public void initialize(URL url, ResourceBundle rb) {
    }

    protected void setParentController(TUCConfigManagerController parentController) {
        this.parentController = parentController;
    }

    protected void setActiveDevice(TUCDeviceModel activeDevice) {
        this.activeDevice = activeDevice;
        // A hardware version such as "02.01" selects the METJ path, while "01.05" selects the .bin
        // path.
        this.isTuc2 = activeDevice.getInfo().getHardwareVersion().startsWith("02");
        // activeDevice must be assigned before this call, because updateLabels and
        // checkTucFirmwareFile read the field rather than the argument.
        this.updateLabels(activeDevice.getInfo());
    }

    private void updateLabels(DeviceInfo info) {
        this.deviceInfoPane.setDisable(false);
        this.startUpdateButton.setDisable(this.firmwareDetailsPane.isDisable());
        deviceInfoPane.updateLabels(info);
        // Without a TUCDevice the bootloader warning keeps whatever visibility it had before.
        if (activeDevice.getTucDevice() != null) {
            updateTabWarn.setVisible(activeDevice.getTucDevice().isBootloader());
        }
        // A file path left from an earlier selection is checked again against the newly selected
        // device; an empty path disables starting.
        if (!this.firmwareFilePath.getText().isEmpty()) {
            try {
                this.checkTucFirmwareFile();
                this.startUpdateButton.setDisable(false);
                this.firmwareDetailsPane.setDisable(false);
            } catch (TUCConfigManagerException e) {
                if (logger.isDebugEnabled())
                    logger.debug(activeDevice.getDeviceInformation() + " Wrong firmware file loaded " + e.getMessage());
                this.startUpdateButton.setDisable(true);
                this.firmwareDetailsPane.setDisable(true);
            }
        } else {
            this.startUpdateButton.setDisable(true);
            this.firmwareDetailsPane.setDisable(true);
        }
    }

    protected void resetLabels() {
        this.deviceInfoPane.setDisable(true);
        this.startUpdateButton.setDisable(true);
        // The label may still be bound to a task's message, and a bound property cannot be set, so
        // it is unbound first.
        this.updateLabel.textProperty().unbind();
        this.updateLabel.setText("");
        this.deviceInfoPane.resetLabels();
        this.updateTabWarn.setVisible(false);
    }

    /**
     * Fills the labels for a .bin image; checkTucFirmwareFile later parses the two revision labels
     * as numbers.
     */
    private void setFirmwareInfo(FirmwareInformation fInfo) {
        this.firmwareRevision.setText(TUCConfigManagerController.convertRevisionToString(fInfo.getFirmwareRevision()));
        this.hardwareRevision.setText(TUCConfigManagerController.convertRevisionToString(fInfo.getHardwareReqRevision()));
        this.firmwareName.setText(fInfo.getFirmwareName());
        this.hardwareName.setText(fInfo.getHardwareReqName());
    }

    /**
     * Fills the labels for a METJ image. A missing revision is shown as "---", which
     * checkTucFirmwareFile rejects.
     */
    private void setFirmwareInfo(METJFlash fInfo) {
        if (!fInfo.isLoaded()) {
            this.firmwareName.setText("");
            this.firmwareRevision.setText("");
            this.hardwareName.setText("");
            this.hardwareRevision.setText("");
        } else {
            this.firmwareName.setText(fInfo.getFirmwareName());
            this.firmwareRevision.setText(null != fInfo.getFirmwareRevision() ? TUCConfigManagerController.convertRevisionToString(fInfo.getFirmwareRevision()) : "---");
            this.hardwareName.setText(fInfo.getHardwareName());
            this.hardwareRevision.setText(null != fInfo.getHardwareRevision() ? TUCConfigManagerController.convertRevisionToString(fInfo.getHardwareRevision()) : "---");
        }
    }

    @FXML
    private void onOpenFileClicked(ActionEvent event) {
        // Both branches run the same selection steps and differ only in the extension filters
        // offered.
        if (isTuc2) {
            FileChooser fileChooser = new FileChooser();
            fileChooser.setTitle("Open Firmware File");
            fileChooser.setInitialDirectory(TUCConfigManager.getConfig().getWorkingDirOrDefault());
            fileChooser.getExtensionFilters().addAll(
                    new FileChooser.ExtensionFilter("TUC Firmware", "*.metj", "*.zip"),
                    new FileChooser.ExtensionFilter("All Files", "*.*")
            );
            File file = fileChooser.showOpenDialog(null);

            if (file != null) {
                this.firmwareFilePath.setText(file.getPath());
                // Stores the file's directory so the next dialog opens there.
                TUCConfigManager.getConfig().setWorkingDir(file.getParentFile());
                try {
                    // Any failure, including a parsing error, disables starting and shows the
                    // exception message to the user.
                    this.checkTucFirmwareFile();
                    this.startUpdateButton.setDisable(false);
                    this.firmwareDetailsPane.setDisable(false);
                } catch (Exception ex) {
                    this.startUpdateButton.setDisable(true);
                    this.firmwareDetailsPane.setDisable(true);
                    if (logger.isDebugEnabled())
                        logger.debug(activeDevice.getDeviceInformation() + " Error load firmware file " + file.getAbsolutePath() + " - " + ex.getMessage());
                    AlertDialog.showAlert("Problem with firmware file.", ex.getMessage(), Alert.AlertType.INFORMATION);
                }
            }
        } else {
            FileChooser fileChooser = new FileChooser();
            fileChooser.setTitle("Open Firmware File");
            fileChooser.setInitialDirectory(TUCConfigManager.getConfig().getWorkingDirOrDefault());
            fileChooser.getExtensionFilters().addAll(
                    new FileChooser.ExtensionFilter("TUC Firmware", "*.bin"),
                    new FileChooser.ExtensionFilter("All Files", "*.*")
            );
            File file = fileChooser.showOpenDialog(null);

            if (file != null) {
                this.firmwareFilePath.setText(file.getPath());
                TUCConfigManager.getConfig().setWorkingDir(file.getParentFile());
                try {
                    this.checkTucFirmwareFile();
                    this.startUpdateButton.setDisable(false);
                    this.firmwareDetailsPane.setDisable(false);
                } catch (Exception ex) {
                    this.startUpdateButton.setDisable(true);
                    this.firmwareDetailsPane.setDisable(true);
                    if (logger.isDebugEnabled())
                        logger.debug(activeDevice.getDeviceInformation() + " Error load firmware file " + file.getAbsolutePath() + " - " + ex.getMessage());
                    AlertDialog.showAlert("Problem with firmware file.", ex.getMessage(), Alert.AlertType.INFORMATION);
                }
            }
        }
    }

    /**
     * Each check compares against label text, so the setFirmwareInfo call at the start of each
     * branch must run before the comparisons. The first failed check throws and ends the method.
     */
    private void checkTucFirmwareFile() throws TUCConfigManagerException {
        if (isTuc2) {
            try {
                File file = this.getFirmwareFile();
                InputStream metjStream;
                // A zip is treated as a release archive that supplies the METJ stream; any other
                // file is read as METJ directly.
                if (file.getName().toLowerCase().endsWith(".zip")) {
                    ReleaseArchive archive = new ReleaseArchive(file);
                    metjStream = archive.getMetj();
                } else {
                    metjStream = new FileInputStream(file);
                }
                METJFlash flash = new METJFlash();
                flash.load(metjStream);
                this.setFirmwareInfo(flash);
            } catch (Exception e) {
                throw new TUCConfigManagerException("Wrong firmware file " + this.getFirmwareFile().getName() + "\n(" + e.getMessage() + ")", e);
            }
            // A null hardware name means the device's details were never read.
            if (null == this.activeDevice.getInfo().getHardwareName()) {
                throw new TUCConfigManagerException("TUC is not reachable and cannot be updated.");
            }
            // An empty device hardware name skips this check; otherwise the name must match
            // exactly.
            if (!this.activeDevice.getInfo().getHardwareName().isEmpty() && !this.hardwareName.getText().equals(this.activeDevice.getInfo().getHardwareName())) {
                throw new TUCConfigManagerException("Wrong firmware file. Firmware for hardware " + this.hardwareName.getText() + "expected.");
            }
            // A file without hardware revision shows "---", which cannot be compared.
            if ("---".equals(this.hardwareRevision.getText())) {
                throw new TUCConfigManagerException("Wrong firmware file. Firmware names no hardware version.");
            }
            // Both revisions are compared as numbers. For example, a file label of "2.1" against a
            // device version of "02.00" gives 2.1 > 2.0, so the file is rejected.
            if (Double.valueOf(this.hardwareRevision.getText()) > Double.valueOf(this.activeDevice.getInfo().getHardwareVersion())) {
                throw new TUCConfigManagerException("Wrong firmware file. Firmware is only for hardware version " + this.hardwareRevision.getText() + " and higher.");
            }
            // The name is compared only when the TUC2 config option is on and the device reports a
            // firmware name. Surrounding spaces are ignored.
            if (TUCConfigManager.getConfig().getTuc2().getCompareFirmwareNameOrDefault() && !this.activeDevice.getInfo().getFirmwareName().isEmpty()
                    && !this.activeDevice.getInfo().getFirmwareName().trim().equals(this.firmwareName.getText().trim())) {
                throw new TUCConfigManagerException("Wrong firmware name. '" + this.activeDevice.getInfo().getFirmwareName() + "' expected.");
            }
            // The TUC2 task connects through this UPnP device's address, so it must be present.
            if (null == this.activeDevice.getTucUpnpDevice()) {
                throw new TUCConfigManagerException("TUC must be reachable for the update");
            }
        } else {
            try {
                FirmwareInformation fInfo = FirmwareInformation.getFirmwareFileInformation(this.getFirmwareFile());
                this.setFirmwareInfo(fInfo);
            } catch (Exception e) {
                throw new TUCConfigManagerException("Wrong firmware file " + this.getFirmwareFile().getName() + "\n(" + e.getMessage() + ")", e);
            }

            // Only images whose name starts with this prefix are accepted for the .bin path.
            if (!firmwareName.getText().startsWith("TCP_UART_CONV")) {
                throw new TUCConfigManagerException("Wrong firmware file. Firmware Name TUC expected.");
            }

            double requiredHardwareRevision = Double.valueOf(hardwareRevision.getText());
            try {
                // A required revision of 2 or more is rejected outright on this path. A lower one
                // must not exceed the device's version; for example, 1.2 against a device version
                // of "1.1" is rejected.
                if (requiredHardwareRevision >= 2 || requiredHardwareRevision > Double.valueOf(activeDevice.getInfo().getHardwareVersion())) {
                    throw new TUCConfigManagerException("Wrong firmware file. Firmware for Hardware Version " + this.activeDevice.getInfo().getHardwareVersion() + " needed.");
                }
            } catch (NumberFormatException e) {
                // The exception is swallowed only when the device's name is "TUC Bootloader" and
                // its firmware name is not, so a device in that state passes with an unparsable
                // hardware version. In every other case the exception is thrown again.
                if (!activeDevice.getInfo().getName().equals("TUC Bootloader") || activeDevice.getInfo().getFirmwareName().equals("TUC Bootloader")) {
                    throw e;
                }
            }
        }
    }

    /**
     * Built from the text field on each call, so it always reflects the current path.
     */
    private File getFirmwareFile() {
        return new File(this.firmwareFilePath.getText());
    }

    @FXML
    private void startUpdate(ActionEvent event) throws UnknownHostException {
        try {
            // The file is checked again at start, because the device or the file may have changed
            // since it was chosen.
            this.checkTucFirmwareFile();
            this.startUpdateButton.setDisable(false);
            this.firmwareDetailsPane.setDisable(false);
        } catch (Exception ex) {
            this.startUpdateButton.setDisable(true);
            this.firmwareDetailsPane.setDisable(true);
            if (logger.isDebugEnabled())
                logger.debug(activeDevice.getDeviceInformation() + " Error load firmware file " + this.getFirmwareFile().getName() + " - " + ex.getMessage());
            AlertDialog.showAlert("Problem with firmware file.", ex.getMessage(), Alert.AlertType.INFORMATION);
            // On any failure, no task is created.
            return;
        }

        Task<Void> task;
        if (isTuc2) {
            // The TUC2 task needs the UPnP device, and the legacy task needs the TUCDevice; the
            // earlier check made sure the UPnP device exists.
            task = new Tuc2FirmwareUpdateTask(this.activeDevice.getTucUpnpDevice(), this.getFirmwareFile().getAbsolutePath());
        } else {
            task = new TucFirmwareUpdateTask(this.activeDevice.getTucDevice(), this.getFirmwareFile().getAbsolutePath());
        }
        // One handler serves both outcomes. A cancel arrives as a failure with
        // InterruptedException, not as the Task's cancelled state.
        FirmwareUpdateTaskEventHandler handler = new FirmwareUpdateTaskEventHandler();
        task.setOnFailed(handler);
        task.setOnSucceeded(handler);
        // These bindings stay in place until the handler unbinds them at the end of the task.
        this.updateProgress.progressProperty().bind(task.progressProperty());
        this.updateLabel.textProperty().bind(task.messageProperty());
        this.startUpdateButton.setVisible(false);
        this.startUpdateButton.setDisable(true);
        this.cancelUpdateButton.setVisible(true);
        this.cancelUpdateButton.setDisable(false);
        // Paired with onFirmwareUpdateCompleted, which the handler calls for every success or
        // failure.
        this.parentController.onFirmwareUpdateStarted();
        this.firmwareUpdateThread = new Thread(task);
        // A daemon thread does not keep the JVM alive if the application exits during an update.
        this.firmwareUpdateThread.setDaemon(true);
        this.firmwareUpdateThread.start();
    }

    @FXML
    private void cancelUpdate(ActionEvent event) {
        boolean result = AlertDialog.showConfirmation("Cancel Firmware Update", "Are you sure you want to cancel the Firmware Update?");
        if (result) {
            // This only sets the interrupt flag. The tasks notice it in gotCancelled or
            // sendingMetlet, after flashing, or while sleeping.
            this.firmwareUpdateThread.interrupt();
        }
    }

    /**
     * Runs the legacy .bin update through Flash, which reports back through showProgress,
     * showMessage and gotCancelled. It then pings the device to refresh its details.
     */
    private class TucFirmwareUpdateTask extends Task<Void> implements CallbackInterface {

        private TUCDevice device;
        private String firmwareFile;

        TucFirmwareUpdateTask(TUCDevice tuc, String firmware) {
            this.device = tuc;
            this.firmwareFile = firmware;

        }

        @Override
        protected Void call() throws TUCException, FlashException, IOException, CommConnectionException, InterruptedException, TUCConfigManagerException {
            updateMessage("Updating Firmware...");

            // Addresses are taken from activeDevice's current TUCDevice; the device field is used
            // only by pingDevice.
            TUCDevice tucDevice = activeDevice.getTucDevice();
            // In bootloader mode the address is built from the device's raw IP bytes; otherwise
            // the device's InetAddress is used.
            InetAddress assignIP = tucDevice.isBootloader() ? InetAddress.getByAddress(tucDevice.getIP()) : tucDevice.getInetAddress();
            String ipAddress = assignIP.getHostAddress();
            String macAddress = tucDevice.getMacAddressString();
            String localAddress = tucDevice.getLocalHost().getHostAddress();
            FirmwareInformation fInfo = FirmwareInformation.getFirmwareFileInformation(new File(this.firmwareFile));
            // call runs on the worker thread, so the labels are updated on the JavaFX Application
            // Thread.
            Platform.runLater(() -> setFirmwareInfo(fInfo));
            Flash flash = new Flash(this, ipAddress, macAddress, localAddress, this.firmwareFile);

            flash.flashFirmware();
            // The flag is left set, so the InterruptedException reaches the handler, which shows
            // "Cancelled.".
            if (Thread.currentThread().isInterrupted()) {
                throw new InterruptedException();
            }

            // A negative progress value makes the bar indeterminate while pinging.
            updateProgress(-1, 0);
            updateMessage("Trying to ping the device...");
            this.pingDevice();
            updateMessage("Success");
            return null;
        }

        private void pingDevice() throws TUCException, IOException {
            // Makes five attempts (i = 0 to 4), each with a 2000 ms timeout. The first success
            // breaks out of the loop, and only the fifth failure is thrown.
            for (int i = 0; i <= 4; i++) {
                try {
                    TUCUDPControl control = new TUCUDPControl(this.device);
                    control.setTimeout(2000);
                    control.updateTUCDevice();
                    parentController.updateSelectedDevice();
                } catch (TUCException | IOException ex) {
                    if (i < 4) {
                        continue;
                    }
                    throw ex;
                }
                break;
            }
        }

        /**
         * Flash reports a percentage, so 100 is the total.
         */
        public void showProgress(int progress) {
            updateProgress(progress, 100);
        }

        public void showMessage(String message) {
            updateMessage(message);
        }

        /**
         * Flash polls this to learn whether the user cancelled.
         */
        public boolean gotCancelled() {
            return Thread.currentThread().isInterrupted();
        }

    }

    /**
     * Runs the METJ update over TCP port 40001, waits 12 seconds for the device to restart, and
     * then tries up to four times to refresh the device's details. Progress uses two halves:
     * sending metlets fills the first half and the restart wait fills the second.
     */
    private class Tuc2FirmwareUpdateTask extends Task<Void> implements UserInterface {

        private String firmware;
        private Device tuc;

        public Tuc2FirmwareUpdateTask(Device tuc, String firmware) {
            this.firmware = firmware;
            this.tuc = tuc;
        }

        @Override
        public Void call() throws Exception {
            // The connection is opened before the image is loaded, so an unreachable device fails
            // with CommConnectionException, which the handler maps to a hint about connection
            // settings.
            ICommConnection connection = new TcpConnection(tuc.getInetAddress().getHostAddress(), 40001);
            connection.connect();
            InputStream metjStream;

            if (this.firmware.toLowerCase().endsWith(".zip")) {
                ReleaseArchive archive = new ReleaseArchive(new File(this.firmware));
                metjStream = archive.getMetj();
            } else {
                metjStream = new FileInputStream(this.firmware);
            }
            METJFlash flash = new METJFlash();
            flash.load(metjStream);
            // The labels are changed on the JavaFX Application Thread.
            Platform.runLater(() -> FirmwareUpdatePaneController.this.setFirmwareInfo(flash));

            flash.setConnection(connection);

            try {
                flash.flash(this);

                // A cancel seen during flashing ends the task here with InterruptedException.
                if (Thread.currentThread().isInterrupted()) {
                    throw new InterruptedException();
                }
            } finally {
                // The interrupt status is cleared before disconnecting, whether flashing returned
                // or threw; an exception already thrown still propagates.
                Thread.interrupted();
                flash.getConnection().disconnect();
            }

            if (logger.isDebugEnabled())
                logger.debug(activeDevice.getDeviceInformation() + " FirmwareUpdateTask wait");
            updateMessage("Waiting for the device to restart");
            updateProgress(1, 2);

            // The wait runs for 12000 ms. A cancel during the wait makes Thread.sleep throw
            // InterruptedException.
            long waitTime = 12000;
            long startTime = System.currentTimeMillis();
            long waitUntil = startTime + waitTime;

            while (System.currentTimeMillis() < waitUntil) {
                // Fills the second half of the bar; for example, after 6000 ms, 1 + 6000/12000 =
                // 1.5 out of 2, which is 75%.
                updateProgress(1 + (double) (System.currentTimeMillis() - startTime) / waitTime, 2);
                Thread.sleep(10);
            }

            updateMessage("Try to reach the device");
            updateProgress(-1, 100);

            // i runs 3, 2, 1, 0, giving four attempts with no pause between them. An
            // InterruptedException is thrown at once, and any other failure is thrown only on the
            // last attempt.
            for (int i = 4; --i >= 0; ) {
                try {
                    tuc.updateDevice();
                    parentController.updateSelectedDevice();
                    break;
                } catch (Exception e) {
                    if (i == 0 || InterruptedException.class.isInstance(e)) {
                        throw e;
                    }
                }
            }

            return null;
        }

        /**
         * The bootloader is being initialized.
         */
        public void initializingBootloader() {
            // A negative value makes the bar indeterminate.
            this.updateProgress(-1f, 1f);
            updateMessage("Initializing bootloader...");
        }

        /**
         * The bootloader is initialized.
         */
        public void initializedBootloader() {
        }

        /**
         * A Metlet is sent.
         *
         * @param current the currently sent metlet
         * @param max the maximum number of metlets
         * @return <code>true</code> if a cancel was requested
         */
        public boolean sendingMetlet(int current, int max) {
            // Metlets fill the first half of the bar; for example, metlet 1 of 10 gives 0 of 2 and
            // metlet 10 of 10 gives 0.9 of 2 (45%). Returning true asks METJFlash to stop.
            this.updateProgress((current - 1) / (double) max, 2);
            updateMessage("Sending metlet " + current + " of " + max + "...");
            return Thread.currentThread().isInterrupted();
        }

        /**
         * Sending a Metlet is retried.
         */
        public void retryingMetlet() {
            updateMessage("Retrying metlet...");
        }

        /**
         * The receive buffer is being flushed.
         */
        public void flushingRecvBuffer() {
            // A negative value makes the bar indeterminate.
            this.updateProgress(-1f, 0f);
            updateMessage("Flushing receive buffer...");
        }

        /**
         * The receive buffer is flushed.
         */
        public void flushedRecvBuffer() {
        }

    }

    /**
     * Task handlers run on the JavaFX Application Thread, so the controls can be changed directly
     * here.
     */
    private class FirmwareUpdateTaskEventHandler implements EventHandler<WorkerStateEvent> {

        @Override
        public void handle(WorkerStateEvent e) {
            Worker<?> firmwareUpdateTask = e.getSource();
            EventType<?> type = e.getEventType();

            if (type.equals(WorkerStateEvent.WORKER_STATE_SUCCEEDED)) {
                AlertDialog.showAlert("Update success.", "Successfully updated the firmware.", Alert.AlertType.INFORMATION);
            } else {
                Exception ex = (Exception) firmwareUpdateTask.getException();
                logger.warn(activeDevice.getDeviceInformation() + " " + ex.getMessage(), ex);
                // A cancel from cancelUpdate ends up here, because both tasks turn the interrupt
                // into InterruptedException.
                if (ex instanceof InterruptedException) {
                    AlertDialog.showAlert("Cancelled.", "Firmware update process was interrupted.", Alert.AlertType.INFORMATION);

                } else if (ex instanceof CommConnectionException) {
                    CommConnectionException ce = (CommConnectionException) ex;
                    // Only CONNECT_FAILED gets the connection-settings hint. Other codes show the
                    // library's own error description.
                    if (ce.getErrorCode() == CommConnectionException.CONNECT_FAILED) {
                        AlertDialog.showAlert("Update problem", "TUC is not reachable. Please check the connection settings.", Alert.AlertType.WARNING);
                    } else {
                        AlertDialog.showException(new TUCConfigManagerException(ce.getErrorDescription(), ce));
                    }

                } else {
                    AlertDialog.showException(ex);
                }
            }

            // The bindings from startUpdate must be removed before the controls can be reset to
            // their idle state.
            updateLabel.textProperty().unbind();
            updateLabel.setText("");
            updateProgress.progressProperty().unbind();
            updateProgress.setProgress(0);
            startUpdateButton.setVisible(true);
            startUpdateButton.setDisable(false);
            cancelUpdateButton.setVisible(false);
            cancelUpdateButton.setDisable(true);
            // Runs after every outcome, balancing the onFirmwareUpdateStarted call in startUpdate.
            parentController.onFirmwareUpdateCompleted();
        }

    }

}
