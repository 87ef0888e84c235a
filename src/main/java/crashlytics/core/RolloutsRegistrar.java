/*
 * Links remote config rollout updates to crash metadata: a listener built around the given
 * UserMetadata is subscribed to the remote config interop once that dependency becomes available.
 */
package crashlytics.core;

import com.google.firebase.crashlytics.internal.CrashlyticsRemoteConfigListener;
import com.google.firebase.crashlytics.internal.metadata.UserMetadata;
import com.google.firebase.inject.Deferred;
import com.google.firebase.inject.Provider;
import com.google.firebase.remoteconfig.interop.FirebaseRemoteConfigInterop;

public class RolloutsRegistrar {
    private final Deferred<FirebaseRemoteConfigInterop> rolloutsProvider;

    public RolloutsRegistrar(Deferred<FirebaseRemoteConfigInterop> rolloutsProvider) {
        this.rolloutsProvider = rolloutsProvider;
    }

    public void registerRolloutsListener(UserMetadata userMetadata) {
        // A null UserMetadata only logs a warning, and nothing is registered.
        if (userMetadata == null) {
            CrashLogger.getInstance().warn("Didn't successfully register with UserMetadata for rollouts listener");
            return;
        }

        final CrashlyticsRemoteConfigListener subscriber = new CrashlyticsRemoteConfigListener(userMetadata);

        // Registration is deferred, so it happens whenever the remote config component appears,
        // which may be after this method has returned.
        this.rolloutsProvider.whenAvailable(
                (provider) -> registerSubscriber(subscriber, provider)
        );
    }

    private static void registerSubscriber(CrashlyticsRemoteConfigListener subscriber, Provider provider) {
        ((FirebaseRemoteConfigInterop) provider.get()).registerRolloutsStateSubscriber("firebase", subscriber);
        CrashLogger.getInstance().debug("Registering RemoteConfig Rollouts subscriber");
    }

}
