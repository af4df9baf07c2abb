package com.braretec.lib.METJFlash;

/**
 * Callbacks of METJFlash.flash, in the order they are called.
 */
public interface UserInterface {

    /**
     * The device is being switched into its boot loader.
     */
    public void initializingBootloader();

    /**
     * The device is in its boot loader.
     */
    public void initializedBootloader();

    /**
     * Input still waiting from the device is being discarded.
     */
    public void flushingRecvBuffer();

    /**
     * The waiting input is discarded.
     */
    public void flushedRecvBuffer();

    /**
     * A metlet is about to be sent.
     *
     * @param current
     *            the number of the metlet, counted from 1
     * @param max
     *            the number of metlets
     * @return true to stop the flash at once
     */
    public boolean sendingMetlet(int current, int max);

    /**
     * The metlet was not acknowledged and is sent again.
     */
    public void retryingMetlet();

}
