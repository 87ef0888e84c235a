/*
 * Stands in for a native crash component that may be supplied later through a Firebase Deferred.
 * Until the provider resolves, queries answer as if nothing is present: no file locations, not
 * available and no crash data. Session opens are queued with the Deferred instead and run against
 * the provider once it exists, so an early open is carried out later rather than dropped.
 */
package crashlytics.core;

import androidx.annotation.NonNull;

import java.io.File;
import java.util.concurrent.atomic.AtomicReference;

import com.google.firebase.crashlytics.internal.model.CrashlyticsReport;
import com.google.firebase.crashlytics.internal.model.StaticSessionData;
import com.google.firebase.inject.Deferred;
import com.google.firebase.inject.Provider;

public final class DeferredNativeComponent implements CrashNativeComponent {

  private static final CrashFileProvider noOpFileProvider = new NoOpFileProvider();

  private final Deferred<CrashNativeComponent> deferredProvider;
  /**
   * Written by the availability callback and read by the query methods, possibly on different
   * threads, so it is held in an AtomicReference.
   */
  private final AtomicReference<CrashNativeComponent> nativeComponent = new AtomicReference<>(null);

  public DeferredNativeComponent(Deferred<CrashNativeComponent> deferredProvider) {
    this.deferredProvider = deferredProvider;
    // whenAvailable runs onNativeComponentAvailable once the provider exists, which fills
    // nativeComponent.
    deferredProvider.whenAvailable(this::onNativeComponentAvailable);
  }

  private void onNativeComponentAvailable(Provider provider) {
    CrashLogger.getInstance().debug("Crashlytics native component now available.");
    nativeComponent.set((CrashNativeComponent) provider.get());
  }

  @Override
  @NonNull
  public CrashFileProvider getFilesForSession(@NonNull String sessionId) {
    final CrashNativeComponent component = nativeComponent.get();

    // Before the native component arrives, every session gets the shared no-op provider, whose
    // getters all return null.
    if (component == null) return noOpFileProvider;
    return component.getFilesForSession(sessionId);
  }

  @Override
  public boolean isAvailable() {
    final CrashNativeComponent component = nativeComponent.get();

    return component != null && component.isAvailable();
  }

  @Override
  public void openSession(
      @NonNull String sessionId, @NonNull String logFileName, long sessionStartTime, @NonNull StaticSessionData crashFileStructure) {
    CrashLogger.getInstance().verbose("Deferring native open session: " + sessionId);
    // This does not read nativeComponent; the request is handed to the Deferred, so a session
    // opened before the component exists is opened on the native side once it becomes available.
    deferredProvider.whenAvailable(
        (provider) ->
            openSessionDeferred(sessionId, logFileName, sessionStartTime, crashFileStructure, provider));
  }

  @Override
  public boolean hasCrashDataForSession(@NonNull String sessionId) {
    final CrashNativeComponent component = nativeComponent.get();

    return component != null && component.hasCrashDataForSession(sessionId);
  }

  /**
   * Takes the component from the resolved provider directly instead of from nativeComponent, which
   * may not have been set yet when this runs.
   */
  private static void openSessionDeferred(
      String sessionId,
      String logFileName,
      long sessionStartTime,
      StaticSessionData crashFileStructure,
      Provider provider) {
    final CrashNativeComponent component = (CrashNativeComponent) provider.get();
    component.openSession(sessionId, logFileName, sessionStartTime, crashFileStructure);
  }

  /** A no-op implementation of CrashFileProvider. Used when native component has not registered */
  private static final class NoOpFileProvider implements CrashFileProvider {
    @Override
    public File getAppDataDir() {
      return null;
    }

    @Override
    public File getMinidumpDir() {
      return null;
    }

    @Override
    public File getNativeSessionsDir() {
      return null;
    }

    @Override
    public CrashlyticsReport.FilesPayload getSessionFileProvider() {
      return null;
    }

    @Override
    public File getAppLogsDir() {
      return null;
    }

    @Override
    public File getMetadataDir() {
      return null;
    }

    @Override
    public File getAnrDir() {
      return null;
    }
  }
}
