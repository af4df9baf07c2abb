package com.braretec.tuc.manager.control;

import javafx.fxml.FXML;
import javafx.scene.control.Label;

/**
 * Label fields are injected by the FXML loader, so the setters work only after loading.
 */
public class AboutWindowController {
    @FXML
    private Label versionLabel;
    @FXML
    private Label copyrightLabel;

    protected void setVersionInfo(String version) {
        this.versionLabel.setText(version);
    }

    protected void setCopyrightText(String copyrightText) {
        this.copyrightLabel.setText(copyrightText);
    }
}
