/*
 * Formats log rows and sends each one to the Android log, and, while fileLogEnabled is set, also
 * to a text file with one file per day in the external storage root. XrmLogger-style callers get a
 * Logger through logger(), whose tag is fixed from a stack frame when it is created; every Logger
 * call ends in the synchronized log or logIterable of the single shared instance, which reuses one
 * StringBuilder for each row. The file is opened lazily on the first row written while file
 * logging is on. listFilenames and deleteAll find old log files by the fixed prefix and extension.
 */
package de.fentaro.gwx5.util.log;

import android.os.Environment;
import android.util.Log;

import de.fentaro.gwx5.util.Utility;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

public class FileLogger {

  /**
   * Appended to the START and END rows that logIterable writes around a collection.
   */
  public static final String COLLECTON_LOG_SEPARATOR = " ----------------------------------------------------------------------";
  /** Specifies the log level error. */
  public static final int LOGGING_LEVEL_ERROR = 0;
  /** Specifies the log level interest. */
  public static final int LOGGING_LEVEL_INTEREST = 1;
  /** Specifies the log level warn. */
  public static final int LOGGING_LEVEL_WARN = 2;
  /** Specifies the log level info. */
  public static final int LOGGING_LEVEL_INFO = 3;
  /** Specifies the log level debug. */
  public static final int LOGGING_LEVEL_DEBUG = 4;
  /** Specifies the log level verb. */
  public static final int LOGGING_LEVEL_VERB = 5;

  /** Represents a logging category which is "no" category. */
  public static final LoggingCategory LOGGING_NOCATEGORY = new LoggingCategory("", true);
  /**
   * Checked on every row and set from outside; createLogFile resets it to false when the file
   * can't be opened, so later rows go only to the Android log.
   */
  public static boolean fileLogEnabled = false;

  /**
   * Single shared instance that every Logger writes through; its synchronized methods serialize
   * all rows from all threads.
   */
  private static FileLogger instance = new FileLogger(FileLogger.LOGGER_FILE_NAME_PREFIX);
  /** Contains desciptions of the log levels */
  private static final String[] LEVEL_NAMES = new String[] { "E", "R", "W", "I", "D", "V" };
  /** Formatter to create the log message while logging data */
  private static final SimpleDateFormat DATE_FORMATTER = new SimpleDateFormat(
      "yyyy-MM-dd HH:mm:ss:SSS");
  /** String which is used as row separator */
  private static final String LOG_ROW_SEPARATOR = "-";

  /** Prefix for all log file names */
  private static final String LOGGER_FILE_NAME_PREFIX = "CAS_genesisWorld";
  /** Filename extension for all log files. */
  private static final String LOGGER_FILE_NAME_EXTENSION = ".txt";

  /** String for the logging */
  private static final String FILE_LOGGER_LOGTAG = "FileLogger";

  /**
   * Cleared and refilled for every row; it is shared state, which is why log must stay
   * synchronized.
   */
  private StringBuilder logRowStringBuilder = new StringBuilder();

  /**
   * Holds only the prefix until createLogFile replaces it with the full path, so getFileName
   * returns different forms before and after the first file row.
   */
  private String fileName;

  /**
   * Stays null if the file could not be opened, and doFileLog then writes nothing.
   */
  private PrintWriter logFileWriter;

  /**
   * Set before createLogFile runs, so the file is opened at most once per process even if that
   * attempt fails.
   */
  private boolean created = false;

  /**
   * Create a new instance of the file logger.
   * 
   * @param loggerFileNamePrefix
   *          - The prefix of the log file. If null, "log" will be used.
   */
  private FileLogger(String loggerFileNamePrefix) {
    setFileName(loggerFileNamePrefix);

  }

  private void setFileName(String loggerFileNamePrefix) {
    // A null prefix falls back to "log".
    this.fileName = loggerFileNamePrefix == null ? "log" : loggerFileNamePrefix;
  }

  public static String getFileName() {
    return instance.fileName;
  }

