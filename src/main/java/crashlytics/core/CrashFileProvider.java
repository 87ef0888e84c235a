/*
 * Lists where a crash session's files are kept: the session file payload and the directories for
 * app data, native sessions, ANRs, metadata, minidumps and logs, any of which may be null.
 */
package crashlytics.core;

import androidx.annotation.Nullable;

import java.io.File;

import com.google.firebase.crashlytics.internal.model.CrashlyticsReport;

public interface CrashFileProvider {
  @Nullable
  CrashlyticsReport.FilesPayload getSessionFileProvider();

  @Nullable
  File getAppDataDir();

  @Nullable
  File getNativeSessionsDir();

  @Nullable
  File getAnrDir();

  @Nullable
  File getMetadataDir();

  @Nullable
  File getMinidumpDir();
  @Nullable
  File getAppLogsDir();
}
