/*
 * Probes whether one device answers within the timeout and stores the result on the device itself,
 * so callers read the device and any error message once run has finished.
 */
package com.braretec.lib.tuc.handler;

import com.braretec.lib.tuc.types.TUCDevice;

import java.io.IOException;

public class RunnableCheckReachable implements Runnable {

	private TUCDevice device = null;
	private String errorMessage = null;
	private int timeout;
	
	public RunnableCheckReachable(int timeout, TUCDevice device) {
		this.timeout = timeout;
		this.device = device;
	}
	
	@Override
	public void run() {
		try {
			// Cleared first so that an IOException from isReachable leaves the device marked
			// unreachable instead of keeping an earlier result.
			device.setReachable( false);
			device.setReachable( device.getInetAddress().isReachable(timeout));
		} catch (IOException e) {
			errorMessage = "IOException " + e.getMessage();
		}
	}

	public TUCDevice getDevice() {
		return device;
	}

	public String getErrorMessage() {
		return errorMessage;
	}
}