  private void createLogFile() {
    File root = Environment.getExternalStorageDirectory();
    if (root.canWrite()) {

      // Builds root + "/" + prefix + "_" + the yyyy-MM-dd day + ".txt", so all runs on the same
      // day share one file.
      fileName = root.getPath() + "/" + fileName + "_"
          + new SimpleDateFormat("yyyy-MM-dd").format(new Date(System.currentTimeMillis()))
          + LOGGER_FILE_NAME_EXTENSION;
      try {
        File logFile = new File(fileName);
        // An existing file for the day is appended to rather than truncated.
        boolean append = logFile.exists();
        FileWriter outFile = new FileWriter(fileName, append);
        this.logFileWriter = new PrintWriter(outFile);
      } catch (IOException e) {
        // On failure the writer stays null and file logging is switched off for all later rows.
        fileLogEnabled = false;
        Log.e("FILE_LOGGER", "" + e.getMessage(), e);
        return;
      }
    } else {
      fileLogEnabled = false;

      Log.e("FILE_LOGGER", "External storage can't be written!");
    }

    Log.d(FILE_LOGGER_LOGTAG, "FileLogger setup finished");
  }

  /**
   * Creates a new logger whose tag is built from the given stack trace element.
   * 
   * @param stackTraceElement
   *          The stack trace element the logger tag is created from
   * @param xxx
   *          Whether the logger marks its messages as non domain relevant
   * @return The new logger.
   */
  public static Logger logger(StackTraceElement stackTraceElement, boolean xxx) {
    // The tag is computed once here, so every row from this Logger carries the class, line and
    // method of the given frame, not those of the later log call.
    return new Logger(createTagFromStackTrace(stackTraceElement), xxx);
  }

  public static String createTagFromStackTrace(StackTraceElement stackTraceElement) {

    String tag = "";

    String qualifiedClassname = stackTraceElement.getClassName();
    // When the class name has no dot, lastIndexOf gives -1 and the whole name is kept.
    tag += qualifiedClassname.substring(qualifiedClassname.lastIndexOf(".") + 1);
    tag += "(" + stackTraceElement.getLineNumber() + ")";
    tag += "-" + stackTraceElement.getMethodName() + "()";

    return tag;
  }

  /**
   * The level indexes LEVEL_NAMES, so it must lie in 0 to 5, and the tag must contain "(". With
   * tag "Foo(42)-bar()", level 0 and message "-hi" the row is "E-Foo(42)-bar()-hi", with a
   * timestamp and "-" in front while file logging is on.
   */
  private synchronized void log(int level, String tag, String msg, // NruIgnore
      Throwable t) {
    // Levels above verbose are dropped without output.
    if (level <= LOGGING_LEVEL_VERB) {
      logRowStringBuilder.delete(0, logRowStringBuilder.length());

      if (fileLogEnabled) {
        logRowStringBuilder.append(DATE_FORMATTER.format(new Date(System.currentTimeMillis())));
        logRowStringBuilder.append(LOG_ROW_SEPARATOR);
      }
      logRowStringBuilder.append(LEVEL_NAMES[level]);
      logRowStringBuilder.append(LOG_ROW_SEPARATOR);
      logRowStringBuilder.append(tag);
      logRowStringBuilder.append(msg);

      // "Foo(42)-bar()" gives the Android tag "Foo"; the full tag stays in the row text.
      String s = tag.substring(0, tag.indexOf("("));

      String logRow = logRowStringBuilder.toString();
      doBuiltInLog(level, s, logRow, t);

      if (fileLogEnabled) {
        // The log file is created on the first row written while file logging is enabled.
        if (!created) {
          // only if file logging is enabled and the log file is not created
          // until now, create it on the first log message
          created = true;
          createLogFile();
        }

        // The CRLF is added only after the Android log has received the row, so it appears only in
        // the file.
        logRowStringBuilder.append("\r\n");
        logRow = logRowStringBuilder.toString();

        doFileLog(logRow, t);
      }
    }
  }

  /**
   * Holds the instance lock across the START row, every item and the END row, so rows from other
   * threads can't fall between them. The reentrant lock lets it call log. Messages go in without
   * category checks, the XXX marker or a leading "-", for example "E-Foo(42)-bar()START LOG :
   * items" followed by the separator.
   */
  private synchronized <T> void logIterable(int level, String tag, // NruIgnore
      String name, Iterable<T> iterable, ItemLogger<T> itemLogger) {
    if (level <= LOGGING_LEVEL_VERB) {
      log(level, tag, "START LOG : " + name + COLLECTON_LOG_SEPARATOR, null);
      for (T currentItem : iterable) {
        // Each item becomes one row built by the caller's ItemLogger.
        log(level, tag, itemLogger.createLogMessage(currentItem), null);
      }
      log(level, tag, "END LOG : " + name + COLLECTON_LOG_SEPARATOR, null);
    }
  }

