/*
 * Writes messages to android.util.Log under one tag, with a method pair per level, with and
 * without a Throwable. A message is written when its level is at or above the instance's minimum
 * level, or when Log.isLoggable allows that level for the tag.
 */
package crashlytics.core;

import android.util.Log;

public class CrashLogger {

  final static CrashLogger defaultLogger = new CrashLogger("FirebaseCrashlytics");

  private final String tag;

  private int level;

  public CrashLogger(String tag) {
    this.tag = tag;
    // The minimum level is INFO and nothing changes it, so info, warn and error always pass, while
    // debug and verbose are written only when Log.isLoggable allows them for the tag.
    this.level = Log.INFO;
  }

  /**
   * Either check is enough: DEBUG (3) fails 4 <= 3 but is still logged if the tag's platform log
   * level permits DEBUG.
   */
  private boolean isLoggable(int level) {
    return this.level <= level || Log.isLoggable(tag, level);
  }

  public static CrashLogger getInstance() {
    return defaultLogger;
  }

  public void debug(String msg) {
    debug(msg, null);
  }

  public void debug(String msg, Throwable tr) {
    if (isLoggable(Log.DEBUG)) {
      Log.d(tag, msg, tr);
    }
  }

  public void error(String msg) {
    error(msg, null);
  }

  public void error(String msg, Throwable tr) {
    if (isLoggable(Log.ERROR)) {
      Log.e(tag, msg, tr);
    }
  }

  public void info(String msg) {
    info(msg, null);
  }

  public void info(String msg, Throwable tr) {
    if (isLoggable(Log.INFO)) {
      Log.i(tag, msg, tr);
    }
  }

  public void verbose(String msg) {
    verbose(msg, null);
  }

  public void verbose(String msg, Throwable tr) {
    if (isLoggable(Log.VERBOSE)) {
      Log.v(tag, msg, tr);
    }
  }

  public void warn(String msg) {
    warn(msg, null);
  }

  public void warn(String msg, Throwable tr) {
    if (isLoggable(Log.WARN)) {
      Log.w(tag, msg, tr);
    }
  }
}
