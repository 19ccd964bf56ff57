/*
 * Stand-in for the Firebase Remote Config service and its SDK, which can't be had here. It does
 * the real work against values served from this machine: fetchAndActivate reads key=value lines
 * (java.util.Properties form) from the URL named by the system property remote.config.url (a file:
 * URL, or http on 127.0.0.1). Only the members that the app calls are here.
 */
package com.google.firebase.remoteconfig;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

public class FirebaseRemoteConfig {

    /** The strings that the SDK reads as true; every other value reads as false. */
    private static final Set<String> TRUE_VALUES =
            new HashSet<>(Arrays.asList("1", "true", "t", "yes", "y", "on"));

    private static FirebaseRemoteConfig instance;

    private final Map<String, String> defaults = new HashMap<>();
    private final Map<String, String> activated = new HashMap<>();

    public static synchronized FirebaseRemoteConfig getInstance() {
        if (instance == null) {
            instance = new FirebaseRemoteConfig();
        }
        return instance;
    }

    public Task<Void> setConfigSettingsAsync(FirebaseRemoteConfigSettings settings) {
        return Tasks.forResult(null);
    }

    public Task<Void> setDefaultsAsync(Map<String, Object> defaultsMap) {
        synchronized (this) {
            defaults.clear();
            for (Map.Entry<String, Object> entry : defaultsMap.entrySet()) {
                defaults.put(entry.getKey(), String.valueOf(entry.getValue()));
            }
        }
        return Tasks.forResult(null);
    }

    /**
     * Completes with true when the fetched values differ from the activated ones, and fails when
     * no URL is set or the read fails; the activated values then stay as they were.
     */
    public Task<Boolean> fetchAndActivate() {
        String url = System.getProperty("remote.config.url");
        if (url == null || url.isEmpty()) {
            return Tasks.forException(new IOException("remote.config.url is not set"));
        }
        Properties fetched = new Properties();
        try (InputStream in = new URL(url).openStream()) {
            fetched.load(in);
        } catch (IOException e) {
            return Tasks.forException(e);
        }
        Map<String, String> values = new HashMap<>();
        for (String key : fetched.stringPropertyNames()) {
            values.put(key, fetched.getProperty(key).trim());
        }
        synchronized (this) {
            boolean changed = !values.equals(activated);
            activated.clear();
            activated.putAll(values);
            return Tasks.forResult(changed);
        }
    }

    public synchronized boolean getBoolean(String key) {
        String value = getValue(key);
        return value != null && TRUE_VALUES.contains(value.toLowerCase(Locale.ROOT));
    }

    public synchronized String getString(String key) {
        String value = getValue(key);
        return value == null ? "" : value;
    }

    public synchronized long getLong(String key) {
        String value = getValue(key);
        try {
            return value == null ? 0 : Long.parseLong(value);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private String getValue(String key) {
        return activated.containsKey(key) ? activated.get(key) : defaults.get(key);
    }
}