  /**
   * Maps each level to the Android log call, with the throwable passed along only when it is
   * present.
   */
  private void doBuiltInLog(int level, String tag, String logRow, Throwable t) {
    switch (level) {
    case LOGGING_LEVEL_ERROR:
    // Interest rows go to the error channel, sharing its handling.
    case LOGGING_LEVEL_INTEREST:
      if (t == null) {
        Log.e(tag, logRow);
      } else {
        Log.e(tag, logRow, t);
      }
      break;
    case LOGGING_LEVEL_DEBUG:
      if (t == null) {
        Log.d(tag, logRow);
      } else {
        Log.d(tag, logRow, t);
      }
      break;
    case LOGGING_LEVEL_INFO:
      if (t == null) {
        Log.i(tag, logRow);
      } else {
        Log.i(tag, logRow, t);
      }
      break;
    case LOGGING_LEVEL_VERB:
      if (t == null) {
        Log.v(tag, logRow);
      } else {
        Log.v(tag, logRow, t);
      }
      break;
    case LOGGING_LEVEL_WARN:
      if (t == null) {
        Log.w(tag, logRow);
      } else {
        Log.w(tag, logRow, t);
      }
      break;
    // Not reached from log for levels 0 to 5, because each of them has a case above.
    default:
      Log.e(FILE_LOGGER_LOGTAG, "Unknown log level: " + level);
    }
  }

  private void doFileLog(String logRow, Throwable t) {
    if (this.logFileWriter != null) {
      this.logFileWriter.append(logRow);
      if (t != null) {
        // The stack trace follows the row in the file.
        t.printStackTrace(logFileWriter);
      }
      // Flushed after every row, so the file is complete up to the last row even if the process
      // ends.
      this.logFileWriter.flush();
    }
  }

  /**
   * Returns bare file names, not paths, of the files in the external storage root that carry the
   * log prefix and extension; it returns an empty list when the root can't be listed.
   */
  public static List<String> listFilenames() {
    List<String> resultList = new ArrayList<String>();

    File externalRootDir = Environment.getExternalStorageDirectory();
    String[] filelist = externalRootDir.list();
    if (filelist != null) {
      for (String fName : filelist) {
        if (fName.startsWith(LOGGER_FILE_NAME_PREFIX) && fName.endsWith(LOGGER_FILE_NAME_EXTENSION)) {
          resultList.add(fName);
        }
      }
    }

    return resultList;
  }

  /**
   * Returns true only if every matching file was deleted, and also when there were none; a failed
   * delete doesn't stop the loop.
   */
  public static boolean deleteAll() {
    boolean result = true;

    File externalRootDir = Environment.getExternalStorageDirectory();
    String rootPath = externalRootDir.getPath() + "/";
    List<String> logFiles = listFilenames();
    for (String fileName : logFiles) {
      File f = new File(rootPath + fileName);
      if (!f.delete()) {
        result = false;
      }
    }

    return result;
  }

  /**
   * Represents a logging category which may be enabled or disabled so anyone
   * using this category can check first if he needs to do some calculations and
   * operations for the logging.
   * 
   */
  public static class LoggingCategory {
    private final boolean enabled;
    private final String name;

    public LoggingCategory(String name, boolean enabled) {
      this.name = name;
      this.enabled = enabled;
    }

    /**
     * @return <code>true</code> if this category is enabled, otherwise
     *         <code>false</code>
     */
    public boolean enabled() {
      return this.enabled;
    }

    /**
     * @return <code>true</code> if this category is disabled, otherwise
     *         <code>false</code>
     */
    public boolean disabled() {
      return !enabled();
    }

    public String getName() {
      return this.name;
    }

  }

  /**
   * Per-call-site logger: the category-aware overloads of each level fall through to log with that
   * level's constant, while the collection overloads go straight to logIterable.
   */
  public static class Logger implements ILogger {
    private final String tag;
    /**
     * When true, every single-message row gets a "-XXX" segment after the category.
     */
    private final boolean xxx;

