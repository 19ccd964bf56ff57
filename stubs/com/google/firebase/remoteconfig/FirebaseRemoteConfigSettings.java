/*
 * Stand-in for the Firebase Remote Config SDK's settings (see FirebaseRemoteConfig). The stand-in
 * fetches on every call, so the minimum fetch interval is taken and not used.
 */
package com.google.firebase.remoteconfig;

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
