package com.braretec.lib.tuc.update;

/**
 * This class is used for errors while flashing a firmware.
 */
public class FlashException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * Constructor
     *
     * @param message
     *            exception message
     */
    public FlashException(String message) {
        super(message);
    }

    /**
     * Constructor with cause
     *
     * @param message
     *            exception message
     * @param cause
     *            the exception that caused this one
     */
    public FlashException(String message, Throwable cause) {
        super(message, cause);
    }

}
