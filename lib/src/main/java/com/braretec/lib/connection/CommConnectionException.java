package com.braretec.lib.connection;

/**
 * This class is used for errors of an ICommConnection. It carries an error code, and the message
 * gives the details.
 */
public class CommConnectionException extends Exception {

    private static final long serialVersionUID = 1L;

    /** Any other error */
    public static final int ERROR = 1;
    /** The connection is not open */
    public static final int NOT_CONNECTED = 5;
    /** The remote side closed or reset the connection */
    public static final int CONNECTION_CLOSED = 6;
    /** Sending failed */
    public static final int SEND_FAILED = 7;
    /** No terminator arrived in time; the message holds the characters received until then */
    public static final int RECEIVE_TIMEOUT = 8;
    /** The device did not answer as expected */
    public static final int WRONG_ANSWER = 9;
    /** The connection could not be made */
    public static final int CONNECT_FAILED = 49;

    private int errorCode;

    /**
     * Constructor with error code and exception message
     *
     * @param errorCode
     *            to identify the exception
     * @param message
     *            exception message
     */
    public CommConnectionException(int errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    /**
     * Constructor with error code, exception message and cause
     *
     * @param errorCode
     *            to identify the exception
     * @param message
     *            exception message
     * @param cause
     *            the exception that caused this one
     */
    public CommConnectionException(int errorCode, String message, Throwable cause) {
        super(message, cause);
        this.errorCode = errorCode;
    }

    /**
     * Getter for the error code.
     *
     * @return error code
     */
    public int getErrorCode() {
        return errorCode;
    }

    /**
     * Returns a text that describes the error code.
     *
     * @return description of the error code
     */
    public String getErrorDescription() {
        switch (errorCode) {
            case NOT_CONNECTED:
                return "The connection is not open.";
            case CONNECTION_CLOSED:
                return "The connection was closed by the device.";
            case SEND_FAILED:
                return "Sending to the device failed.";
            case RECEIVE_TIMEOUT:
                return "The device did not answer in time.";
            case WRONG_ANSWER:
                return "The device did not answer as expected.";
            case CONNECT_FAILED:
                return "The connection to the device could not be made.";
            default:
                return "Connection error.";
        }
    }

}
