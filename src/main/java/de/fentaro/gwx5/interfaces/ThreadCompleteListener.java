/*
 * Receives the Thread that reports its completion to the listener.
 */
package de.fentaro.gwx5.interfaces;

public interface ThreadCompleteListener {

    public void notifyOfThreadComplete(final Thread thread);
}
