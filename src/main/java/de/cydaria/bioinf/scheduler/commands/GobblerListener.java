/*
 * Callback that receives each line a gobbler reads, one call per line.
 */
package de.cydaria.bioinf.scheduler.commands;

public interface GobblerListener {

    public void readLine(final String line);

}
