/*
 * Turns one collection item into the text of its log row.
 */
package de.fentaro.gwx5.util.log;

public interface ItemLogger<T> {
  public String createLogMessage(T item);
}
