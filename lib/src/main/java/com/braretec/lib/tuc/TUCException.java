package com.braretec.lib.tuc;

/**
 * This class is used for transmission errors between host and a client.
 * 
 *
 */
public class TUCException extends Exception {

	private static final long serialVersionUID = 1L;
	/**
	 * Stays 0 when a constructor without an error code is used. 0 matches none of the TUCDefines
	 * codes, which start at 1.
	 */
	private int _errorcode = 0;
	
	/**
	 * Constructor 
	 */
	public TUCException() {
		super();
	}
	
	/**
	 * Constructor
	 * 
	 * @param s exception message
	 */
	public TUCException(String s) {
		super(s);
	}

	/**
	 * Constructor with error code
	 * 
	 * @param errorcode to identify the exception
	 */
	public TUCException( int errorcode) {
		super();
		_errorcode = errorcode;
	}

	/**
	 * Constructor with error code and exception message
	 * 
	 * @param errorcode to identify the exception
	 * @param s exception message
	 */
	public TUCException( int errorcode, String s) {
		super(s);
		_errorcode = errorcode;
	}

	/**
	 * Getter for the error code.
	 * 
	 * @return error code
	 */
	public int getErrorCode() { 
		return _errorcode;
	}
}
