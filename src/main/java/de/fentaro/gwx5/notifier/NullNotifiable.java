/*
 * Notifiable whose deliver does nothing, for callers that need one.
 */
package de.fentaro.gwx5.notifier;

public class NullNotifiable implements Notifiable {
    @Override
    public void deliver() {

    }
}
