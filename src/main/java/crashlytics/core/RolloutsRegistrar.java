package crashlytics.core;

import callbacks.EntryCallback;

import deferred.ComponentProvider;
import deferred.DeferredComponent;

import metadata.UserMetadataStore;

/**
 * Subscribes user metadata to rollout updates once the EntryCallback component becomes available.
 */
public class RolloutsRegistrar {
    private final DeferredComponent<EntryCallback> rolloutsProvider;

    public RolloutsRegistrar(DeferredComponent<EntryCallback> rolloutsProvider) {
        this.rolloutsProvider = rolloutsProvider;
    }

    public void registerRolloutsListener(UserMetadataStore userMetadata) {
        // Without metadata, only a warning is logged and nothing is subscribed.
        if (userMetadata == null) {
            CrashLogger.getInstance().warn("Didn't successfully register with UserMetadata for rollouts listener");
            return;
        }

        final RolloutsSubscriber subscriber = new RolloutsSubscriber(userMetadata);

        this.rolloutsProvider.whenReady(
                (provider) -> registerSubscriber(subscriber, provider)
        );
    }

    private static void registerSubscriber(RolloutsSubscriber subscriber, ComponentProvider provider) {
        ((EntryCallback) provider.get()).accept("firebase", subscriber);
        CrashLogger.getInstance().debug("Registering RemoteConfig Rollouts subscriber");
    }

}
