/*
 * Contract for a native crash component: opening a session with its log file, start time and
 * static data, reporting availability and stored crash data, and giving a session's file
 * locations.
 */
package crashlytics.core;

import androidx.annotation.NonNull;

import com.google.firebase.crashlytics.internal.model.StaticSessionData;

public interface CrashNativeComponent {
  @NonNull
  CrashFileProvider getFilesForSession(@NonNull String sessionId);
  boolean isAvailable();
  void openSession(@NonNull String sessionId, @NonNull String logFileName, long sessionStartTime, @NonNull StaticSessionData crashFileStructure);
  boolean hasCrashDataForSession(@NonNull String sessionId);
}
