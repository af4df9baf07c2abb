package com.braretec.lib.tuc.handler;

import java.net.DatagramPacket;

/**
 * Accepts a packet when its unsigned byte at indexToCheck equals any expected value. No values
 * means nothing is accepted.
 */
public class UdpControlResponseValidator implements UdpResponseValidator {
	private int indexToCheck;
	private int[] expectedValues;
	
	public UdpControlResponseValidator(int indexToCheck, int ... expectedValues) {
		this.indexToCheck = indexToCheck;
		this.expectedValues = ((null != expectedValues) ? expectedValues : new int[0]);
	}

	@Override
	public boolean isResponseValid(DatagramPacket packet) {
	    byte[] recvData = packet.getData();

		try {
		    // The 0xff mask makes a byte of 0xff compare as 255.
		    int value = recvData[indexToCheck] & 0xff;
    		// is received response one of the expected responses?
    		for (int expected : expectedValues) {
    			if (value == expected) {
    				return true;
    			}
    		}
    		// received response is not what we expected
			return false;
		} catch (IndexOutOfBoundsException e) {
			// index to check is outside of provided data
			return false;
		}
	}
}
