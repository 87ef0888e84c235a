// Stand-in for Firebase Remote Config's ConfigUpdateListener (see a_2, which never calls it).
package com.google.firebase.remoteconfig;

public interface ConfigUpdateListener {
    void onUpdate(ConfigUpdate configUpdate);

    void onError(FirebaseRemoteConfigException error);
}
