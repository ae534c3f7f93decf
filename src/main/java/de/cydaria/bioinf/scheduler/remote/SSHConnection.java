/*
 * Holds one JSch session for the host described by a Client and hands out shell channels, exec
 * channels and scp transfers on it. Every operation first calls validateSession, which builds and
 * connects a new session when there is none or it is no longer connected. Host keys pass through
 * an SSHKeyStore: a stored key is added to each new JSch instance, and the key the server presents
 * is stored after each connect. disconnect() drops the session, so the next operation reconnects.
 */
package de.cydaria.bioinf.scheduler.remote;

import com.jcraft.jsch.Channel;
import com.jcraft.jsch.ChannelExec;
import com.jcraft.jsch.ChannelShell;
import com.jcraft.jsch.HostKey;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.UserInfo;

import de.cydaria.bioinf.scheduler.ConnectionException;
import de.cydaria.bioinf.scheduler.commands.InputStreamGobbler;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.logging.Logger;

import org.apache.tools.ant.taskdefs.optional.ssh.ScpFromMessage;
import org.apache.tools.ant.taskdefs.optional.ssh.ScpToMessage;

public class SSHConnection {
	private Logger log = Logger.getLogger(SSHConnection.class.getName());
	private Session session;
	private InputStreamGobbler inputStreamGobbler;
	
	private Client client;
	private SSHKeyStore keystore;
	private UserInfo userinfo;
	
	/**
	 * Uses a new, empty key store; alwaysAccept goes to SSHUserInfo, which then answers yes to
	 * host key questions.
	 */
	public SSHConnection(Client client, boolean alwaysAccept) {
		this(client, new SSHKeyStore(), new SSHUserInfo(client, alwaysAccept));
	}
	
	/**
	 * Keys learned here land in the given store and are seen by other connections sharing it.
	 */
	public SSHConnection(Client client, SSHKeyStore keystore) {
		this(client, keystore, new SSHUserInfo(client));
	}
	
	public SSHConnection(Client client, SSHKeyStore keystore, UserInfo userinfo) {
		this.client = client;
		this.keystore = keystore;
		this.userinfo = userinfo;
	}
	
	public void connect() throws ConnectionException {
		validateSession();
	}
	
	private void validateSession() throws ConnectionException {
		try {
			if (session == null || !session.isConnected()) {
				JSch jsch = new JSch();
				HostKey key = keystore.getKey(client);
				if (key != null) {
					// The remembered key is added to the new JSch instance's host key repository
					// before connecting; userinfo handles any question that add raises.
					jsch.getHostKeyRepository().add(key, userinfo);
				}
				session = jsch.getSession(client.getLogin(), client.getHost(), client.getPort());
				session.setUserInfo(userinfo);
				// Without a password, authentication depends on the userinfo callbacks.
				if (client.getPassword() != null) session.setPassword(client.getPassword());
			}
			if (!session.isConnected()) {
				// 30 s timeout; afterwards the server's key replaces any key stored for this
				// client.
				session.connect(30000);
				HostKey hostKey = session.getHostKey();
				if (hostKey != null) {
					keystore.setKey(client, hostKey);
				}
			}
		} catch (JSchException e) {
			throw ConnectionException.translateToConnectionException(e, client, log);
		}
	}
	
	/**
	 * Transfers the local file to the remote SSH server.  
	 * @param localFile
	 * @param remoteFile
	 * @throws ConnectionException
	 */
	public void scpTo(File localFile, String remoteFile) throws ConnectionException {
		// A missing local file is skipped silently, before any session work.
		if (!localFile.exists()) return;
		validateSession();
		
		
		try {
			if (localFile.isFile()) {
				ScpToMessage scp = new ScpToMessage(true, session, localFile, remoteFile);
				scp.execute();
			} else {
				// Directories go inside a Directory built for the parent folder. The target is the
				// folder part of remoteFile: "/tmp/run/data" gives "/tmp/run", and a name without
				// "/" gives ".".
				Directory parent = new Directory(localFile.getParentFile());
				Directory d = Directory.create(localFile, parent);
				parent.addDirectory(d);
				
				ScpToMessage scp = new ScpToMessage(true, session, Arrays.asList(parent), remoteFile.lastIndexOf("/") < 0 ? "." : remoteFile.substring(0, remoteFile.lastIndexOf("/")));
				scp.execute();
			}
		} catch (JSchException j) {
			throw ConnectionException.translateToConnectionException(j, client, log);
		} catch (IOException io) {
			throw ConnectionException.translateToConnectionException(io, client, log);
		}
	}
	
	public void scpFrom(String remoteFile, File localFile) throws ConnectionException {
		validateSession();
		try {
			// The first true turns on verbose output, and the last true makes the copy recursive.
			ScpFromMessage scpFrom = new ScpFromMessage(true, session, remoteFile, localFile, true);
			scpFrom.execute();
		} catch (JSchException j) {
			throw ConnectionException.translateToConnectionException(j, client, log);
		} catch (IOException io) {
			throw ConnectionException.translateToConnectionException(io, client, log);
		}
		
	}
	
	public void disconnect() {
		if (session != null) {
			log.info("Disconnecting from " + client);
			if (inputStreamGobbler != null) inputStreamGobbler.interrupt();
			session.disconnect();
			inputStreamGobbler = null;
			// With session null, the next validateSession builds a fresh session.
			session = null;
		}
	}
	
	/**
	 * Returns an unconnected shell channel; the caller connects it and must disconnect it, as
	 * SSHCommand does.
	 */
	public ChannelShell remoteShell() throws ConnectionException {
		validateSession();
		log.info("Creating remote shell on " + client);
		try {	
			return (ChannelShell) session.openChannel("shell");
		} catch (JSchException e) {
			throw ConnectionException.translateToConnectionException(e, client, log);
		} 	
	}
	
	public Channel getExecChannel(String command) throws ConnectionException {
		validateSession();
		log.info("Executing " + command + " on " + client);
		try {
			// The command is fixed on the channel and starts only when the caller connects it.
			Channel channel = session.openChannel("exec");
			((ChannelExec)channel).setCommand(command);
			return channel;
		} catch (JSchException e) {
			throw ConnectionException.translateToConnectionException(e, client, log);
		}
	}
	
	
	  /**
	   * Reads one scp status byte: 0 and -1 are returned at once. For 1 (error) or 2 (fatal), a
	   * message up to the next newline is read, logged and thrown as a RuntimeException. Other
	   * bytes are returned unchanged.
	   */
	  private int checkAck(InputStream in, String error) throws IOException {
		    int b = in.read();
		    // b may be 0 for success,
		    //          1 for error,
		    //          2 for fatal error,
		    //          -1
		    if (b == 0)
		      return b;
		    if (b == -1)
		      return b;

		    if (b == 1 || b == 2) {
		      StringBuffer sb = new StringBuffer();
		      int c;
		      do {
			      c = in.read();
			      sb.append((char) c);
		      } while (c != '\n');
		      String msg = "Error while checking ack package for file transfer (" + error + ") : " + sb.toString();
		      if (b == 1) { // error
		    	  log.fine(msg);
		      }
		      if (b == 2) { // fatal error
		    	  log.fine(msg);
		      }
		      throw new RuntimeException(error + ": " + sb.toString());
		    }
		    return b;
	  }
	  
	  
	  public static SSHConnection create(String host, int port, String user, String password) {
		Client client = new Client(host, user, password, port);
		// alwaysAccept is true here, so unknown host keys are accepted without a prompt.
		return new SSHConnection(client, true);
	  }


	public Client getClient() {
		return client;
	}

	  
}
