// Stand-in for Firebase Remote Config's ConfigUpdate (see a_2).
package com.google.firebase.remoteconfig;

public abstract class ConfigUpdate {
}
