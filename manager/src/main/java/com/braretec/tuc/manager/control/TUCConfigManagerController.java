/*
 * Acts as the JavaFX controller for the main window: it finds devices on the network, lists them
 * in a table and loads details of the selected one into three child panes. A rescan starts two
 * background tasks at once. One is a legacy scan that returns TUCDevice objects. The other is a
 * UPnP discovery that writes the static upnpDevices list. The legacy scan's success handler waits
 * for the UPnP thread, then merges both results into one sorted list of TUCDeviceModel rows.
 * Selecting a row runs a SelectionChangedTask that caches a DeviceInfo on the model and then hands
 * the active device to the overview, firmware-update and web-view pane controllers, which call
 * back through the update hooks to lock and reload the UI.
 */
package com.braretec.tuc.manager.control;

import com.braretec.lib.connection.UdpConnection;
import com.braretec.lib.tuc.TUCException;
import com.braretec.lib.tuc.TUCManager;
import com.braretec.lib.tuc.handler.TUCUDPControl;
import com.braretec.lib.tuc.types.TUCDevice;
import com.braretec.lib.upnp.Device;
import com.braretec.lib.upnp.Discovery;
import com.braretec.tuc.manager.DeviceInfo;
import com.braretec.tuc.manager.TUCConfigManager;
import com.braretec.tuc.manager.TUCDeviceModel;
import com.braretec.tuc.manager.utils.AlertDialog;
import com.braretec.tuc.manager.utils.Utils;

import java.io.IOException;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.ResourceBundle;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.concurrent.Task;
import javafx.concurrent.Worker;
import javafx.concurrent.WorkerStateEvent;
import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.event.EventType;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Label;
import javafx.scene.control.Tab;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.Tooltip;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.image.Image;
import javafx.scene.input.MouseEvent;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;

import javax.xml.parsers.ParserConfigurationException;

import org.slf4j.Logger;
import org.xml.sax.SAXException;

public final class TUCConfigManagerController implements Initializable {
	/**
	 * UPnP search target passed to Discovery; only devices answering this target end up in
	 * upnpDevices.
	 */
	private static final String[] DEFAULT_SEARCH_TARGETS = new String[] { "urn:www-braretec-com:device:TUC:2" };
	/**
	 * Row most recently selected in the table; the selection task handlers read this field rather
	 * than the task's own model.
	 */
	private TUCDeviceModel activeDevice;

	private List<TUCDevice> devices = new ArrayList<TUCDevice>();

	/**
	 * Static so the static ScanUpnpDevicesTask can write it; it is read on the FX thread only
	 * after upnpThread.join(), which makes the background write visible.
	 */
	private static List<Device> upnpDevices = null;

	private List<TUCDeviceModel> deviceModels = new ArrayList<TUCDeviceModel>();

	private Hashtable<String, DeviceInfo> deviceInfoByIp = new Hashtable<>();

	private String version;

	private String copyrightText;

	/**
	 * Thread of the latest UPnP discovery, joined by the legacy scan's success handler before
	 * results are merged.
	 */
	private Thread upnpThread;

	@FXML WebViewPaneController webViewPaneController;

	@FXML private OverviewPaneController overviewPaneController;

	@FXML private FirmwareUpdatePaneController firmwareUpdatePaneController;

	@FXML private TableColumn<TUCDeviceModel, String> deviceIPCol;

	@FXML private TableColumn<TUCDeviceModel, String> deviceNameCol;

	@FXML private Label infoMessage;

	@FXML private Label copyrightLabel;

	@FXML private TableView<TUCDeviceModel> tableView;

	@FXML private javafx.scene.control.Button scanButton;

	@FXML private javafx.scene.control.TabPane tabPane;

	@FXML private Tab overviewTab;

	@FXML private Tab firmwareUpdateTab;

	@FXML private Tab webViewTab;

	private Stage stage;

	private Logger logger = TUCConfigManager.getLogger();



