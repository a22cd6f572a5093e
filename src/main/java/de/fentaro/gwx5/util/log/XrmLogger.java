package de.fentaro.gwx5.util.log;

/**
 * Before using the class, make sure the logger factory is set by calling
 * {@link #setLoggerFactory(ILoggerFactory)}. Then use {@link #logger()} to get a logger instance.
 *
 */
public class XrmLogger {

  /**
   * Index, in the getStackTrace array, of the caller of logger(), loggerxxx() or
   * loggerStackTrace(). It holds only while those methods call getStackTraceElementOfCallingPlace
   * directly; any extra frame in between shifts it.
   */
  private static final int STACK_TRACE_DEPTH_OF_CALL = 4;
  protected static ILoggerFactory loggerFactory;

  public static final CallingPlaceDisplacement showCallingParent = new CallingPlaceDisplacement(1);
  public static final CallingPlaceDisplacement showCallingGrandparent = new CallingPlaceDisplacement(2);

  /**
   * Get the logger for the current method execution. An appended "xxx" represents a non domain relevant logging call.
   *
   * @return The logger for online domain relevant logging.
   */
  public static ILogger logger() {
    StackTraceElement stackTraceElement = getStackTraceElementOfCallingPlace(0);
    // Throws NullPointerException until setLoggerFactory has been called.
    return loggerFactory.getLogger(stackTraceElement, false);
  }

  /**
   * Get the logger for the current method execution. An appended "xxx" represents a non domain relevant logging call.
   *
   * @return The logger for online non domain relevant logging.
   */
  public static ILogger loggerxxx() {
    StackTraceElement stackTraceElement = getStackTraceElementOfCallingPlace(0);
    return loggerFactory.getLogger(stackTraceElement, true);
  }


  /**
   * Get the logger for the method execution of an entry in the call stack. An appended "xxx" represents a non domain relevant
   * logging call. Only use this call if you understand the risks accompanying the {@link CallingPlaceDisplacement}.
   *
   * @param displacement The amount of method calls in the call stack to move back in the call stack.
   * @return The logger for online domain relevant logging.
   */
  public static ILogger logger(CallingPlaceDisplacement displacement) {
    StackTraceElement stackTraceElement = getStackTraceElementOfCallingPlace(displacement.displacement);
    return loggerFactory.getLogger(stackTraceElement, false);
  }

  /**
   * Get the logger for the method execution of an entry in the call stack. An appended "xxx" represents a non domain relevant
   * logging call. Only use this call if you understand the risks accompanying the {@link CallingPlaceDisplacement}.
   *
   * @param displacement The amount of method calls in the call stack to move back in the call stack.
   * @return The logger for online non domain relevant logging.
   */
  public static ILogger loggerxxx(CallingPlaceDisplacement displacement) {
    StackTraceElement stackTraceElement = getStackTraceElementOfCallingPlace(displacement.displacement);
    return loggerFactory.getLogger(stackTraceElement, true);
  }


  protected static StackTraceElement loggerStackTrace() {
    return getStackTraceElementOfCallingPlace(0);
  }

  private static StackTraceElement getStackTraceElementOfCallingPlace(int displacement) {
    StackTraceElement[] stackTraceElements = Thread.currentThread().getStackTrace();
    // Each displacement step moves one frame further toward older callers, at most to the bottom
    // of the stack (a JVM host has no VMStack frame, so a thread's run() is one frame shorter).
    StackTraceElement stackTraceElement = stackTraceElements[Math.min(STACK_TRACE_DEPTH_OF_CALL + displacement, stackTraceElements.length - 1)];
    return stackTraceElement;
  }

  public static void setLoggerFactory(ILoggerFactory loggerFactory) {
    XrmLogger.loggerFactory = loggerFactory;
  }


  /**
   * The private constructor means only showCallingParent (1) and showCallingGrandparent (2) exist.
   */
  public static class CallingPlaceDisplacement {
    private final int displacement;

    private CallingPlaceDisplacement(int displacement) {
      this.displacement = displacement;
    }
  }

}
