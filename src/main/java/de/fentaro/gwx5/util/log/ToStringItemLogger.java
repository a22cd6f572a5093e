/*
 * Logs each item through its toString, so null items throw.
 */
package de.fentaro.gwx5.util.log;

public class ToStringItemLogger<T> implements ItemLogger<T> {

  @Override
  public String createLogMessage(T item) {
    return item.toString();
  }

}