	/**
	 * Runs the legacy device scan off the FX thread with a 3000 ms scan time; its result arrives
	 * as the task value in ScanDevicesTaskEventHandler.
	 */
	private static class ScanDevicesTask extends Task<List<TUCDevice>> {

		@Override
		protected List<TUCDevice> call() throws IOException, InterruptedException {
			return TUCManager.scanDevices(3000);
		}
	}

	/**
	 * Runs UPnP discovery with a 3000 ms window and IPv6 enabled, returning nothing; the result
	 * travels through the static upnpDevices field instead of the task value.
	 */
	private static class ScanUpnpDevicesTask extends Task<Void> {
		@Override
		protected Void call() throws IOException, InterruptedException, ParserConfigurationException, SAXException, UnknownHostException {
			Discovery discovery = new Discovery(3000, DEFAULT_SEARCH_TARGETS);
			discovery.setIpv6Enabled(true);
			upnpDevices = discovery.discover();
			return null;
		}
	}

	/**
	 * Handles the scheduled, succeeded and failed states of the legacy scan; only these three are
	 * registered, so the final else branch handles failure only.
	 */
	private class ScanDevicesTaskEventHandler implements EventHandler<WorkerStateEvent> {

		@Override
		public void handle(WorkerStateEvent event) {
			Worker<?> scanDevicesTask = event.getSource();
			EventType<?> type = event.getEventType();
			// Scheduled: locks the scan button and table and empties every list so rows from an
			// earlier scan cannot mix with the new results.
			if (type.equals(WorkerStateEvent.WORKER_STATE_SCHEDULED)) {
				resetLabels();
				tableView.setItems(null);
				scanButton.setDisable(true);
				tableView.setDisable(true);
				infoMessage.setText("Looking for TUC Devices...");
				tableView.getSelectionModel().clearSelection();
				deviceModels.clear();
				deviceInfoByIp.clear();
				devices.clear();
			} else if (type.equals(WorkerStateEvent.WORKER_STATE_SUCCEEDED)) {
				devices = (List<TUCDevice>) scanDevicesTask.getValue();
				populateTUCDeviceModels(devices);
				try {
					// Blocks the FX thread until UPnP discovery ends, at most about its 3000 ms
					// window, so both result sets are merged together; legacy models are added
					// first so UPnP devices can attach to them.
					upnpThread.join();
				} catch (InterruptedException e) {}
				populateTUCUpnpModels(upnpDevices);
				// A null comparator sorts by natural ordering, so TUCDeviceModel must be
				// Comparable or this throws ClassCastException.
				deviceModels.sort(null);
				ObservableList<TUCDeviceModel> data = FXCollections.observableArrayList(deviceModels);
				deviceIPCol.setCellValueFactory(new PropertyValueFactory<TUCDeviceModel, String>("ipAddress"));
				deviceNameCol.setCellValueFactory(new PropertyValueFactory<TUCDeviceModel, String>("name"));
				tableView.setItems(data);
				scanButton.setDisable(false);
				tableView.setDisable(false);
				infoMessage.setText("Found " + deviceModels.size() + " devices.");
			} else {
				scanButton.setDisable(false);
				tableView.setDisable(true);
				infoMessage.setText("An error occurred. Please try again later.");
				Exception ex = (Exception) scanDevicesTask.getException();
				AlertDialog.showException(ex);
			}
		}
	}

	private class ScanUpnpDevicesTaskEventHandler implements EventHandler<WorkerStateEvent> {

		@Override
		public void handle(WorkerStateEvent e) {
			Worker<?> scanUpnpDevicesTask = e.getSource();
			EventType<?> type = e.getEventType();
			// Resetting to null means that if discovery fails, populateTUCUpnpModels sees null and
			// adds no UPnP rows.
			if (type.equals(WorkerStateEvent.WORKER_STATE_SCHEDULED)) {
				upnpDevices = null;
			} else if (!type.equals(WorkerStateEvent.WORKER_STATE_SUCCEEDED)) {
				infoMessage.setText("An error occurred. Please try again later.");
				Exception ex = (Exception) scanUpnpDevicesTask.getException();
				AlertDialog.showException(ex);
			}
		}
	}

