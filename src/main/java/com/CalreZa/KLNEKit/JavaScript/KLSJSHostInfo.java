/*
 * Process-wide holder for four host strings. Each static getter returns what its setter last
 * stored, and returns null before any set or after reset.
 */
package com.CalreZa.KLNEKit.JavaScript;

public final class KLSJSHostInfo {

    public static final KLSJSHostInfo INSTANCE = new KLSJSHostInfo();
    /**
     * These fields are volatile, so a value set on one thread is visible to readers on other
     * threads. Each field is written separately, so a reader can see a mix of old and new values
     * while several are being updated.
     */
    private static volatile String appVersion;
    private static volatile String deviceModel;
    private static volatile String language;
    private static volatile String surgeVersion;


    private KLSJSHostInfo() {
    }

    public static String getAppVersion() {
        return appVersion;
    }

    public static String getDeviceModel() {
        return deviceModel;
    }

    public static String getLanguage() {
        return language;
    }

    public static String getSurgeVersion() {
        return surgeVersion;
    }

    /**
     * Clears all four values, so every getter returns null until it is set again; callers must
     * handle null.
     */
    public static void reset() {
        appVersion = null;
        surgeVersion = null;
        language = null;
        deviceModel = null;
    }

    public static void setAppVersion(String value) {
        appVersion = value;
    }

    public static void setDeviceModel(String value) {
        deviceModel = value;
    }

    public static void setLanguage(String value) {
        language = value;
    }

    public static void setSurgeVersion(String value) {
        surgeVersion = value;
    }

}
