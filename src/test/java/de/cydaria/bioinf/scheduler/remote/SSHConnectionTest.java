/*
 * Tests SSHConnection against the test host. It covers connecting through the create factory and
 * remembering host keys in an SSHKeyStore. It checks a console-driven SSHUserInfo and the exact
 * ConnectionException messages for a wrong password, a closed port and an unknown host. It also
 * checks that a connection object can be used again after a failed login or a dropped session.
 */
package de.cydaria.bioinf.scheduler.remote;

import de.cydaria.bioinf.scheduler.ConnectionException;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import org.junit.Test;

import static de.cydaria.bioinf.scheduler.TestHosts.*;
import static org.junit.Assert.*;

public class SSHConnectionTest {

    /**
     * Connects and disconnects, fails if that works, and otherwise compares the exception message
     * exactly with the expected constant.
     */
    private static void assertConnectFails(SSHConnection connection, String message) {
        try {
            connection.connect();
            connection.disconnect();
            fail("connected though expecting: " + message);
        } catch (ConnectionException e) {
            assertEquals(message, e.getMessage());
        }
    }

    @Test
    public void connectsAndRemembersTheHostKeyPerClient() throws Exception {
        SSHConnection created = SSHConnection.create(HOST, PORT, USER, PASSWORD);
        created.connect();
        created.disconnect();

        Client client = new Client(HOST, USER, PASSWORD, PORT);
        SSHKeyStore keys = new SSHKeyStore();
        // The user info made with true lets the unknown host key be accepted, and the check below
        // expects the key to have been stored in keys.
        SSHConnection accepting = new SSHConnection(client, keys, new SSHUserInfo(client, true));
        accepting.connect();
        accepting.disconnect();
        // The lookup uses another password and still finds the key, so the store does not match on
        // the password.
        assertNotNull(keys.getKey(new Client(HOST, USER, "another password", PORT)));
        // the remembered key needs no answer, an unknown one is refused without asking
        SSHConnection known = new SSHConnection(client, keys);
        known.connect();
        known.disconnect();
        try {
            // A new, empty store and no user info means nobody can accept the key, so connect must
            // fail with a message containing "reject HostKey".
            new SSHConnection(client, new SSHKeyStore()).connect();
            fail("unknown host key accepted");
        } catch (ConnectionException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("reject HostKey"));
        }
    }

    @Test
    public void interactiveUserInfoAsksOnTheConsoleUntilAnswered() throws Exception {
        InputStream in = System.in;
        try {
            // The input holds an unclear answer, a yes and a no. The test expects connect to
            // succeed and the next two prompts to return false, the last one after the input is
            // used up.
            System.setIn(new ByteArrayInputStream("maybe\ny\nn\n".getBytes()));
            Client client = new Client(HOST, USER, PASSWORD, PORT);
            SSHUserInfo info = new SSHUserInfo(client, false, true);
            SSHConnection connection = new SSHConnection(client, new SSHKeyStore(), info);
            connection.connect();
            connection.disconnect();
            assertFalse(info.promptYesNo("Accept?"));
            assertFalse(info.promptYesNo("Accept?"));
        } finally {
            System.setIn(in);
        }
    }

    @Test
    public void connectionErrorsGiveTheirMessages() throws Exception {
        // Each failure maps to its own constant. The .invalid name can never resolve, and
        // closedPort supplies a port with nothing listening.
        assertConnectFails(SSHConnection.create(HOST, PORT, USER, "wrong password"), ConnectionException.AUTH_ERROR);
        assertConnectFails(SSHConnection.create(HOST, closedPort(), USER, PASSWORD), ConnectionException.CONNCTION_REFUSED);
        assertConnectFails(SSHConnection.create("no-such-host.invalid", PORT, USER, PASSWORD),
                ConnectionException.UNKNOWN_HOST);
    }

    @Test
    public void connectsAgainAfterAFailedLoginOrADrop() throws Exception {
        SSHConnection connection = SSHConnection.create(HOST, PORT, USER, "wrong password");
        assertConnectFails(connection, ConnectionException.AUTH_ERROR);
        // The same connection is used again with the corrected password, and connect is never
        // called again, so SSHCommands has to connect when a command runs.
        connection.getClient().setPassword(PASSWORD);
        SSHCommands commands = new SSHCommands(connection);
        try {
            // ends the server side of the session, as a dropped link does
            commands.create().executable("kill").addParameter("$PPID").get().execute();
        } catch (ConnectionException e) {
            // the session may end before the command does
        }
        try {
            // After the session was killed, this command has to reconnect and still return its
            // output.
            assertEquals("back", commands.create().executable("echo").addParameter("back").get().execute().getOutput());
        } finally {
            commands.disconnect();
        }
    }
}
