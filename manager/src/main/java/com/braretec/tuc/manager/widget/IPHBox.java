package com.braretec.tuc.manager.widget;

import java.net.InetAddress;
import java.net.UnknownHostException;

import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;

public class IPHBox extends HBox {

    private final IPTextField[] field = new IPTextField[4];

    private final Label label1;
    private final Label label2;
    private final Label label3;

    public IPHBox() {
        super();
		
		// create field
        for (int i = 0; i < 4; i++) {
            field[i] = new IPTextField();
            field[i].setId("field" + i);
        }
		
		// register verification listener to fill fields
        registerListener(field[0], field[1]);
        registerListener(field[1], field[2]);
        registerListener(field[2], field[3]);
		
		// add to ui
        label1 = new Label(".");
        label2 = new Label(".");
        label3 = new Label(".");

        super.getChildren().addAll(field[0], label1, field[1], label2, field[2], label3, field[3]);
    }

	
	/**
     * Sets maximum number of each field to {@code value}, default max value is 254
     *
     * @param value new maximum
     */
    public void setMaxValue(int value) {
        // Clamped to a byte's range of 0..255. Fields start at 254 until this is called.
        int maxValue = value;
        if (maxValue > 255) {
            maxValue = 255;
        } else if (maxValue < 0) {
            maxValue = 0;
        }

        for (int i = 0; i < 4; i++) {
            field[i].setMaxValue(maxValue);
        }
    }

	
	/**
     * Fills address to fields
     *
     * @param b byte array of size 4
     */
    public void setValue(byte[] b) {
        for (int i = 0; i < 4; i++) {
            // & 0xFF turns the signed byte into 0..255, e.g. (byte) -64 becomes 192.
            field[i].setText(Integer.toString(b[i] & 0xFF));
        }
    }

	
	/**
     * Fills address to fields
     *
     * @param ip ip address as string
     * @throws java.net.UnknownHostException if the ip is not a valid ip address
     */
    public void setValue(String ip) throws UnknownHostException {
        // IPv6 input gives 16 bytes and only the first four are shown. A host name may trigger a
        // DNS lookup.
        InetAddress inetAddr = InetAddress.getByName(ip);
        byte[] b = inetAddr.getAddress();
        setValue(b);
    }

	
	/**
     * Gets address as byte array
     *
     * @return byte array of size 4
     */
    public byte[] getValue() {
        byte[] b = new byte[4];
        try {
            for (int i = 0; i < 4; i++) {
                // The cast keeps the low 8 bits, e.g. 255 becomes (byte) -1, the same bits as on
                // the wire.
                b[i] = (byte) Integer.parseInt(field[i].getText(), 10);
            }
        } catch (NumberFormatException ex) {
            throw new IllegalArgumentException("IP field can not be empty", ex);
        }
        return b;
    }

	
	/**
     * Gets address as string in IP format
     *
     * @return string address
     */
    public String getAddress() {
        return field[0].getText() + "." + field[1].getText() + "." + field[2].getText() + "." + field[3].getText();
    }

	
	/**
     * Sets all fields to reference address
     *
     */
    public void reset() {
        for (int i = 0; i < 4; ++i) {
            field[i].setText("0");
        }
    }

	
	/**
     * Registers change listener on {@code tf1} to focus {@code tf2}
     *
     * @param tf1 field, on which change triggered focus of {@code tf2}
     * @param tf2 field, which gets the focus
     */
    private void registerListener(TextField tf1, TextField tf2) {
        tf1.textProperty().addListener((obs, oldText, newText) -> {
            // && binds before ||. Focus also moves once the value exceeds 25, since any third
            // digit would pass 255, e.g. "26" jumps while "25" waits.
            if (oldText.length() < 3 && newText.length() >= 3 || newText.length() > 0 && Integer.parseInt(newText) > 25) {
				// Field is filled up, focus next field
                tf2.requestFocus();
            }
        });
    }

    private class IPTextField extends TextField {

        private int maxValue = 254;

        public IPTextField() {
            super();
        }

        @Override
        public void replaceText(int start, int end, String text) {
            if (validate(text)) {
                super.replaceText(start, end, text);
            }
            verify();
        }

        @Override
        public void replaceSelection(String text) {
            if (validate(text)) {
                super.replaceSelection(text);
            }
            verify();
        }

        private boolean validate(String text) {
            return ("".equals(text) || text.matches("[0-9]"));
        }

        private void setMaxValue(int maxValue) {
            this.maxValue = maxValue;
        }

        private void verify() {
            String text = getText();
            int len = text.length();
            int ip = 0;

            if (!"".equals(text)) {
                ip = Integer.parseInt(text);
                // Rewriting the parsed value drops leading zeros, e.g. "007" becomes "7".
                setText(Integer.toString(ip));
                positionCaret(3);
            } else {
                setText("0");
                positionCaret(1);
            }

            // Compares the original text's value, and on overflow removes its last digit, e.g.
            // with max 254, "255" becomes "25".
            if (ip > maxValue) {
                setText(text.substring(0, len - 1));
                positionCaret(len - 1);
            } else if (len > 3) {
                setText(text.substring(0, 3));
                positionCaret(3);
            } else if (len == 3) {
				// field is full, move caret to its start
                positionCaret(0);
            }

        }
    }
}