	/**
	 * Closes the window first and then saves the application config, so settings are written on
	 * every close request.
	 */
	private class ExitApplicationEventHandler implements EventHandler<WindowEvent> {

		@Override
		public void handle(WindowEvent e) {
			stage.close();
			TUCConfigManager.saveConfig();
		}
	}

	/**
	 * Must be called with the primary stage so alert dialogs have an owner and closing the window
	 * saves the config.
	 */
	public void setStage(Stage parent) {
		stage = parent;
		AlertDialog.initOwner(stage);
		EventHandler<WindowEvent> handler = new ExitApplicationEventHandler();
		stage.setOnCloseRequest(handler);
	}

	public void setVersion(String version) {
		this.version = version;
		webViewPaneController.setVersion(version);
	}

	public void setYear(String year) {
		copyrightText = "© Copyright " + year + ", Example Devices Inc.";
		copyrightLabel.setText(copyrightText);
	}

	@Override
	public void initialize(URL url, ResourceBundle rb) {
		overviewPaneController.setParentController(this);
		firmwareUpdatePaneController.setParentController(this);
		// Fires the scan button's action event so a device search starts as soon as the view is
		// initialised.
		scanButton.fire();
		Tooltip tooltip = new Tooltip();
		tooltip.setText("Search for TUC devices");
		scanButton.setTooltip(tooltip);
		// Every change of the table selection, including clearing it, reloads details through
		// onSelectionChanged.
		tableView.getSelectionModel().selectedItemProperty().addListener((ov, oldVal, newVal) -> onSelectionChanged());
	}

	/**
	 * Matches the os.name system property case-insensitively against "os x"; the interface check
	 * below runs only there.
	 */
	private static boolean isOSX() {
		return System.getProperty("os.name").toLowerCase().contains("os x");
	}

	/**
	 * warn the user if more than one network interface is active
	 */
	private void verifyActiveInterfaces() {
		// A SocketException while listing interfaces is only logged at debug level, and the scan
		// goes ahead without a warning.
		try {
			List<InetAddress> addresses = UdpConnection.getAllInterfaceInetAddresses();
			if (addresses.size() > 1) {
				AlertDialog.showAlert("Multiple network interfaces found",
						"Please enable a single interface (e.g. ethernet) and disable the others. Communication to TUC Devices will not work reliably when multiple interfaces are active!",
						Alert.AlertType.WARNING);
			}
		} catch (SocketException ex) {
			if (logger.isDebugEnabled()) {
				logger.debug(ex.toString());
			}
		}
	}

	@FXML
	private void onRescanClicked(Event event) {
		if (isOSX()) {
			verifyActiveInterfaces();
		}
		// Starts the legacy scan and UPnP discovery on separate daemon threads so they run in
		// parallel and do not keep the JVM alive on exit.
		ScanDevicesTask task = new ScanDevicesTask();
		ScanDevicesTaskEventHandler handler = new ScanDevicesTaskEventHandler();
		task.setOnScheduled(handler);
		task.setOnFailed(handler);
		task.setOnSucceeded(handler);
		Thread th = new Thread(task);
		th.setDaemon(true);
		th.start();

		ScanUpnpDevicesTask upnpTask = new ScanUpnpDevicesTask();
		ScanUpnpDevicesTaskEventHandler upnpHandler = new ScanUpnpDevicesTaskEventHandler();
		upnpTask.setOnScheduled(upnpHandler);
		upnpTask.setOnFailed(upnpHandler);
		upnpTask.setOnSucceeded(upnpHandler);
		// Stored in a field because the legacy scan's success handler joins this thread.
		upnpThread = new Thread(upnpTask);
		upnpThread.setDaemon(true);
		upnpThread.start();
	}

