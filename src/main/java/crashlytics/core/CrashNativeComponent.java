package crashlytics.core;

import androidx.annotation.NonNull;

import report.CrashFileStructure;

/**
 * Native crash support per session. getFilesForSession never returns null.
 */
public interface CrashNativeComponent {
  @NonNull
  CrashFileProvider getFilesForSession(@NonNull String sessionId);
  boolean isAvailable();
  void openSession(@NonNull String sessionId, @NonNull String logFileName, long sessionStartTime, @NonNull CrashFileStructure crashFileStructure);
  boolean hasCrashDataForSession(@NonNull String sessionId);
}
