/*
 * Answers JSch's authentication and host key callbacks for one Client, whose stored password
 * serves as both password and passphrase. Console prompts happen only when interactive is true. A
 * password typed there is saved into the client, so JSch's following getPassword call returns it.
 */
package de.cydaria.bioinf.scheduler.remote;

import com.jcraft.jsch.UserInfo;

public class SSHUserInfo implements UserInfo {
	
	private Client client;
	private boolean alwaysAccept = false;
	private boolean interactive = false;
	
	public SSHUserInfo(Client client) {
		this(client, false);
	}
	
	public SSHUserInfo(Client client, boolean alwaysAccept) {
		this(client, alwaysAccept, false);
	}
	
	public SSHUserInfo(Client client, boolean alwaysAccept, boolean interactive) {
		this.client = client;
		this.alwaysAccept = alwaysAccept;
		this.interactive = interactive;
	}
	

	public String getPassphrase() {
		return client.getPassword();
	}

	public String getPassword() {
		return client.getPassword();
	}

	public boolean promptPassword(String s) {
		if (!interactive) return false;
		try {
			char[] password = Prompt.readConsoleSecure(s + " : ");
			client.setPassword(new String(password));
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	public boolean promptPassphrase(String s) {
		if (!interactive) return false;
		System.out.println("Prompt passphrase: " + s); 
		return true;
	}
	

	/**
	 * alwaysAccept wins first; otherwise non-interactive use answers no. Interactively, an empty
	 * answer means no, "y" or "n" decides, and any other input asks again recursively.
	 */
	public boolean promptYesNo(String s) {
		if (alwaysAccept) return true;
		if (!interactive) return false;
		
		System.out.println(s + " (y/N)");
		try {
			String answer = Prompt.readConsole(System.in, s + " : ");
			answer = answer.trim().toLowerCase();
			if (answer.length() == 0) return false;
			if (answer.equals("y")) return true;
			if (answer.equals("n")) return false;
			System.out.println("Please type y or n to answer the question");
			return promptYesNo(s);
		} catch (Exception e) {
			return false;
		}
	}

	public void showMessage(String s) {
		System.out.println(s);
	}

}
