package com.braretec.lib.connection;

/**
 * A text connection to a device: commands are sent as text, and answers are read up to a
 * terminator character.
 */
public interface ICommConnection {

    /**
     * Opens the connection.
     *
     * @throws CommConnectionException
     *             code 49 if the connection cannot be made
     */
    public void connect() throws CommConnectionException;

    /**
     * Closes the connection. Nothing happens if it is not open.
     *
     * @throws CommConnectionException
     */
    public void disconnect() throws CommConnectionException;

    /**
     * @return true while the connection is open
     */
    public boolean isConnected();

    /**
     * Sends the text as it is; the caller adds the terminator.
     *
     * @param data
     *            the text to send
     * @throws CommConnectionException
     */
    public void send(String data) throws CommConnectionException;

    /**
     * Reads up to and including the terminator.
     *
     * @param terminator
     *            the last character of the answer
     * @return the text read, ending with the terminator
     * @throws CommConnectionException
     *             code 6 if the remote side closed the connection, code 8 on timeout with the
     *             characters received so far as the message
     */
    public String recv(char terminator) throws CommConnectionException;

    /**
     * @return the number of bytes that can be read now without waiting
     * @throws CommConnectionException
     */
    public int dataAvailable() throws CommConnectionException;

}
