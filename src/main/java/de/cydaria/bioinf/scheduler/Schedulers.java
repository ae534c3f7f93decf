package de.cydaria.bioinf.scheduler;

import de.cydaria.bioinf.scheduler.remote.Client;
import de.cydaria.bioinf.scheduler.remote.SSHCommands;
import de.cydaria.bioinf.scheduler.remote.SSHConnection;
import de.cydaria.bioinf.scheduler.sge.SGEScheduler;

public class Schedulers {

    /**
     * This method creates a sge scheduler with an ssh connection to the given host using the default port 22.
     * @param hostname
     * @param user
     * @param password
     * @return
     */
    public static SGEScheduler createSGESSH(String hostname, String user, String password, String sgeRoot) {
        // Uses the standard SSH port 22.
        return createSGESSH(hostname, user, password, 22, sgeRoot);
    }

    /**
     * This method creates a sge scheduler with an ssh connection to the given host using the given port number.
     * @param hostname
     * @param user
     * @param password
     * @return
     */
    public static SGEScheduler createSGESSH(String hostname, String user, String password, int port, String sgeRoot) {
        // Each call builds its own client and connection for this host and login.
        Client c = new Client(hostname, user, password, port);
        SSHConnection connection = new SSHConnection(c, true);
        SSHCommands sshCommands = new SSHCommands(connection);
        return new SGEScheduler(sshCommands, sgeRoot);
    }

    /**
     * Uses an existing connection, so several schedulers can share one connection.
     */
    public static SGEScheduler createSGESSH(SSHConnection connection, String sgeRoot) {
        SSHCommands sshCommands = new SSHCommands(connection);
        return new SGEScheduler(sshCommands, sgeRoot);
    }

}
