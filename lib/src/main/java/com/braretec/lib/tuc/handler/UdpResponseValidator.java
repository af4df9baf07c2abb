package com.braretec.lib.tuc.handler;

import java.net.DatagramPacket;

/**
 * Lets callers skip unrelated datagrams while waiting for a matching reply.
 */
public interface UdpResponseValidator {
    /**
     * check if given packet is a valid response to send packet
     * 
     * @param packet
     *            response packet
     * @return true if this is a valid response to the send packet,
     *         false otherwise
     */
    public boolean isResponseValid(DatagramPacket packet);
}