	@FXML
	public void onSelectionChanged() {
		if (logger.isDebugEnabled()) {
			logger.debug("onSelectionChanged");
		}
		TUCDeviceModel selectedModel = tableView.getSelectionModel().getSelectedItem();
		// A null selection, as after clearSelection during a rescan, only clears the panes and
		// starts no task.
		if (null != selectedModel) {
			activeDevice = selectedModel;
			updateDevice(activeDevice);
		} else {
			resetLabels();
		}
	}

	/**
	 * Clearing the cached info forces SelectionChangedTask to query the device again instead of
	 * returning early; activeDevice must be non-null here.
	 */
	public void updateSelectedDevice() {
		activeDevice.setInfo(null);
		onSelectionChanged();
	}

	void updateDevice(TUCDeviceModel device) {
		SelectionChangedTask task = new SelectionChangedTask(device);
		SelectionChangedTaskEventHandler handler = new SelectionChangedTaskEventHandler();
		task.setOnScheduled(handler);
		task.setOnFailed(handler);
		task.setOnSucceeded(handler);
		Thread th = new Thread(task);
		th.setDaemon(true);
		th.start();
	}

	/**
	 * Takes the part of the USN before "::", keeps its last 12 characters in upper case and
	 * inserts colons from the right so earlier offsets do not shift; for example
	 * "uuid:x-001122aabbcc::urn" gives "00:11:22:AA:BB:CC". A first part shorter than 12
	 * characters makes substring throw.
	 */
	private String parseMacFromUsn(String usn) {
		usn = usn.split("::")[0];
		usn = usn.substring(usn.length() - 12).toUpperCase();
		StringBuilder sb = new StringBuilder(usn);
		for (int i = 10; i > 0; i -= 2) {
			sb.insert(i, ":");
		}
		return sb.toString();
	}

	private static class SelectionChangedTask extends Task<Void> {
		private TUCDeviceModel model;
		private Logger logger = TUCConfigManager.getLogger();

		SelectionChangedTask(TUCDeviceModel tucDevice) {
			model = tucDevice;
		}