    protected Logger(String tag, boolean xxx) {
      this.tag = tag;
      this.xxx = xxx;
    }

    @Override
    public void e(String msg) {
      e(msg, (Throwable) null);
    }

    @Override
    public void e(String msg, Throwable t) {
      e(LOGGING_NOCATEGORY, msg, t);
    }

    @Override
    public void e(LoggingCategory loggingCategory, String msg) {
      e(loggingCategory, msg, null);
    }

    @Override
    public void e(LoggingCategory loggingCategory, String msg, // NO_UCD
        Throwable t) {
      // A disabled category returns before any message is built.
      if (loggingCategory.disabled()) {
        return;
      }
      this.log(loggingCategory, msg, t, LOGGING_LEVEL_ERROR);
    }

    @Override
    public <T> void e(String name, Iterable<T> iterable) {
      // Without an ItemLogger each item's toString is logged, so null items throw.
      e(name, iterable, new ToStringItemLogger<T>());
    }

    @Override
    public <T> void e(String name, T[] collection) {
      // Arrays.asList wraps the array as a list view so it can go through the Iterable path.
      e(name, Arrays.asList(collection));
    }

    @Override
    public <T> void e(String name, T[] collection, ItemLogger<T> itemLogger) {
      e(name, Arrays.asList(collection), itemLogger);
    }

    @Override
    public <T> void e(String name, Iterable<T> iterable, ItemLogger<T> itemLogger) {
      // Category and XXX marker don't apply to collection logging.
      instance.logIterable(LOGGING_LEVEL_ERROR, this.tag, name, iterable, itemLogger);
    }

    @Override
    public void r(String msg) {
      r(msg, (Throwable) null);
    }

    @Override
    public void r(String msg, Throwable t) {
      r(LOGGING_NOCATEGORY, msg, t);
    }

    @Override
    public void r(LoggingCategory loggingCategory, String msg) {
      r(loggingCategory, msg, null);
    }

    @Override
    public void r(LoggingCategory loggingCategory, String msg, // NO_UCD
        Throwable t) {
      if (loggingCategory.disabled()) {
        return;
      }
      // r uses the interest level, which is written to the Android error channel.
      this.log(loggingCategory, msg, t, LOGGING_LEVEL_INTEREST);
    }

    @Override
    public <T> void r(String name, Iterable<T> iterable) {
      r(name, iterable, new ToStringItemLogger<T>());
    }

    @Override
    public <T> void r(String name, T[] collection) {
      r(name, Arrays.asList(collection));
    }

    @Override
    public <T> void r(String name, T[] collection, ItemLogger<T> itemLogger) {
      r(name, Arrays.asList(collection), itemLogger);
    }

    @Override
    public <T> void r(String name, Iterable<T> iterable, ItemLogger<T> itemLogger) {
      instance.logIterable(LOGGING_LEVEL_INTEREST, this.tag, name, iterable, itemLogger);
    }

    @Override
    public void d(String msg) {
      d(msg, (Throwable) null);
    }

    @Override
    public void d(String msg, Throwable t) {
      d(LOGGING_NOCATEGORY, msg, t);
    }

    @Override
    public void d(LoggingCategory loggingCategory, String msg) {
      d(loggingCategory, msg, null);
    }

    @Override
    public void d(LoggingCategory loggingCategory, String msg, // NO_UCD
        Throwable t) {
      if (loggingCategory.disabled()) {
        return;
      }
      this.log(loggingCategory, msg, t, LOGGING_LEVEL_DEBUG);
    }

    @Override
    public <T> void d(String name, Iterable<T> iterable) {
      d(name, iterable, new ToStringItemLogger<T>());
    }

    @Override
    public <T> void d(String name, T[] collection) {
      d(name, Arrays.asList(collection));
    }

    @Override
    public <T> void d(String name, T[] collection, ItemLogger<T> itemLogger) {
      d(name, Arrays.asList(collection), itemLogger);
    }

    @Override
    public <T> void d(String name, Iterable<T> iterable, ItemLogger<T> itemLogger) {
      instance.logIterable(LOGGING_LEVEL_DEBUG, this.tag, name, iterable, itemLogger);
    }

    @Override
    public void w(String msg) {
      w(msg, (Throwable) null);
    }

