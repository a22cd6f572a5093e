/*
 * Callback that receives one value of the given type on each delivery.
 */
package de.fentaro.gwx5.notifier;

public interface ParametrizedNotifiable<ParamType> {

    void deliver(ParamType param);
}
