package com.braretec.tuc.manager.widget;

import java.net.InetAddress;
import java.net.UnknownHostException;

import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;

public class IP6HBox extends HBox {

    /**
     * Eight groups of 16 bits, each shown as up to four hex digits.
     */
    private final IPTextField[] field = new IPTextField[8];
    private final Label[] label;

    public IP6HBox() {
        super();
		
		// create fields
        for (int i = 0; i < 8; i++) {
            field[i] = new IPTextField();
            field[i].setId("field" + i);
        }

		
		// register verification listener to fill fields
        for (int i = 0; i < 7; ++i) {
            // The last field has no listener, so focus stays there once it is full.
            registerListener(field[i], field[i + 1]);
        }

		
		// add to ui
        label = new Label[7];
        for (int i = 0; i < 7; ++i) {
            label[i] = new Label(":");
        }

        // Fields and ":" separators alternate, 15 children in all.
        super.getChildren().addAll(field[0], label[0], field[1], label[1], field[2], label[2], field[3], label[3], field[4], label[4], field[5], label[5], field[6], label[6], field[7]);
    }

	
	/**
     * Fills address to fields
     *
     * @param b byte array of size 16
     */
    public void setValue(byte[] b) {
        for (int i = 0; i < 8; i++) {
            // convert two byte to string with leading zero
            String b1 = String.format("%02x", b[i * 2]);
            String b2 = String.format("%02x", b[i * 2 + 1]);

            // set to field
            field[i].setText(b1 + b2);
        }
    }

	
	/**
     * Fills address to fields
     *
     * @param ip ip address as string
     * @throws java.net.UnknownHostException if the ip is not a valid ip address
     */
    public void setValue(String ip) throws UnknownHostException {
        if (ip == null || ip.isEmpty()) {
            // set default
            ip = "::1";
        }

        // A host name may trigger a DNS lookup.
        InetAddress inetAddr = InetAddress.getByName(ip);
        byte[] b = inetAddr.getAddress();
        if (4 == b.length) {
            // IPv4 and IPv4-mapped addresses come as 4 bytes: shown as ::ffff:a.b.c.d
            b = new byte[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, (byte) 0xff, (byte) 0xff, b[0], b[1], b[2], b[3] };
        }
        setValue(b);
    }

	
	/**
     * Gets address as byte array
     *
     * @return byte array of size 16
     */
    public byte[] getValue() {
        byte[] b = new byte[16];
        try {
            // each field holds two bytes
            for (int i = 0; i < 8; i++) {
                // Hex text "2001" is 0x2001, split into 0x20 and 0x01.
                int value = Integer.parseInt(field[i].getText(), 16);
                b[i * 2] = (byte) (value >> 8);
                b[i * 2 + 1] = (byte) value;
            }
        } catch (NumberFormatException ex) {
            // Any parse failure is reported as an empty field.
            throw new IllegalArgumentException("IP field can not be empty", ex);
        }
        return b;
    }

	
	/**
     * Gets address as string in IP6 format
     *
     * @return string address
     */
    public String getAddress() {
        StringBuilder sb = new StringBuilder();

        // Groups are joined as typed, without zero compression, e.g. "fe80:0:0:0:0:0:0:1".
        sb.append(field[0].getText());
        for (int i = 1; i < 8; i++) {
            sb.append(":");
            sb.append(field[i].getText());
        }
        return sb.toString();
    }

	
	/**
     * Sets all fields to reference address
     *
     */
    public void reset() {
        for (int i = 0; i < 8; i++) {
            // Eight "0" groups give the all-zero address.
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
            // Fires only when the text crosses to four characters, so edits inside a full field do
            // not keep moving focus.
            if(oldText.length() < 4 && newText.length() >= 4) {
				// Field is filled up, focus next field
                tf2.requestFocus();
            }
        });
    }

    private static class IPTextField extends TextField {

        public IPTextField() {
            super();
        }

        @Override
        public void replaceText(int start, int end, String text) {
            // validate accepts a single character or an empty deletion, so multi-character pastes
            // are dropped whole. verify still runs either way.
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
            // matches() tests the whole string, so this means exactly one hex digit.
            return ("".equals(text) || text.matches("[0-9a-fA-F]"));
        }

        private void verify() {
            String text = getText();
            int len = text.length();
            int ip = 0;

            if (!text.equals("")) {
                ip = Integer.parseInt(text, 16);
                // Leading zeros are dropped, e.g. "0a" becomes "a", so a group takes four digits.
                text = text.replaceFirst("^0+(?=.)", "");
                len = text.length();
                setText(text);
                positionCaret(3);
            } else {
                // An emptied field shows "0", so it never stays blank.
                setText("0");
                positionCaret(1);
            }

            // Four hex digits can reach at most 65535 (ffff). A fifth digit is cut off, e.g.
            // "10000" becomes "1000".
            if (ip > 65535) {
                setText(text.substring(0, len - 1));
                positionCaret(len - 1);
            } else if (len > 4) {
                setText(text.substring(0, 4));
                positionCaret(4);
            } else if (len == 4) {
				// field is full, move caret to its start
                positionCaret(0);
            }

        }

    }
}
