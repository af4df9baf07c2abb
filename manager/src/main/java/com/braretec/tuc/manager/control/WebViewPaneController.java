package com.braretec.tuc.manager.control;

import com.braretec.tuc.manager.TUC2Config;
import com.braretec.tuc.manager.TUCConfigManager;
import com.braretec.tuc.manager.TUCDeviceModel;
import com.braretec.tuc.manager.utils.AlertDialog;
import com.braretec.tuc.manager.utils.HttpAuthenticator;

import java.io.File;
import java.net.Authenticator;
import java.net.URL;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Alert;
import javafx.scene.web.WebView;

/**
 * Web tab: shows the web pages of the selected device. The HTTP login uses the user name and
 * password of the TUC2 settings through the default java.net.Authenticator.
 */
public class WebViewPaneController implements Initializable {

    private static final String PROGRAM_NAME = "TUCConfigManager";
    private static final String CONFIG_FILE = "TUCConfigManagerConfig.json";

    static {
        // The HTTP/2 loader of the WebView (java.net.http.HttpClient) ignores the default
        // Authenticator; the classic loader (HttpURLConnection) uses it. This has to be set before
        // the WebView loads its first page, and the FXML loader creates this controller before the
        // WebView.
        System.setProperty("com.sun.webkit.useHTTP2Loader", "false");
    }

    @FXML
    private WebView webView;

    /**
     * The WebView's own user agent, read once so setVersion never appends twice.
     */
    private String defaultUserAgent;

    /**
     * True once the login warning was shown for the active device. A refused login makes the
     * authenticator fire many times, and only one warning is shown for them.
     */
    private boolean loginWarningShown = false;

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        defaultUserAgent = webView.getEngine().getUserAgent();

        TUC2Config tuc2 = TUCConfigManager.getConfig().getTuc2();
        final String username = tuc2.getUsernameOrDefault();
        // Called on the loader's thread, so the warning is passed to the FX thread.
        Authenticator.setDefault(new HttpAuthenticator(username, tuc2.getPasswordOrDefault(),
                () -> Platform.runLater(() -> showLoginWarning(username))));
    }

    private void showLoginWarning(String username) {
        if (loginWarningShown) {
            return;
        }
        loginWarningShown = true;
        File settingsFile = new File(TUCConfigManager.getSettingRoot(), CONFIG_FILE);
        AlertDialog.showAlert("Login failed",
                "The device refused the login with the user name '" + username + "'.\n"
                + "User name and password are set in the settings file " + settingsFile.getPath()
                + " (\"tuc2\": \"username\", \"password\").",
                Alert.AlertType.WARNING);
    }

    /**
     * Loads the start page of the device.
     *
     * @param model the selected device
     */
    protected void setActiveDevice(TUCDeviceModel model) {
        String host = model.getIpAddress();
        // An IPv6 literal needs brackets in a URL.
        if (null != host && host.contains(":")) {
            host = "[" + host + "]";
        }
        loginWarningShown = false;
        webView.getEngine().load("http://" + host + "/");
    }

    /**
     * Adds the program name and version to the WebView's user agent.
     *
     * @param version the version, e.g. "Version 1.0.0" or "1.0.0"
     */
    protected void setVersion(String version) {
        String number = null == version ? "" : version.replaceFirst("^Version\\s+", "");
        webView.getEngine().setUserAgent(defaultUserAgent + " " + PROGRAM_NAME + "/" + number);
    }
}