		/**
		 * Runs off the FX thread. It fills the info fields from the legacy device if present, then
		 * lets the UPnP device override them, and stores the result on the model.
		 */
		@Override
		protected Void call() throws IOException, TUCException, Exception {

			// Cached info from an earlier load is reused; updateSelectedDevice clears it to force
			// a reload.
			if (null != model.getInfo()) {
				return null;
			}

			String name = "";
			String firmwareName = "";
			String firmwareVersion = "00.00";
			String hardwareName = "";
			String hardwareVersion = "00.00";
			String ipAddress = "unknown";
			String macAddress = "";
			String serialNumber = "";

			if (null != model.getTucDevice()) {
				if (logger.isDebugEnabled()) {
					logger.debug("get legacy information from " + model.getTucDevice().getInetAddress());
				}
				TUCDevice device = model.getTucDevice();
				TUCUDPControl control = new TUCUDPControl(device);
				// Uses a 2000 ms UDP timeout; a failure in updateTUCDevice propagates and triggers
				// the failed-state handler.
				control.setTimeout(2000);
				control.updateTUCDevice();
				device = control.getDevice();
				try {
					control.addTUCSetting();
				} catch (IOException | TUCException e) {
					logger.warn(model.getDeviceInformation() + " Error adding TUC Settings - " + e.getMessage());
					// fall back to default settings
					device.setIP(device.getInetAddress().getAddress());
					// When reading settings fails, the device keeps its own address as IP and gets
					// fixed fallback values so the fields below can still be shown.
					device.setGateway(new byte[] { 0, 0, 0, 0 });
					device.setSubnetMask(new byte[] { 0, 0, 0, 0 });
					device.setFirmwareRevision(0xC8);
					device.setHardwareRevision(0xCB);
				}
				name = device.getName();
				// A revision of 0 is shown as "---"; otherwise, for example, 210 becomes "02.10".
				firmwareVersion = device.getFirmwareRevision() == 0 ? "---" : convertRevisionToString(device.getFirmwareRevision());
				hardwareVersion = device.getHardwareRevision() == 0 ? "---" : convertRevisionToString(device.getHardwareRevision());
				ipAddress = ((null == device.getInetAddress() || device.getInetAddress().isAnyLocalAddress()) ? "---" : device.getInetAddress().getHostAddress());
				macAddress = device.getMacAddressString();
			}

			if (null != model.getTucUpnpDevice()) {
				if (logger.isDebugEnabled()) {
					logger.debug("get additional information from upnp device " + model.getTucUpnpDevice().getInetAddress());
				}
				// The UPnP address overrides any legacy address, even when the device is not
				// reachable.
				ipAddress = model.getTucUpnpDevice().getInetAddress().getHostAddress();
				if (model.isReachable()) {
					Device device = model.getTucUpnpDevice();
					// Device info is read over TCP; the connection is always disconnected in the
					// finally block, and errors while disconnecting are ignored.
					com.braretec.lib.connection.ICommConnection connection = new com.braretec.lib.connection.TcpConnection(device.getInetAddress().getHostAddress(), 40001);
					com.braretec.lib.firmware.DeviceFirmware deviceFirmware = new com.braretec.lib.firmware.DeviceFirmware(connection);
					try {
						com.braretec.lib.firmware.DeviceInfo deviceInfo = deviceFirmware.getInfo();
						name = device.getDescription().getFriendlyName();
						firmwareName = deviceInfo.firmwareName;
						firmwareVersion = convertRevisionToString(deviceInfo.firmwareRevision);
						hardwareName = deviceInfo.hardwareName;
						hardwareVersion = convertRevisionToString(deviceInfo.hardwareRevision);
						serialNumber = deviceInfo.serialNumber;
					} catch (com.braretec.lib.connection.CommConnectionException e) {
						if (logger.isDebugEnabled()) {
							logger.debug(model.getDeviceInformation() + " Unable to get device info from " + device.getInetAddress().getHostAddress());
						}
						// When the TCP query fails, the firmware version becomes "0.0", and the
						// hardware version is set to "02.00" only if no legacy data replaced its
						// "00.00" default.
						firmwareVersion = "0.0";
						if (hardwareVersion.equals("00.00")) {
							hardwareVersion = "02.00";
						}
						ipAddress = device.getInetAddress().getHostAddress();
					} finally {
						try {
							connection.disconnect();
						} catch (com.braretec.lib.connection.CommConnectionException e) {}
					}
				} else if (null == model.getTucDevice()) {
					name = "Unknown - device not reachable";
					firmwareName = "TUC2";
					firmwareVersion = ">= 02.00";
					hardwareName = "TUC2";
					hardwareVersion = ">= 02.00";
					ipAddress = "unknown";
				}
			}
			model.setInfo(new DeviceInfo(name, firmwareName, firmwareVersion, hardwareName, hardwareVersion, ipAddress, macAddress, serialNumber));
			model.updateModel();
			return null;
		}
	}

	private boolean isDeviceInBootloader() {
		// True only when a legacy device is selected and reports bootloader mode; UPnP-only
		// devices never count.
		return null != activeDevice && null != activeDevice.getTucDevice() && activeDevice.getTucDevice().isBootloader();
	}

	/**
	 *
	 * @param revision
	 * @return a formatted String, major revision uses 2 characters (padded with 0), e.g.
	 * convertRevisionToString(103) gives "01.03"
	 */
	private static String convertRevisionToString(int revision) {
		// Prefixes "0" to the first digit and puts a dot after it, so it assumes a three-digit
		// value: 210 gives "02.10".
		String digits = Integer.toString(revision);
		return "0" + digits.substring(0, 1) + "." + digits.substring(1);
	}

