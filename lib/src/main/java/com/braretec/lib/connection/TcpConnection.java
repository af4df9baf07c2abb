package com.braretec.lib.connection;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;

/**
 * A TCP text connection. Text is sent and read as ISO-8859-1, one byte per character.
 */
public class TcpConnection implements ICommConnection {

    /** Time in ms to wait for the connection */
    private static final int CONNECT_TIMEOUT = 3000;
    /** Time in ms that recv waits for its terminator */
    private static final int RECEIVE_TIMEOUT = 3000;

    private String ipAddress;
    private int port;

    private Socket socket = null;
    private InputStream in = null;
    private OutputStream out = null;

    /**
     * Creates an unconnected TCP connection.
     *
     * @param ipAddress
     *            remote address
     * @param port
     *            remote port
     */
    public TcpConnection(String ipAddress, int port) {
        this.ipAddress = ipAddress;
        this.port = port;
    }

    /**
     * Sets the remote address; it is used by the next connect.
     *
     * @param ipAddress
     *            remote address
     */
    public void setIPAddress(String ipAddress) {
        this.ipAddress = ipAddress;
    }

    /**
     * Sets the remote port; it is used by the next connect.
     *
     * @param port
     *            remote port
     */
    public void setPort(int port) {
        this.port = port;
    }

    @Override
    public void connect() throws CommConnectionException {
        if (isConnected()) {
            return;
        }
        Socket newSocket = new Socket();
        try {
            newSocket.connect(new InetSocketAddress(ipAddress, port), CONNECT_TIMEOUT);
            newSocket.setTcpNoDelay(true);
            in = new BufferedInputStream(newSocket.getInputStream());
            out = newSocket.getOutputStream();
            socket = newSocket;
        } catch (IOException | IllegalArgumentException e) {
            closeQuietly(newSocket);
            throw new CommConnectionException(CommConnectionException.CONNECT_FAILED, "Cannot connect to " + ipAddress + ":" + port + " - " + e.getMessage(), e);
        }
    }

    @Override
    public void disconnect() throws CommConnectionException {
        if (null == socket) {
            return;
        }
        Socket oldSocket = socket;
        socket = null;
        in = null;
        out = null;
        try {
            oldSocket.close();
        } catch (IOException e) {
            throw new CommConnectionException(CommConnectionException.ERROR, e.getMessage(), e);
        }
    }

    @Override
    public boolean isConnected() {
        return null != socket && !socket.isClosed();
    }

    @Override
    public void send(String data) throws CommConnectionException {
        checkConnected();
        try {
            out.write(data.getBytes(StandardCharsets.ISO_8859_1));
            out.flush();
        } catch (IOException e) {
            throw new CommConnectionException(CommConnectionException.SEND_FAILED, e.getMessage(), e);
        }
    }

    /**
     * Reads up to and including the terminator. The whole answer must arrive within the receive
     * timeout (3 s). When the remote side closes the connection, it is closed here as well.
     */
    @Override
    public String recv(char terminator) throws CommConnectionException {
        checkConnected();
        StringBuilder answer = new StringBuilder();
        long end = System.currentTimeMillis() + RECEIVE_TIMEOUT;
        try {
            while (true) {
                long remaining = end - System.currentTimeMillis();
                if (remaining <= 0) {
                    throw new SocketTimeoutException();
                }
                socket.setSoTimeout((int) remaining);
                int c = in.read();
                if (-1 == c) {
                    drop();
                    throw new CommConnectionException(CommConnectionException.CONNECTION_CLOSED, answer.toString());
                }
                answer.append((char) c);
                if (terminator == (char) c) {
                    return answer.toString();
                }
            }
        } catch (SocketTimeoutException e) {
            throw new CommConnectionException(CommConnectionException.RECEIVE_TIMEOUT, answer.toString(), e);
        } catch (IOException e) {
            // reset by the remote side
            drop();
            throw new CommConnectionException(CommConnectionException.CONNECTION_CLOSED, answer.toString(), e);
        }
    }

    /**
     * Counts the bytes already buffered here and those waiting in the socket.
     */
    @Override
    public int dataAvailable() throws CommConnectionException {
        checkConnected();
        try {
            return in.available();
        } catch (IOException e) {
            throw new CommConnectionException(CommConnectionException.CONNECTION_CLOSED, e.getMessage(), e);
        }
    }

    private void checkConnected() throws CommConnectionException {
        if (!isConnected()) {
            throw new CommConnectionException(CommConnectionException.NOT_CONNECTED, "Not connected to " + ipAddress + ":" + port);
        }
    }

    /**
     * Closes the socket after the remote side closed or reset the connection.
     */
    private void drop() {
        if (null != socket) {
            closeQuietly(socket);
        }
        socket = null;
        in = null;
        out = null;
    }

    private static void closeQuietly(Socket s) {
        try {
            s.close();
        } catch (IOException e) {
        }
    }

}
