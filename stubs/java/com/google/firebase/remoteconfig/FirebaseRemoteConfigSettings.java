package com.google.firebase.remoteconfig;

/**
 * Stand-in for Firebase Remote Config's settings (Google's service is not to be had here): the
 * members the app calls. Every fetch goes to the published values (see FirebaseRemoteConfig), so
 * no fetch interval is kept.
 */
public class FirebaseRemoteConfigSettings {
    public static class Builder {
        public Builder setMinimumFetchIntervalInSeconds(long seconds) {
            return this;
        }

        public FirebaseRemoteConfigSettings build() {
            return new FirebaseRemoteConfigSettings();
        }
    }
}
