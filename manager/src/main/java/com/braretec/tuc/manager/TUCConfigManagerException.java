package com.braretec.tuc.manager;

/**
 * Exception class for the application
 * 
 */
public class TUCConfigManagerException extends Exception {

	/** serialVersionUID */
	private static final long serialVersionUID = -3720794006524237643L;

	/**
	 * Constructor
	 */
	public TUCConfigManagerException() {
	}

	/**
	 * Constructor
	 *
	 * @param message - the error message
	 */
	public TUCConfigManagerException(String message) {
		super(message);
	}

	/**
	 * Constructor
	 *
	 * @param message - the error message
	 * @param cause - the cause
	 */
	public TUCConfigManagerException(String message, Throwable cause) {
		// Keeps the underlying exception as the cause so its stack trace is reported along with
		// this one.
		super(message, cause);
	}

}
