/*
 * JavaFX entry point and holder of the process-wide settings. main must run first: it picks the
 * settings root, seeds it with default log4j and JSON config files from the classpath, configures
 * logging, loads the JSON config (falling back to defaults on any read error), and then launches
 * the UI. start loads the FXML view, hands the stage, version and build year from
 * program.properties to the controller, and shows the window. Other classes share the static
 * logger, config and settings root, and saveConfig writes the config back.
 */
package com.braretec.tuc.manager;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.braretec.tuc.manager.control.TUCConfigManagerController;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javafx.application.Application;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.image.Image;
import javafx.stage.Stage;

import org.apache.log4j.PropertyConfigurator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class TUCConfigManager extends Application {
	/**
	 * Null until prepareConfigurationFolder runs, so getSettingRoot, loadLog4j and saveConfig need
	 * main to have run first.
	 */
	private static File SETTING_ROOT;
	private static final String CONFIG_FILE = "TUCConfigManagerConfig.json";

	private static final String PROGRAM_PROPERTY_FILENAME = "program.properties";
	private static Properties programProperties = null;

	/**
	 * Null until loadLog4j runs; getLogger returns whatever is stored here.
	 */
	private static Logger LOGGER;
	private static final String LOG4J = "log4j.properties";

	private static TUCConfigManagerConfig config;

	/**
	 * Loads program.properties from this class's package on the first call and caches it. An
	 * IOException shows a modal error alert, and the cached object is kept anyway, so the load is
	 * not retried.
	 */
	private static Properties getBuildProperties() {
		if( null == programProperties ) {
			programProperties = new Properties();
			InputStream inputStream = TUCConfigManager.class.getResourceAsStream(PROGRAM_PROPERTY_FILENAME);
			try {
				programProperties.load(inputStream);
			} catch (IOException e) {
				Alert alert = new Alert(Alert.AlertType.ERROR);
				alert.setTitle("An Exception Occurred");
				alert.setHeaderText("Can not load library properties.");
				alert.setContentText(e.getMessage());
				alert.showAndWait();
			} finally {
		        try {
					inputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return programProperties;
	}

	@Override
	public void start(Stage stage) throws Exception {
		Properties projectProperties = getBuildProperties();

		// The FXML view and the window icon are both resolved relative to this class's package.
		FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("TUCConfigManager.fxml"));
		Parent root = fxmlLoader.load();
		TUCConfigManagerController controller = fxmlLoader.getController();
		controller.setStage(stage);
		controller.setVersion("Version " + projectProperties.getProperty("version"));
		controller.setYear(projectProperties.getProperty("build.year"));
		Scene scene = new Scene(root);
		stage.setMinWidth(1000);
		stage.setMinHeight(600);

		// Example: name "X" and version "1.2" give the title "X V1.2".
		String title = projectProperties.getProperty("name") + " V" + projectProperties.getProperty("version");
		stage.setTitle(title);
		Image icon = new Image(getClass().getResource("wellen_braretec.gif").toString());
		stage.getIcons().add(icon);
		stage.setScene(scene);
		stage.show();
	}

	/**
	 * @param args - the command line options
	 */
	public static void main(String[] args) {
		// disable POST retries
		System.setProperty("sun.net.http.retryPost", "false");

		// Order matters: the settings root must exist and contain log4j.properties before logging
		// is configured, and the logger must exist before the catch below uses it.
		prepareConfigurationFolder();
		loadLog4j();
		try {
			ObjectMapper mapper = new ObjectMapper();
		    // A missing or unreadable file and malformed JSON all arrive as IOException, because
		    // Jackson's parse errors extend it.
		    config = mapper.readValue(new File(SETTING_ROOT, CONFIG_FILE), TUCConfigManagerConfig.class);
		} catch (IOException e) {
			if( getLogger().isDebugEnabled() ) {
				getLogger().debug("Load default configuration - " + e.toString());
			}
			// These defaults exist only in memory until saveConfig is called.
			config = new TUCConfigManagerConfig();
		}
		// launch blocks until the application exits and calls start on the JavaFX thread.
		launch(args);
	}

	/**
	 * Chooses and creates the settings root, publishes it as the setting.root system property,
	 * then copies each missing default file from the classpath /config folder.
	 */
	private static void prepareConfigurationFolder() {
		// A per-user folder is used only when neither file is in the current directory; otherwise
		// the current directory is the settings root. On Windows with an existing Appdata/Local
		// this gives home/Appdata/Local/brareTec/TUCConfigManager, elsewhere
		// home/.brareTec/TUCConfigManager.
		if( !new File(LOG4J).exists() && !new File(CONFIG_FILE).exists() ) {
			File home = new File(System.getProperty("user.home"));
			String os = System.getProperty("os.name").toLowerCase();
		    String folderName = "brareTec/TUCConfigManager";

			// Every branch except Windows with an existing Appdata/Local yields the same hidden
			// folder under the home directory.
			if(os.indexOf("win") >= 0) {
			    File local = new File(home, "Appdata/Local");
			    if( local.exists() ) {
			    	SETTING_ROOT = new File(local, folderName);
			    } else {
			    	SETTING_ROOT = new File(home, "." + folderName);
			    }
			} else if(os.indexOf("mac") >= 0) {
				SETTING_ROOT = new File(home, "." + folderName);
			} else if( os.indexOf("nix") >= 0 || os.indexOf("nux") >= 0 || os.indexOf("aix") >= 0 ) {
				SETTING_ROOT = new File(home, "." + folderName);
			} else {
				SETTING_ROOT = new File(home, "." + folderName);
			}

			if( !SETTING_ROOT.exists() ) {
				// mkdirs also creates any missing parent folders.
				SETTING_ROOT.mkdirs();
			}
		} else {
			SETTING_ROOT = new File(".");
		}
		// Set before loadLog4j runs, so the value is available to configuration read after this
		// point.
		System.setProperty("setting.root", SETTING_ROOT.getAbsolutePath());

		List<String> filesToCheck = new ArrayList<String>();
		filesToCheck.add(LOG4J);
		filesToCheck.add(CONFIG_FILE);
		for (String name : filesToCheck) {
			File file = new File(SETTING_ROOT, name);
			// Existing files are never overwritten, so local edits survive; REPLACE_EXISTING only
			// matters if the file appears between this check and the copy.
			if( !file.exists() ) {
				try (InputStream resource = TUCConfigManager.class.getResourceAsStream("/config/" + name)) {
					Files.copy(resource, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	public static String getSettingRoot() {
		return SETTING_ROOT.getAbsolutePath();
	}

	public static void loadLog4j() {
		LOGGER = LoggerFactory.getLogger(TUCConfigManager.class);
		File logConfig = new File(SETTING_ROOT, LOG4J);
		// Configures log4j from the file in the settings root, which prepareConfigurationFolder
		// has already seeded.
		PropertyConfigurator.configure(logConfig.getAbsolutePath());
		LOGGER.info("Loading " + LOG4J);
	}

	public static Logger getLogger() {
		return LOGGER;
	}

	public static TUCConfigManagerConfig getConfig() {
		return config;
	}

	/**
	 * Writes pretty-printed JSON into the settings root. Failures are logged as warnings and
	 * otherwise ignored.
	 */
	public static void saveConfig(){
		ObjectMapper mapper = new ObjectMapper();
		try {
			// Writes the current in-memory config and replaces the previous file.
			mapper.writerWithDefaultPrettyPrinter().writeValue(new File(SETTING_ROOT, CONFIG_FILE), getConfig());
		} catch (IOException e) {
			getLogger().warn("Save configuration error - " + e.toString(), e);
		}
	}
}
