package de.cydaria.bioinf.scheduler.remote;

import java.io.Console;
import java.io.IOException;
import java.io.InputStream;

/**
 * Asks the user on the console.
 */
public class Prompt {
	
	/**
	 * Reads a line from the console without echoing it.
	 * @throws IOException if there is no console
	 */
	public static char[] readConsoleSecure(String prompt) throws IOException {
		Console console = System.console();
		if (console == null) throw new IOException("No console available");
		return console.readPassword("%s", prompt);
	}
	
	/**
	 * Reads one line from the stream byte by byte, so nothing past its end is consumed.
	 * @return the line without its terminator, or null at the end of the stream
	 */
	public static String readConsole(InputStream in, String prompt) throws IOException {
		System.out.print(prompt);
		System.out.flush();
		StringBuilder line = new StringBuilder();
		int c;
		while ((c = in.read()) != -1 && c != '\n') {
			if (c != '\r') line.append((char) c);
		}
		if (c == -1 && line.length() == 0) return null;
		return line.toString();
	}
}
