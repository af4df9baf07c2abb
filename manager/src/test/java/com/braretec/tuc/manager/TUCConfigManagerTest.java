/*
 * Drives the TUC Config Manager GUI end to end. main runs on a daemon thread with user.home
 * redirected to a temporary directory, and the tests act on the nodes of the main window through
 * CSS selectors. Every read or change of a node goes through fx, which queues a task on the JavaFX
 * thread and waits up to 10 seconds; waitFor repeats such a task every 100 ms until it yields a
 * result. Presses and row selections are queued without waiting, because their handlers may block
 * in a modal dialog, which answer later finds and closes. The tests run in @Order order and share
 * one window and its state, and an @AfterEach check fails a test when the FX thread threw.
 */
package com.braretec.tuc.manager;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.braretec.lib.TestNet;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.event.Event;
import javafx.event.EventType;
import javafx.geometry.Bounds;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.web.WebView;
import javafx.stage.Stage;
import javafx.stage.Window;
import javafx.stage.WindowEvent;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

import com.braretec.tuc.manager.widget.IP6HBox;
import com.braretec.tuc.manager.widget.IPHBox;

/**
 * TUC Config Manager through its real start (main), against the stand-ins of the test network. One
 * JavaFX start per JVM, so the jobs run in order in one window; the last one closes it.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class TUCConfigManagerTest {

	/**
	 * Temporary user home; the program keeps its settings under .brareTec/TUCConfigManager inside
	 * it.
	 */
	private static Path home;
	/**
	 * Main window, found once in start and used by every test.
	 */
	private static Stage stage;
	/** what the JavaFX Application Thread threw and nobody caught */
	private static final List<Throwable> uncaught = new CopyOnWriteArrayList<Throwable>();
	/**
	 * Static, so one directory serves all tests; it holds the firmware files and the working
	 * directory checked on close.
	 */
	@TempDir
	static Path dir;

	@BeforeAll
	static void start() throws Exception {
		home = Files.createTempDirectory("tuc-home");
		// Set before main starts, so the program creates its settings in the temporary home, as
		// startsScansAndListsTheStandIns checks.
		System.setProperty("user.home", home.toString());
		// Every throwable is printed, but only those from the FX thread are recorded for
		// nothingUncaught.
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> {
			e.printStackTrace();
			if (Platform.isFxApplicationThread()) {
				uncaught.add(e);
			}
		});
		// The daemon flag keeps the still-running program from holding the JVM open once the tests
		// end.
		Thread main = new Thread(() -> TUCConfigManager.main(new String[0]));
		main.setDaemon(true);
		main.start();
		// The title is matched by prefix, so the version that follows "V" does not matter.
		stage = window("TUC Config Manager V", 30);
	}

	@AfterEach
	void nothingUncaught() {
		// Only the first throwable becomes the cause; the list is cleared so the next test starts
		// empty.
		if (!uncaught.isEmpty()) {
			Throwable first = uncaught.get(0);
			uncaught.clear();
			throw new AssertionError("uncaught on the JavaFX Application Thread", first);
		}
	}

	/** waits for the window whose title starts so */
	static Stage window(String title, int seconds) throws Exception {
		return waitFor(() -> {
			for (Window window : Window.getWindows()) {
				// Only Stage windows carry a title, so other windows are skipped.
				if (window instanceof Stage && ((Stage) window).getTitle().startsWith(title)) {
					return (Stage) window;
				}
			}
			return null;
		}, seconds);
	}

	/** runs on the FX thread and waits for the result */
	static <T> T fx(Callable<T> callable) throws Exception {
		FutureTask<T> task = new FutureTask<T>(callable);
		Platform.runLater(task);
		// Throws TimeoutException after 10 seconds; an exception from callable arrives wrapped in
		// ExecutionException.
		return task.get(10, TimeUnit.SECONDS);
	}

	/** polls on the FX thread until the result is neither null nor false */
	static <T> T waitFor(Callable<T> condition, int seconds) throws Exception {
		// seconds * 1000L is computed in long, so large timeouts cannot overflow int.
		long end = System.currentTimeMillis() + seconds * 1000L;
		while (true) {
			try {
				T result = fx(condition);
				// Any value other than null or Boolean.FALSE counts as success, so node lookups
				// and boolean conditions share this loop.
				if (null != result && !Boolean.FALSE.equals(result)) {
					return result;
				}
			} catch (IllegalStateException e) {
				// the toolkit is not up yet
			}
			if (System.currentTimeMillis() > end) {
				// The failure message lists the status line and every open window or dialog text.
				throw new AssertionError("timed out, showing: " + fx(TUCConfigManagerTest::showing));
			}
			Thread.sleep(100);
		}
	}

	/** the windows that are showing, with the texts of their dialogs */
	static List<String> showing() {
		List<String> windows = new ArrayList<String>();
		// First entry: the status text, then whether the table and the start button are enabled.
		windows.add(((Label) stage.getScene().lookup("#infoMessage")).getText() + ", table " + !stage.getScene().lookup("#tableView").isDisabled()
				+ ", start " + !stage.getScene().lookup("#startUpdateButton").isDisabled());
		for (Window window : Window.getWindows()) {
			// Dialogs are found by their .dialog-pane style class; other windows are listed by
			// toString.
			Node pane = window.getScene().getRoot().lookup(".dialog-pane");
			windows.add(pane instanceof DialogPane ? texts((DialogPane) pane) : window.toString());
		}
		return windows;
	}

	@SuppressWarnings("unchecked")
	static <N extends Node> N node(String selector) throws Exception {
		// The cast is unchecked: a selector that matches another node type fails with
		// ClassCastException where the result is assigned.
		return (N) fx(() -> stage.getScene().lookup(selector));
	}

	static String text(String selector) throws Exception {
		Label label = node(selector);
		return fx(label::getText);
	}

	/** fires a button without waiting: its handler may open a dialog */
	static void press(String selector) throws Exception {
		Button button = node(selector);
		// The task is queued but not awaited, so a dialog opened by the handler cannot block the
		// test thread.
		Platform.runLater(button::fire);
	}

	/** waits for a dialog whose texts hold the given text, presses the button and returns its texts */
	static String answer(String expected, ButtonType button, int seconds) throws Exception {
		DialogPane pane = waitFor(() -> {
			for (Window window : Window.getWindows()) {
				// Skips the main window and hidden windows, so a dialog that is already closed is
				// not matched again.
				Node root = window.isShowing() && window != stage ? window.getScene().getRoot().lookup(".dialog-pane") : null;
				if (root instanceof DialogPane && texts((DialogPane) root).contains(expected)) {
					return (DialogPane) root;
				}
			}
			return null;
		}, seconds);
		// The texts are read before the press, because the dialog closes afterwards.
		String texts = fx(() -> texts(pane));
		Window window = fx(() -> pane.getScene().getWindow());
		// The button is looked up by its ButtonType. Waiting until the window is hidden keeps the
		// next answer from finding the same dialog.
		Platform.runLater(() -> ((Button) pane.lookupButton(button)).fire());
		waitFor(() -> !window.isShowing(), 5);
		return texts;
	}

	private static String texts(DialogPane pane) {
		// Title, header and content joined by newlines; a missing header appears as "null".
		return ((Stage) pane.getScene().getWindow()).getTitle() + "\n" + pane.getHeaderText() + "\n" + pane.getContentText();
	}

	@SuppressWarnings("unchecked")
	static List<String> rows() throws Exception {
		// Each row is read as getProperties, which startsScansAndListsTheStandIns expects as "ip -
		// name".
		TableView<TUCDeviceModel> table = node("#tableView");
		return fx(() -> {
			List<String> rows = new ArrayList<String>();
			for (TUCDeviceModel model : table.getItems()) {
				rows.add(model.getProperties());
			}
			return rows;
		});
	}

	static void scan() throws Exception {
		Label info = node("#infoMessage");
		fx(() -> {
			// Clears the status first, so the wait for "Found " cannot match the message of an
			// earlier scan.
			info.setText("");
			return null;
		});
		press("#scanButton");
		waitFor(() -> info.getText().startsWith("Found "), 30);
	}

	/** selects the row of that address without waiting: the selection may bring a dialog */
	@SuppressWarnings("unchecked")
	static void selectLater(String ip) throws Exception {
		TableView<TUCDeviceModel> table = node("#tableView");
		Label info = node("#infoMessage");
		// Waits until the table is enabled again. Clearing the selection first means a row that is
		// already selected is still selected anew and loaded again.
		waitFor(() -> !table.isDisabled(), 30);
		fx(() -> {
			info.setText("");
			table.getSelectionModel().clearSelection();
			return null;
		});
		Platform.runLater(() -> {
			for (TUCDeviceModel model : table.getItems()) {
				if (model.getIpAddress().equals(ip)) {
					table.getSelectionModel().select(model);
				}
			}
		});
	}

	/** clicks the first cell of the row that the table shows for that address, as a user does */
	@SuppressWarnings("unchecked")
	static void click(String ip) throws Exception {
		TableView<TUCDeviceModel> table = node("#tableView");
		Node cell = waitFor(() -> {
			// lookupAll returns the row cells that are rendered. The contains check skips empty or
			// stale rows whose item is no longer in the list after a rescan.
			for (Node row : table.lookupAll(".table-row-cell")) {
				Object item = ((TableRow<?>) row).getItem();
				if (table.getItems().contains(item) && ((TUCDeviceModel) item).getIpAddress().equals(ip)) {
					return row.lookup(".table-cell");
				}
			}
			return null;
		}, 10);
		Platform.runLater(() -> {
			// Centre of the cell in scene coordinates. A press and then a release with the primary
			// button are fired at it, as a click by hand would.
			Bounds bounds = cell.localToScene(cell.getBoundsInLocal());
			for (EventType<MouseEvent> type : Arrays.asList(MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED)) {
				Event.fireEvent(cell, new MouseEvent(type, bounds.getCenterX(), bounds.getCenterY(), 0, 0, MouseButton.PRIMARY, 1,
						false, false, false, false, true, false, false, false, false, true, null));
			}
		});
	}

	/** selects the row of that address and waits until its information is loaded */
	static void select(String ip) throws Exception {
		select(ip, null);
	}

	/** the same, answering the dialog that a device in its boot loader brings */
	static void select(String ip, String dialog) throws Exception {
		// Selection is queued without waiting, so a boot loader dialog can be answered before the
		// load completes.
		selectLater(ip);
		if (null != dialog) {
			answer(dialog, ButtonType.OK, 30);
		}
		loaded();
	}

	/** waits until the information of the selected device is loaded */
	static void loaded() throws Exception {
		// Loaded means both the "Loaded information for: " status and an enabled table.
		waitFor(() -> ((Label) stage.getScene().lookup("#infoMessage")).getText().startsWith("Loaded information for: ")
				&& !stage.getScene().lookup("#tableView").isDisabled(), 30);
	}

	static String overview(String id) throws Exception {
		// Restricts the lookup to the overview pane, because ids such as name also occur in other
		// panes.
		return text("#overviewInfoPane #" + id);
	}

	@Test
	@Order(1)
	void startsScansAndListsTheStandIns() throws Exception {
		Path settings = home.resolve(".brareTec/TUCConfigManager");
		assertTrue(Files.exists(settings.resolve("log4j.properties")));
		assertTrue(Files.exists(settings.resolve("TUCConfigManagerConfig.json")));
		waitFor(() -> ((Label) stage.getScene().lookup("#infoMessage")).getText().startsWith("Found "), 30);
		// At start TestNet provides exactly two devices: the legacy device and the TUC2.
		assertEquals("Found 2 devices.", text("#infoMessage"));
		List<String> expected = Arrays.asList(TestNet.LEGACY_IP + " - " + TestNet.LEGACY_NAME, TestNet.TUC2_IP + " - " + TestNet.TUC2_NAME);
		assertEquals(expected, rows());
		// again with a device selected, and the new rows can be clicked
		select(TestNet.LEGACY_IP);
		scan();
		assertEquals("Found 2 devices.", text("#infoMessage"));
		assertEquals(expected, rows());
		click(TestNet.TUC2_IP);
		loaded();
		assertEquals(TestNet.TUC2_NAME, overview("name"));
	}

	@Test
	@Order(2)
	void selectingADeviceShowsItsInformation() throws Exception {
		select(TestNet.LEGACY_IP);
		assertEquals(TestNet.LEGACY_NAME, overview("name"));
		assertEquals("03.02", overview("firmwareVersion"));
		assertEquals("01.02", overview("hardwareVersion"));
		assertEquals(TestNet.LEGACY_IP, overview("ipAddress"));
		assertEquals(TestNet.LEGACY_MAC.toUpperCase(), overview("macAddress"));
		assertEquals(TestNet.LEGACY_NAME, text("#deviceInfoPane #name"));

		select(TestNet.TUC2_IP);
		assertEquals(TestNet.TUC2_NAME, overview("name"));
		// TUC2 versions carry the firmware and hardware names in front of the number.
		assertEquals("TUC2_FW 02.01", overview("firmwareVersion"));
		assertEquals("TUC2 02.01", overview("hardwareVersion"));
		assertEquals("SN0002", overview("serialNumber"));
		assertEquals(TestNet.TUC2_IP, overview("ipAddress"));
	}

	@SuppressWarnings("unchecked")
	static void updateIp(String type, String mask) throws Exception {
		ChoiceBox<String> addressType = node("#addressType");
		IPHBox maskBox = node("#mask");
		fx(() -> {
			// Both values are set in one FX task before the update button is pressed.
			addressType.setValue(type);
			maskBox.setValue(mask);
			return null;
		});
		press("#buttonUpdateIPSettings");
	}

	@Test
	@Order(3)
	void changesTheIpSettings() throws Exception {
		select(TestNet.LEGACY_IP);
		updateIp("Static IP", "255.255.0.0");
		answer("Successfully updated the IP Settings.", ButtonType.OK, 40);
		// The table stays disabled while the update runs, so the next select waits for it.
		waitFor(() -> !stage.getScene().lookup("#tableView").isDisabled(), 30);
		select(TestNet.LEGACY_IP);
		// The mask read back after selecting the device again shows that the device kept it.
		assertEquals("255.255.0.0", fx(((IPHBox) node("#mask"))::getAddress));
		assertEquals("Static IP", fx(((ChoiceBox<?>) node("#addressType"))::getValue));

		updateIp("DHCP/Auto IP", "255.255.255.0");
		answer("Successfully updated the IP Settings.", ButtonType.OK, 40);
		select(TestNet.LEGACY_IP);
		assertEquals("DHCP/Auto IP", fx(((ChoiceBox<?>) node("#addressType"))::getValue));

		IPHBox ip = node("#ip");
		fx(() -> {
			ip.setValue("0.0.0.0");
			return null;
		});
		press("#buttonUpdateIPSettings");
		answer("IP address can not be 0.0.0.0", ButtonType.OK, 10);
	}

	@Test
	@Order(4)
	void listsUpnpOnlyDevicesAndWarnsOfABootloaderAndOfAWrongPassword() throws Exception {
		// Three extra devices: a boot loader at 82, a TUC2 at 81 whose device and HTTP passwords
		// differ from the program's settings, and a UPnP-only TUC2 at 83.
		TestNet.device("tuc-mboot", 82, "--bootloader");
		TestNet.device("tuc-mpw", 81, "--tuc2", "--fw-rev", "302", "--password", "other", "--http-password", "other");
		TestNet.device("tuc-mupnp", 83, "--tuc2", "--no-legacy-udp", "--name", "UPnP Only");
		try {
			scan();
			// 2 base devices plus 3 extra devices gives 5, and the UPnP-only device is listed
			// last, at index 4.
			assertEquals("Found 5 devices.", text("#infoMessage"));
			assertEquals(TestNet.ip(83) + " - UPnP Only", rows().get(4));
			// known through UPnP alone: its settings are shown read-only
			select(TestNet.ip(83));
			assertEquals("UPnP Only", overview("name"));
			// A device known only through UPnP shows the address type "Unknown", and its IP update
			// button is disabled.
			assertEquals("Unknown", fx(((ChoiceBox<?>) node("#addressType"))::getValue));
			assertTrue(fx(node("#buttonUpdateIPSettings")::isDisabled));

			selectLater(TestNet.ip(82));
			// Selecting the boot loader opens a dialog, so selectLater is used and the dialog is
			// answered before the warning is checked.
			answer("TUC Bootloader", ButtonType.OK, 30);
			assertTrue(fx(node("#overviewTabWarn")::isVisible));

			select(TestNet.ip(81));
			// The web tab's login warning names the settings file, because the HTTP password
			// differs from the one the program uses.
			answer("TUCConfigManagerConfig.json", ButtonType.OK, 30);
			updateIp("Static IP", "255.255.255.0");
			// With the wrong device password the IP update fails with an error dialog.
			answer("Error setting the ip address", ButtonType.OK, 30);
			// the device is loaded again, and so is its page
			answer("TUCConfigManagerConfig.json", ButtonType.OK, 30);
		} finally {
			TestNet.remove("tuc-mboot");
			TestNet.remove("tuc-mpw");
			TestNet.remove("tuc-mupnp");
		}
		// Rescans after the removal, so later tests see only the two base devices.
		scan();
	}

	static Path bin(String header) throws Exception {
		// A fixed seed of 1 gives the same 1000-byte image on every call.
		byte[] image = new byte[1000];
		new Random(1).nextBytes(image);
		byte[] bin = Arrays.copyOf(header.getBytes(StandardCharsets.US_ASCII), 40 + image.length);
		System.arraycopy(image, 0, bin, 40, image.length);
		// substring(36) of the 40-character header keeps its last four characters, so "...0102" is
		// written to "0102.bin".
		Path file = dir.resolve(header.substring(36) + ".bin");
		Files.write(file, bin);
		return file;
	}

	/** types the path of a firmware file and starts the update */
	static void update(Path firmware) throws Exception {
		TextField path = node("#firmwareFilePath");
		// The start button is enabled only after a good firmware file has been checked, which arm
		// arranges.
		waitFor(() -> !stage.getScene().lookup("#tableView").isDisabled() && !stage.getScene().lookup("#startUpdateButton").isDisabled(), 30);
		fx(() -> {
			path.setText(firmware.toString());
			return null;
		});
		press("#startUpdateButton");
	}

	/** types the path of a good firmware file and selects the device again, which checks the file and enables the start */
	static void arm(Path firmware, String ip, String dialog) throws Exception {
		TextField path = node("#firmwareFilePath");
		fx(() -> {
			path.setText(firmware.toString());
			return null;
		});
		// Selecting the device again makes the program check the typed file and enable the start
		// button.
		select(ip, dialog);
	}

	@Test
	@Order(5)
	void updatesTheFirmwareOfALegacyDevice() throws Exception {
		Path good = bin("TCP_UART_CONV   0303TUC             0102");
		arm(good, TestNet.LEGACY_IP, null);
		update(good);
		// The firmware name label is filled from the header once the update begins.
		waitFor(() -> ((Label) stage.getScene().lookup("#firmwareName")).getText().startsWith("TCP_UART_CONV"), 10);
		assertEquals("01.02", text("#hardwareRevision"));
		answer("Successfully updated the firmware.", ButtonType.OK, 90);
		byte[] bin = Files.readAllBytes(good);
		// The device's stored image must equal the file without its 40-byte header.
		assertArrayEquals(Arrays.copyOfRange(bin, 40, bin.length), Files.readAllBytes(Path.of(System.getenv("TUC_STATE_DIR"), "tuc-dev1.img")));

		// Only the last four header characters differ from the good file: 0300 instead of 0102,
		// and the file is refused.
		update(bin("TCP_UART_CONV   0303TUC             0300"));
		answer("Problem with firmware file.", ButtonType.OK, 10);

		// Armed again, the update is then cancelled while it runs.
		arm(good, TestNet.LEGACY_IP, null);
		update(good);
		cancel();
	}

	/** cancels the running update; the device stays in its boot loader */
	static void cancel() throws Exception {
		// Three dialogs in order: the cancel confirmation, the "Cancelled." notice, and the boot
		// loader dialog of the device that is loaded again.
		press("#cancelUpdateButton");
		answer("Cancel Firmware Update", ButtonType.OK, 10);
		answer("Cancelled.", ButtonType.OK, 30);
		answer("TUC Bootloader", ButtonType.OK, 30);
	}

	/** a .metj file; a null hardwareRevision leaves the field out */
	static Path metj(String name, String hardware, String hardwareRevision, int metlets) throws Exception {
		// Built by hand. A null hardwareRevision leaves out the whole field, and each metlet is an
		// eight-digit hex index, for example i = 2 gives "00000002".
		StringBuilder json = new StringBuilder("{\"firmwareName\":\"" + name + "\",\"firmwareRevision\":\"0202\",\"hardwareName\":\"" + hardware
				+ (null == hardwareRevision ? "" : "\",\"hardwareRevision\":\"" + hardwareRevision) + "\",\"metlets\":[");
		for (int i = 0; i < metlets; i++) {
			json.append(i == 0 ? "" : ",").append(String.format("\"%08x\"", i));
		}
		// The name holds every parameter, so each combination gets its own file; a null revision
		// appears as "null".
		Path file = dir.resolve(name + hardware + hardwareRevision + metlets + ".metj");
		Files.writeString(file, json.append("]}"));
		return file;
	}

	@Test
	@Order(6)
	void updatesTheFirmwareOfATuc2() throws Exception {
		Path good = metj("TUC2_FW", "TUC2", "0201", 3);
		arm(good, TestNet.TUC2_IP, null);
		// Hardware TUC3 does not match the selected TUC2, and the file is refused.
		update(metj("TUC2_FW", "TUC3", "0201", 1));
		answer("Firmware for hardware TUC3", ButtonType.OK, 10);
		arm(good, TestNet.TUC2_IP, null);
		// Revision 0301 asks for newer hardware than the device has.
		update(metj("TUC2_FW", "TUC2", "0301", 1));
		answer("only for hardware version 03.01 and higher", ButtonType.OK, 10);
		arm(good, TestNet.TUC2_IP, null);
		// Only the firmware name differs from the good file.
		update(metj("OTHER_FW", "TUC2", "0201", 1));
		answer("Wrong firmware name. 'TUC2_FW' expected.", ButtonType.OK, 10);
		// a file without hardware revision is refused, and the device is still loaded
		arm(metj("TUC2_FW", "TUC2", null, 1), TestNet.TUC2_IP, null);
		assertTrue(fx(node("#startUpdateButton")::isDisabled));

		// 20000 metlets make a large file, so cancel meets an update that is still running.
		Path big = metj("TUC2_FW", "TUC2", "0201", 20000);
		arm(big, TestNet.TUC2_IP, null);
		update(big);
		cancel();
		// with its old firmware
		select(TestNet.TUC2_IP, "TUC Bootloader");
		assertEquals("TUC2_FW 02.01", overview("firmwareVersion"));

		arm(good, TestNet.TUC2_IP, "TUC Bootloader");
		update(good);
		answer("Successfully updated the firmware.", ButtonType.OK, 60);
		// Three metlets "00000000", "00000001" and "00000002", each stored as four bytes, give
		// this 12-byte image.
		assertArrayEquals(new byte[] { 0, 0, 0, 0, 0, 0, 0, 1, 0, 0, 0, 2 }, Files.readAllBytes(Path.of(System.getenv("TUC_STATE_DIR"), "tuc-dev2.img")));
		select(TestNet.TUC2_IP);
		// The firmware revision 0202 from the file is now shown as 02.02.
		assertEquals("TUC2_FW 02.02", overview("firmwareVersion"));
	}

	@Test
	@Order(7)
	void theWebTabShowsTheDevicePageAfterLogin() throws Exception {
		select(TestNet.TUC2_IP);
		WebView web = node("#webView");
		waitFor(() -> {
			// Runs inside waitFor on the FX thread; the page is read until its body text contains
			// the device name.
			Object body = web.getEngine().executeScript("document.body ? document.body.innerText : ''");
			return String.valueOf(body).contains(TestNet.TUC2_NAME);
		}, 30);
	}

	@Test
	@Order(8)
	void theIpv6FieldsTakeTypedGroupsAndIpv4Addresses() throws Exception {
		// Built on the FX thread; the first child is the field of the first group.
		IP6HBox box = fx(IP6HBox::new);
		TextField group = (TextField) box.getChildren().get(0);
		String address = fx(() -> {
			box.reset();
			// the user empties the first group and types four digits
			group.selectAll();
			group.replaceSelection("");
			for (String digit : "abcd".split("")) {
				group.replaceSelection(digit);
			}
			return box.getAddress();
		});
		// Groups that were never filled read as 0.
		assertEquals("abcd:0:0:0:0:0:0:0", address);
		fx(() -> {
			box.setValue("::ffff:10.77.0.12");
			return null;
		});
		assertEquals("0000:0000:0000:0000:0000:ffff:0a4d:000c", fx(box::getAddress));
	}

	@Test
	@Order(9)
	void theLogoOpensTheAboutWindow() throws Exception {
		// The logo is the first .image-view in the main window.
		Node logo = fx(() -> stage.getScene().getRoot().lookup(".image-view"));
		Platform.runLater(() -> Event.fireEvent(logo, new MouseEvent(MouseEvent.MOUSE_CLICKED, 0, 0, 0, 0, MouseButton.PRIMARY, 1,
				false, false, false, false, true, false, false, true, false, false, null)));
		Stage about = window("About TUC Config Manager", 10);
		assertEquals("Version 1.0.0", fx(((Label) about.getScene().lookup("#versionLabel"))::getText));
		assertTrue(fx(((Label) about.getScene().lookup("#copyrightLabel"))::getText).startsWith("\u00a9 Copyright 20"));
		// Closes the About window so it does not show up in later window searches.
		Platform.runLater(about::close);
	}

	@Test
	@Order(10)
	void closingTheWindowSavesTheSettings() throws Exception {
		fx(() -> {
			// Both steps run in one FX task; the close request must write the settings file,
			// including the new working directory.
			TUCConfigManager.getConfig().setWorkingDir(dir.toFile());
			stage.fireEvent(new WindowEvent(stage, WindowEvent.WINDOW_CLOSE_REQUEST));
			return null;
		});
		// Read after fx has returned, so the close handler has already run.
		String json = Files.readString(home.resolve(".brareTec/TUCConfigManager/TUCConfigManagerConfig.json"));
		assertTrue(json.contains(dir.toString()), json);
	}
}
