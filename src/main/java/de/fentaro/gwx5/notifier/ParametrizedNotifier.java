/*
 * Fans each delivered value out to every subscribed callback, in the order they subscribed.
 * Because it is itself a callback, it can be subscribed to another notifier.
 */
package de.fentaro.gwx5.notifier;

import java.util.ArrayList;

public class ParametrizedNotifier<ParamType> implements ParametrizedNotifiable<ParamType>{
    /**
     * A list, not a set, so a subscriber added twice is called twice, and each unsubscribe removes
     * one entry.
     */
    private final ArrayList<ParametrizedNotifiable<ParamType>> subscribers = new ArrayList<>();

    public void subscribe(ParametrizedNotifiable<ParamType> subscriber) {
        subscribers.add(subscriber);
    }

    public void unsubscribe(ParametrizedNotifiable<ParamType> subscriber) {
        subscribers.remove(subscriber);
    }

    @Override
    public void deliver(ParamType param) {
        // Callbacks must not subscribe or unsubscribe during delivery, because ArrayList's
        // iterator then throws ConcurrentModificationException.
        for(ParametrizedNotifiable<ParamType> subscriber : subscribers) {
            subscriber.deliver(param);
        }
    }
}
