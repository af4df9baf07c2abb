package com.braretec.tuc.manager.utils;

/**
 * used in the case the GUI need to be informed that a HTTP login is expected
 *
 */
public interface AuthentificationListener {

    /**
     * Called when the same credentials were requested twice within one second.
     */
    public void authentificationNeeded();
}
