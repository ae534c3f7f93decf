/*
 * Wraps SSH library (JSch), I/O and interruption failures into one checked exception that carries
 * the Client involved. Each translateToConnectionException overload picks a user-facing message
 * and keeps the original as the cause. It logs at SEVERE only when a logger is passed, and returns
 * the exception for the caller to throw.
 */
package de.cydaria.bioinf.scheduler;

import com.jcraft.jsch.JSchException;

import de.cydaria.bioinf.scheduler.remote.Client;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ConnectionException extends Exception {
    public static final String NO_USERNAME = "No username specified!";
    public static final String AUTH_ERROR = "Wrong Username or Password";
    public static final String UNKNOWN_HOST = "Unknown Host. Please check the hostname and network connection.";
    public static final String CONNCTION_REFUSED = "Connection refused. Please check the hostname and port.";

    /**
     * The client whose connection failed, so a handler can tell which host the error belongs to.
     */
    private Client client;

    public ConnectionException(String message, Client client, Throwable throwable) {
        super(message, throwable);
        this.client = client;
    }

    public Client getClient() {
        return client;
    }

    /**
     * Maps a JSch error to one of the fixed messages by searching its message text.
     */
    public static ConnectionException translateToConnectionException(
            JSchException e, Client client, Logger log) {
        ConnectionException cc = null;

        // The checks are separate ifs, not else-ifs, so when several fragments match, the last one
        // wins. For example, a message with both "Auth cancel" and "Connection refused" ends up as
        // CONNCTION_REFUSED.
        if (e.getMessage().contains("username must not be null")) {
            cc = new ConnectionException(ConnectionException.NO_USERNAME, client, e);
        }
        if (e.getMessage().contains("Auth cancel")) {
            cc = new ConnectionException(ConnectionException.AUTH_ERROR, client, e);
        }
        if (e.getMessage().contains("UnknownHostException")) {
            cc = new ConnectionException(ConnectionException.UNKNOWN_HOST, client, e);
        }
        if (e.getMessage().contains("Connection refused")) {
            cc = new ConnectionException(ConnectionException.CONNCTION_REFUSED, client, e);
        }
        // No known fragment matched, so the raw JSch message is appended to a generic one.
        if (cc == null) {
            cc = new ConnectionException("Unknown connection exception : " + e.getMessage(), client, e);
        }

        if (log != null)
            log.log(Level.SEVERE, "Connection error to host " + client + " : " + cc.getMessage());

        return cc;
    }

    public static ConnectionException translateToConnectionException(
            IOException e, Client client, Logger log) {
        ConnectionException cc = new ConnectionException("IO error while transmitting data : " + e.getMessage(), client, e);
        if (log != null)
            log.log(Level.SEVERE, "IO error to host " + client + " : " + cc.getMessage());
        return cc;
    }

    public static ConnectionException translateToConnectionException(
            InterruptedException e, Client client, Logger log) {
        ConnectionException cc = new ConnectionException("Connection Interrupted : " + e.getMessage(), client, e);
        if (log != null)
            log.log(Level.SEVERE, "Connection Interrupted to host " + client + " : " + cc.getMessage());
        return cc;
    }
}
