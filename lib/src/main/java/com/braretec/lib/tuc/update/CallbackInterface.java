/*
 * Lets the flashing code report text and progress and poll for cancellation.
 */
package com.braretec.lib.tuc.update;

public interface CallbackInterface {
    public void showMessage(String txt);

    public void showProgress(int percent);

    public boolean gotCancelled();
}
