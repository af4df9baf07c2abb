package com.braretec.tuc.manager.utils;

import java.net.Authenticator;
import java.net.PasswordAuthentication;

public class HttpAuthenticator extends Authenticator {

    private final String username;
    private final String password;
    /**
     * 0 means no earlier request, so the first call never notifies the listener.
     */
    private long lastCall = 0;

    private AuthentificationListener listener;

    public HttpAuthenticator(String username, String password, AuthentificationListener listener) {
        this.username = username;
        this.password = password;
        this.listener = listener;
    }

    @Override
    protected PasswordAuthentication getPasswordAuthentication() {
        long timestamp = System.currentTimeMillis();

        // if java sends two calls within 1000 milliseconds it means user and password did not work well, so inform the GUI in this case
        if (lastCall + 1000 > timestamp) {
            // listener must not be null here; the same credentials are still returned afterwards.
            listener.authentificationNeeded();
        }
        lastCall = timestamp;
        return new PasswordAuthentication(this.username, this.password.toCharArray());
    }

}
