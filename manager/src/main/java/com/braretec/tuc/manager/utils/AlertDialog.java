package com.braretec.tuc.manager.utils;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Optional;

import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.stage.Stage;

/**
 * Modal dialogs of the program. Every method blocks with showAndWait until the dialog is closed,
 * so it must be called on the JavaFX application thread (not during animation or layout).
 */
public final class AlertDialog {

    /**
     * Owner of every dialog; null until initOwner is called, then the dialogs have no owner.
     */
    private static Stage owner = null;

    private AlertDialog() {
    }

    /**
     * Sets the stage that owns all dialogs shown afterwards.
     *
     * @param stage the main window
     */
    public static void initOwner(Stage stage) {
        owner = stage;
    }

    /**
     * Shows a message and waits until it is closed.
     *
     * @param title the window title
     * @param text the message
     * @param type the kind of dialog, e.g. Alert.AlertType.WARNING
     */
    public static void showAlert(String title, String text, Alert.AlertType type) {
        Alert alert = createAlert(type);
        alert.setTitle(title);
        alert.setHeaderText(null);
        alert.setContentText(text);
        alert.showAndWait();
    }

    /**
     * Shows an error dialog with the exception's message and, in an expandable area, its stack
     * trace, and waits until it is closed.
     *
     * @param ex the exception to show
     */
    public static void showException(Exception ex) {
        Alert alert = createAlert(Alert.AlertType.ERROR);
        alert.setTitle("An Exception Occurred");
        alert.setHeaderText("An error occurred.");
        // Some exceptions carry no message; the class name is shown instead.
        String message = null == ex ? "Unknown error" : (null != ex.getMessage() ? ex.getMessage() : ex.toString());
        alert.setContentText(message);

        if (null != ex) {
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            ex.printStackTrace(pw);
            pw.flush();

            Label label = new Label("The exception stacktrace was:");
            TextArea textArea = new TextArea(sw.toString());
            textArea.setEditable(false);
            textArea.setWrapText(false);
            textArea.setMaxWidth(Double.MAX_VALUE);
            textArea.setMaxHeight(Double.MAX_VALUE);
            GridPane.setVgrow(textArea, Priority.ALWAYS);
            GridPane.setHgrow(textArea, Priority.ALWAYS);

            GridPane expContent = new GridPane();
            expContent.setMaxWidth(Double.MAX_VALUE);
            expContent.add(label, 0, 0);
            expContent.add(textArea, 0, 1);
            alert.getDialogPane().setExpandableContent(expContent);
        }
        alert.showAndWait();
    }

    /**
     * Asks a question with OK and Cancel and waits for the answer.
     *
     * @param title the window title
     * @param text the question
     * @return <code>true</code> if the user pressed OK, <code>false</code> on Cancel or when the
     * dialog was closed otherwise
     */
    public static boolean showConfirmation(String title, String text) {
        Alert alert = createAlert(Alert.AlertType.CONFIRMATION);
        alert.setTitle(title);
        alert.setHeaderText(null);
        alert.setContentText(text);
        Optional<ButtonType> result = alert.showAndWait();
        return result.isPresent() && result.get() == ButtonType.OK;
    }

    private static Alert createAlert(Alert.AlertType type) {
        Alert alert = new Alert(type);
        if (null != owner) {
            alert.initOwner(owner);
        }
        alert.setResizable(true);
        // Lets the dialog grow with long texts instead of cutting them off.
        alert.getDialogPane().setMinHeight(Region.USE_PREF_SIZE);
        return alert;
    }
}
