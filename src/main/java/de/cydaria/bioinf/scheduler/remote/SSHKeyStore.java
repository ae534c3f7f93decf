/*
 * Keeps one host key per Client in a map looked up through Client's equals and hashCode. Both
 * accessors are synchronized, so several connections can share one store.
 */
package de.cydaria.bioinf.scheduler.remote;

import com.jcraft.jsch.HostKey;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * Stores the host keys of different SSH servers. 
 *
 */
public class SSHKeyStore implements Serializable {
	private static final long serialVersionUID = 8247392395496760326L;
	private Map<Client, HostKey> keys;
	
	public SSHKeyStore() {
		this.keys = new HashMap<Client, HostKey>();
	}
	
	public synchronized HostKey getKey(Client client) {
		return keys.get(client);
	}
	
	public synchronized void setKey(Client client, HostKey key) {
		keys.put(client, key);
	}
}