	/**
	 *
	 * @param revision
	 * @return a formatted String, major revision uses 2 characters (padded with 0), e.g.
	 * convertRevisionToString("103") gives "01.03"
	 */
	protected static String convertRevisionToString(String revision) {
		// A string that is not an integer, such as "1.2", is returned unchanged.
		try {
			return convertRevisionToString(Integer.parseInt(revision));
		} catch (NumberFormatException e) {
			return revision;
		}
	}

	/**
	 * Disables the whole tab pane and re-enables the web-view tab through
	 * showBootloaderWarnings(false) before clearing both child panes.
	 */
	private void resetLabels() {
		tabPane.setDisable(true);
		showBootloaderWarnings(false);
		overviewPaneController.resetLabels();
		firmwareUpdatePaneController.resetLabels();
	}

	protected void onFirmwareUpdateStarted() {
		scanButton.setDisable(true);
		tableView.setDisable(true);
		overviewTab.setDisable(true);
		webViewTab.setDisable(true);
	}

	/**
	 * The table and web-view tab are not re-enabled here; the reload started by
	 * updateSelectedDevice enables them when it succeeds.
	 */
	protected void onFirmwareUpdateCompleted() {
		scanButton.setDisable(false);
		overviewTab.setDisable(false);
		updateSelectedDevice();
	}

	protected void onIpUpdateStarted() {
		scanButton.setDisable(true);
		tableView.setDisable(true);
		firmwareUpdateTab.setDisable(true);
		webViewTab.setDisable(true);
	}

	protected void onIpUpdateCompleted() {
		scanButton.setDisable(false);
		firmwareUpdateTab.setDisable(false);
		updateSelectedDevice();
	}

	/**
	 * The web-view tab is disabled while the device is in the bootloader and enabled otherwise, so
	 * every call sets its state.
	 */
	private void showBootloaderWarnings(boolean inBootloader) {
		if (inBootloader) {
			AlertDialog.showAlert("TUC Bootloader",
					"This device is running the TUC Bootloader which means it does not have a working firmware!\n" +
					"The IP Address  shown will be assigned for the bootloader only.\n" +
					"Please verify the IP address assignment and perform a  firmware upgrade.",
					Alert.AlertType.WARNING);
		}
		webViewTab.setDisable(inBootloader);
	}

