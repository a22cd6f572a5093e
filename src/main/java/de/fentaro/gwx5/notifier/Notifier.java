package de.fentaro.gwx5.notifier;

import java.util.ArrayList;

/**
 * Fans a notification without payload out to all subscribers; it is itself a Notifiable, so
 * notifiers can be chained. The payload-free twin of ParametrizedNotifier.
 */
public class Notifier implements Notifiable {
    private final ArrayList<Notifiable> subscribers = new ArrayList<>();

    public void subscribe(Notifiable subscriber) {
        subscribers.add(subscriber);
    }

    public void unsubscribe(Notifiable subscriber) {
        subscribers.remove(subscriber);
    }

    @Override
    public void deliver() {
        for(Notifiable subscriber : subscribers) {
            subscriber.deliver();
        }
    }
}
