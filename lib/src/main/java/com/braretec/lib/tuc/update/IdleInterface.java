package com.braretec.lib.tuc.update;

/**
 * Called once per BOOTP round, before each broadcast.
 */
public interface IdleInterface {

    /**
     * This is called repeatedly while waiting for the device
     */
    public void idleHandler();

}