	@FXML
	private void onLogoClicked(MouseEvent event) throws IOException {
		Stage stage = new Stage();
		FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("AboutWindow.fxml"));
		Parent root = fxmlLoader.load();
		AboutWindowController controller = fxmlLoader.getController();
		controller.setVersionInfo(version);
		controller.setCopyrightText(copyrightText);
		Scene scene = new Scene(root);
		stage.setTitle("About TUC Config Manager");
		stage.getIcons().add(new Image(this.getClass().getResource("wellen_braretec.gif").toString()));
		stage.setScene(scene);
		stage.initModality(Modality.APPLICATION_MODAL);
		stage.showAndWait();
	}

	private void populateTUCDeviceModels(List<TUCDevice> devices) {
		for (TUCDevice tuc : devices) {
			if (logger.isDebugEnabled()) {
				logger.debug("Add tuc device " + tuc.getIPAddress());
			}
			deviceModels.add(new TUCDeviceModel(tuc));
		}
	}

	/**
	 * Attaches each UPnP device to an existing legacy model when getTUCDeviceModel finds a match,
	 * otherwise adds a new UPnP-only model; a null list adds nothing.
	 */
	private void populateTUCUpnpModels(List<Device> devices) {
		TUCDeviceModel model;
		if (null == devices) {
			return;
		}
		Iterator<Device> iterator = devices.iterator();
		while (iterator.hasNext()) {
			Device tuc = iterator.next();
			model = getTUCDeviceModel(tuc);
			if (null == model) {
				try {
					if (logger.isDebugEnabled()) {
						logger.debug("Add upnp tuc device " + tuc.getInetAddress());
					}
					deviceModels.add(new TUCDeviceModel(tuc));
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			} else {
				if (logger.isDebugEnabled()) {
					logger.debug("update tuc device " + tuc.getInetAddress() + " with upnp");
				}
				model.setTucUpnpDevice(tuc);
			}
		}
	}

	/**
	 * Matching relies on TUCDeviceModel.equals accepting a Device; this is a linear search, and
	 * the first match wins.
	 */
	private TUCDeviceModel getTUCDeviceModel(Device tuc) {
		for (TUCDeviceModel model : deviceModels) {
			if (model.equals(tuc)) {
				return model;
			}
		}
		return null;
	}

	private void clearARPCache(String ip) {
		try {
			// Deletes the system ARP entry for the device IP before it is queried; failures are
			// only printed.
			Utils.executeSystemCommand("arp -d " + ip);
		} catch (IOException | InterruptedException ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Turns the selection task's states into UI changes on the FX thread; on failure it clears the
	 * selection, which resets the panes through the selection listener.
	 */
	private class SelectionChangedTaskEventHandler implements EventHandler<WorkerStateEvent> {

		@Override
		public void handle(WorkerStateEvent e) {
			Worker<?> selectionChangedTask = e.getSource();
			EventType<?> type = e.getEventType();
			if (type.equals(WorkerStateEvent.WORKER_STATE_SCHEDULED)) {
				onSelectionChangedTaskScheduled();
			} else if (type.equals(WorkerStateEvent.WORKER_STATE_SUCCEEDED)) {
				onSelectionChangedTaskSuccess();
			} else {
				tableView.setDisable(false);
				tableView.getSelectionModel().clearSelection();
				infoMessage.setText("An error occurred. Please try again later.");
				Exception ex = (Exception) selectionChangedTask.getException();
				AlertDialog.showException(ex);
			}
		}
	}

	private void onSelectionChangedTaskScheduled() {
		tableView.setDisable(true);
		resetLabels();
		// The legacy address is preferred for clearing the ARP cache and for the message; if
		// neither device is set, only the labels are reset.
		if (null != activeDevice.getTucDevice()) {
			clearARPCache(activeDevice.getTucDevice().getInetAddress().getHostAddress());
			infoMessage.setText("Loading information for: " + activeDevice.getTucDevice().getMacAddressString());
		} else if (null != activeDevice.getTucUpnpDevice()) {
			clearARPCache(activeDevice.getTucUpnpDevice().getInetAddress().getHostAddress());
			infoMessage.setText("Loading information for: " + parseMacFromUsn(activeDevice.getTucUpnpDevice().getUsn()));
		}
	}

	private void onSelectionChangedTaskSuccess() {
		if (logger.isDebugEnabled()) {
			logger.debug(activeDevice.getDeviceInformation() + " onSelectionChangedTaskSuccess");
		}
		// Hands the loaded device to all three panes before enabling the tabs, so they never show
		// stale data.
		webViewPaneController.setActiveDevice(activeDevice);
		overviewPaneController.setActiveDevice(activeDevice);
		firmwareUpdatePaneController.setActiveDevice(activeDevice);
		showBootloaderWarnings(isDeviceInBootloader());
		tableView.setDisable(false);
		tabPane.setDisable(false);
		// Unlike the scheduled handler, the UPnP USN is preferred here for the message, so a
		// device with both sources is shown by its USN-derived MAC.
		if (null != activeDevice.getTucUpnpDevice()) {
			infoMessage.setText("Loaded information for: " + parseMacFromUsn(activeDevice.getTucUpnpDevice().getUsn()));
		} else if (null != activeDevice.getTucDevice()) {
			infoMessage.setText("Loaded information for: " + activeDevice.getTucDevice().getMacAddressString());
		}
	}
}
