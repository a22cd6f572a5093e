/*
 * Callback with no argument, run when its owner calls deliver.
 */
package de.fentaro.gwx5.notifier;

public interface Notifiable {

    void deliver();
}
