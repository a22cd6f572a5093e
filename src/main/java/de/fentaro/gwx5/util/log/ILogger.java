/*
 * Declares six logging levels, e, r, d, w, i and v, each with the same eight overloads: a message,
 * a message with a throwable, each of these with a LoggingCategory, and a named collection given
 * as an Iterable or an array, with or without an ItemLogger. In FileLogger.Logger the shorter
 * message forms delegate to the category-and-throwable form with the no-category default, and the
 * collection forms all reach the Iterable-and-ItemLogger form. Implementations receive any
 * category that the caller passes and may skip output when it is disabled.
 */
package de.fentaro.gwx5.util.log;

import de.fentaro.gwx5.util.log.FileLogger.LoggingCategory;

public interface ILogger {

  public abstract void e(String msg);

  public abstract void e(String msg, Throwable t);

  public abstract void e(LoggingCategory loggingCategory, String msg);

  /**
   * The full single-message form; the shorter e overloads fill in a null throwable or the
   * no-category default and call this one.
   */
  public abstract void e(LoggingCategory loggingCategory, String msg, // NO_UCD
      Throwable t);

  /**
   * Logs a header row, one row per item and a footer row under the given name.
   */
  public abstract <T> void e(String name, Iterable<T> iterable);

  public abstract <T> void e(String name, T[] collection);

  public abstract <T> void e(String name, T[] collection, ItemLogger<T> itemLogger);

  /**
   * The ItemLogger turns each item into the text of its row.
   */
  public abstract <T> void e(String name, Iterable<T> iterable, ItemLogger<T> itemLogger);

  /**
   * The r family is the interest level, which sits between error and warn.
   */
  public abstract void r(String msg);

  public abstract void r(String msg, Throwable t);

  public abstract void r(LoggingCategory loggingCategory, String msg);

  public abstract void r(LoggingCategory loggingCategory, String msg, // NO_UCD
      Throwable t);

  public abstract <T> void r(String name, Iterable<T> iterable);

  public abstract <T> void r(String name, T[] collection);

  public abstract <T> void r(String name, T[] collection, ItemLogger<T> itemLogger);

  public abstract <T> void r(String name, Iterable<T> iterable, ItemLogger<T> itemLogger);

  public abstract void d(String msg);

  public abstract void d(String msg, Throwable t);

  public abstract void d(LoggingCategory loggingCategory, String msg);

  public abstract void d(LoggingCategory loggingCategory, String msg, // NO_UCD
      Throwable t);

  public abstract <T> void d(String name, Iterable<T> iterable);

  public abstract <T> void d(String name, T[] collection);

  public abstract <T> void d(String name, T[] collection, ItemLogger<T> itemLogger);

  public abstract <T> void d(String name, Iterable<T> iterable, ItemLogger<T> itemLogger);

  public abstract void w(String msg);

  public abstract void w(String msg, Throwable t);

  public abstract void w(LoggingCategory loggingCategory, String msg);

  public abstract void w(LoggingCategory loggingCategory, String msg, // NO_UCD
      Throwable t);

  public abstract <T> void w(String name, Iterable<T> iterable);

  public abstract <T> void w(String name, T[] collection);

  public abstract <T> void w(String name, T[] collection, ItemLogger<T> itemLogger);

  public abstract <T> void w(String name, Iterable<T> iterable, ItemLogger<T> itemLogger);

  public abstract void i(String msg);

  public abstract void i(String msg, Throwable t);

  public abstract void i(LoggingCategory loggingCategory, String msg);

  public abstract void i(LoggingCategory loggingCategory, String msg, // NO_UCD
      Throwable t);

  public abstract <T> void i(String name, Iterable<T> iterable);

  public abstract <T> void i(String name, T[] collection);

  public abstract <T> void i(String name, T[] collection, ItemLogger<T> itemLogger);

  public abstract <T> void i(String name, Iterable<T> iterable, ItemLogger<T> itemLogger);

  public abstract void v(String msg);

  public abstract void v(String msg, Throwable t);

  public abstract void v(LoggingCategory loggingCategory, String msg);

  public abstract void v(LoggingCategory loggingCategory, String msg, // NO_UCD
      Throwable t);

  public abstract <T> void v(String name, Iterable<T> iterable);

  public abstract <T> void v(String name, T[] collection);

  public abstract <T> void v(String name, T[] collection, ItemLogger<T> itemLogger);

  public abstract <T> void v(String name, Iterable<T> iterable, ItemLogger<T> itemLogger);

}
