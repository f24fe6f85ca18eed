/*
 * Stand-in for the Firebase Crashlytics crash-report service: nothing is sent anywhere. It keeps
 * the log lines, custom keys and recorded exceptions it is given, so they can be read back.
 */
package com.google.firebase.crashlytics;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class FirebaseCrashlytics {
    private static final FirebaseCrashlytics INSTANCE = new FirebaseCrashlytics();

    private final List<String> logs = new ArrayList<>();
    private final Map<String, Object> keys = new LinkedHashMap<>();
    private final List<Throwable> recorded = new ArrayList<>();
    private int sentReports;

    public static FirebaseCrashlytics getInstance() {
        return INSTANCE;
    }

    public synchronized void log(String message) {
        logs.add(message);
    }

    public synchronized void setCustomKey(String key, String value) {
        keys.put(key, value);
    }

    public synchronized void setCustomKey(String key, int value) {
        keys.put(key, value);
    }

    public synchronized void setCustomKey(String key, boolean value) {
        keys.put(key, value);
    }

    public synchronized void setCustomKey(String key, double value) {
        keys.put(key, value);
    }

    public synchronized void recordException(Throwable throwable) {
        recorded.add(throwable);
    }

    /** Marks every recorded exception as sent. */
    public synchronized void sendUnsentReports() {
        sentReports = recorded.size();
    }

    public synchronized List<String> getLogs() {
        return new ArrayList<>(logs);
    }

    public synchronized Map<String, Object> getCustomKeys() {
        return new LinkedHashMap<>(keys);
    }

    public synchronized List<Throwable> getRecordedExceptions() {
        return new ArrayList<>(recorded);
    }

    public synchronized int getSentReports() {
        return sentReports;
    }
}