    @Override
    public void w(String msg, Throwable t) {
      w(LOGGING_NOCATEGORY, msg, t);
    }

    @Override
    public void w(LoggingCategory loggingCategory, String msg) {
      w(loggingCategory, msg, null);
    }

    @Override
    public void w(LoggingCategory loggingCategory, String msg, // NO_UCD
        Throwable t) {
      if (loggingCategory.disabled()) {
        return;
      }
      this.log(loggingCategory, msg, t, LOGGING_LEVEL_WARN);
    }

    @Override
    public <T> void w(String name, Iterable<T> iterable) {
      w(name, iterable, new ToStringItemLogger<T>());
    }

    @Override
    public <T> void w(String name, T[] collection) {
      w(name, Arrays.asList(collection));
    }

    @Override
    public <T> void w(String name, T[] collection, ItemLogger<T> itemLogger) {
      w(name, Arrays.asList(collection), itemLogger);
    }

    @Override
    public <T> void w(String name, Iterable<T> iterable, ItemLogger<T> itemLogger) {
      instance.logIterable(LOGGING_LEVEL_WARN, this.tag, name, iterable, itemLogger);
    }

    @Override
    public void i(String msg) {
      i(msg, (Throwable) null);
    }

    @Override
    public void i(String msg, Throwable t) {
      i(LOGGING_NOCATEGORY, msg, t);
    }

    @Override
    public void i(LoggingCategory loggingCategory, String msg) {
      i(loggingCategory, msg, null);
    }

    @Override
    public void i(LoggingCategory loggingCategory, String msg, // NO_UCD
        Throwable t) {
      if (loggingCategory.disabled()) {
        return;
      }
      this.log(loggingCategory, msg, t, LOGGING_LEVEL_INFO);
    }

    @Override
    public <T> void i(String name, Iterable<T> iterable) {
      i(name, iterable, new ToStringItemLogger<T>());
    }

    @Override
    public <T> void i(String name, T[] collection) {
      i(name, Arrays.asList(collection));
    }

    @Override
    public <T> void i(String name, T[] collection, ItemLogger<T> itemLogger) {
      i(name, Arrays.asList(collection), itemLogger);
    }

    @Override
    public <T> void i(String name, Iterable<T> iterable, ItemLogger<T> itemLogger) {
      instance.logIterable(LOGGING_LEVEL_INFO, this.tag, name, iterable, itemLogger);
    }

    @Override
    public void v(String msg) {
      v(msg, (Throwable) null);
    }

    @Override
    public void v(String msg, Throwable t) {
      v(LOGGING_NOCATEGORY, msg, t);
    }

    @Override
    public void v(LoggingCategory loggingCategory, String msg) {
      v(loggingCategory, msg, null);
    }

    @Override
    public void v(LoggingCategory loggingCategory, String msg, // NO_UCD
        Throwable t) {
      if (loggingCategory.disabled()) {
        return;
      }
      this.log(loggingCategory, msg, t, LOGGING_LEVEL_VERB);
    }

    @Override
    public <T> void v(String name, Iterable<T> iterable) {
      v(name, iterable, new ToStringItemLogger<T>());
    }

    @Override
    public <T> void v(String name, T[] collection) {
      v(name, Arrays.asList(collection));
    }

    @Override
    public <T> void v(String name, T[] collection, ItemLogger<T> itemLogger) {
      v(name, Arrays.asList(collection), itemLogger);
    }

    @Override
    public <T> void v(String name, Iterable<T> iterable, ItemLogger<T> itemLogger) {
      instance.logIterable(LOGGING_LEVEL_VERB, this.tag, name, iterable, itemLogger);
    }

    /**
     * For category "net", xxx true and msg "hi" this builds "-net-XXX-hi", which log appends
     * directly after the tag.
     */
    protected void log(LoggingCategory loggingCategory, String msg, // NruIgnore
        Throwable t, int loggingLevel) {
      String message = "";
      // The category segment is added only when Utility.isNotEmpty accepts the name.
      if (Utility.isNotEmpty(loggingCategory.getName())) {
        message += "-" + loggingCategory.getName();
      }

      if (xxx) {
        message += "-XXX";
      }
      message += "-" + msg;

      instance.log(loggingLevel, this.tag, message, t);
    }
  }

}
