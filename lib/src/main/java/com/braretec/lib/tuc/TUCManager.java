package com.braretec.lib.tuc;

import com.braretec.lib.tuc.handler.TUCTCPControl;
import com.braretec.lib.tuc.handler.TUCUDPControl;
import com.braretec.lib.tuc.types.TUCDevice;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Properties;

/**
 * This class is a top lever class for the usage of the library.
 * 
 */
public class TUCManager {
	
	/**	Resources file with build information */
	static private final String LIBRARY_PROPERTY_FILENAME = "tuc-library.properties";
	/**	Object for the resource file */
	static private Properties libraryProperties = null;
	/** Load name of the library*/
	static {
		// Created first, so a failed read leaves an empty set instead of null.
		libraryProperties = new Properties();
		InputStream inputStream = null;
		try {
			// The name has no leading slash, so it is resolved relative to the package of
			// TUCManager.
			inputStream = TUCManager.class.getResourceAsStream(LIBRARY_PROPERTY_FILENAME);
			// Null when the resource was not found: the set stays empty.
			if (null != inputStream) {
				libraryProperties.load(inputStream);
			}
		} catch (IOException e) {}
		finally {
			// Null when the resource was not found, so there is nothing to close.
			if (null != inputStream) {
				try {
					inputStream.close();
				} catch (IOException e) {}
			}
		}
	}	
	
	/**
	 * This static getter method returns build properties with library name and version and more
	 * 
	 * @return Properties
	 */
	public static Properties getBuildProperties() { return libraryProperties;	}
	
	////////////////////////////////////////////////////////////////////////////////////////	

	/**
	 * This static method searches by UDP broadcast for TUCs in the network. 
	 * 
	 * @param timeout timeout for sending and receiving
	 * @return List of TUCDevices
	 * @throws IOException 
	 */
	public static List<TUCDevice> scanDevices(int timeout) throws IOException {
		return TUCUDPControl.scanDevices(timeout);
	}

	/**
	 * This method creates an object for controlling a TUC by UDP
	 * 
	 * @param device a device object
	 */
	public TUCUDPControl getUDPControl(TUCDevice device) {
		// Each call creates a new control object. Nothing is shared or cached between calls.
		return new TUCUDPControl(device);
	}
	
	/**
	 * This method creates an object for controlling a TUC by TCP
	 * 
	 * @param device a device object
	 */
	public TUCTCPControl getTCPControl(TUCDevice device) {
		return new TUCTCPControl(device);
	}

	////////////////////////////////////////////////////////////////////////////////////////	

}
