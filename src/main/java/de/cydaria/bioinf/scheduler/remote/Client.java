package de.cydaria.bioinf.scheduler.remote;

import java.io.Serializable;
import java.util.Objects;

/**
 * The host, port and login of an SSH account, with its password. Two clients are equal when
 * host, port and login match, so a changed password keeps the remembered host key.
 */
public class Client implements Serializable {
	private static final long serialVersionUID = 3950171873560271318L;
	
	private String host;
	private String login;
	private String password;
	private int port;
	
	public Client(String host, String login, String password, int port) {
		this.host = host;
		this.login = login;
		this.password = password;
		this.port = port;
	}
	
	public String getHost() {
		return host;
	}
	
	public String getLogin() {
		return login;
	}
	
	public String getPassword() {
		return password;
	}
	
	public void setPassword(String password) {
		this.password = password;
	}
	
	public int getPort() {
		return port;
	}
	
	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (!(o instanceof Client)) return false;
		Client c = (Client) o;
		return port == c.port && Objects.equals(host, c.host) && Objects.equals(login, c.login);
	}
	
	@Override
	public int hashCode() {
		return Objects.hash(host, login, port);
	}
	
	@Override
	public String toString() {
		return login + "@" + host + ":" + port;
	}
}
