/*
 * Builds an ILogger for a stack frame, with a flag for non-domain rows.
 */
package de.fentaro.gwx5.util.log;

public interface ILoggerFactory {

  public abstract ILogger getLogger(StackTraceElement stackTraceElement, boolean xxx);

}
