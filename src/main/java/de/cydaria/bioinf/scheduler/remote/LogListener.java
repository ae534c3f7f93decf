/*
 * Callback interface that receives each log message as one string.
 */
package de.cydaria.bioinf.scheduler.remote;

interface LogListener {
	public void log(String s);
}
