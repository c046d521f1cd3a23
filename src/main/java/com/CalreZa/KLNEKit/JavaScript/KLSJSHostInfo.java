package com.CalreZa.KLNEKit.JavaScript;

/**
 * Process-wide host details kept in static volatile fields, so a value set on one thread is seen
 * by later reads on any other thread.
 */
public final class KLSJSHostInfo {

    public static final KLSJSHostInfo INSTANCE = new KLSJSHostInfo();
    private static volatile String appVersion;
    private static volatile String deviceModel;
    private static volatile String language;
    private static volatile String surgeVersion;


    private KLSJSHostInfo() {
    }

    public final String getAppVersion() {
        return appVersion;
    }

    public final String getDeviceModel() {
        return deviceModel;
    }

    public final String getLanguage() {
        return language;
    }

    public final String getSurgeVersion() {
        return surgeVersion;
    }

    /**
     * Fields are cleared one at a time without a lock, so a concurrent reader may see some fields
     * null and others still set.
     */
    public final void reset() {
        appVersion = null;
        surgeVersion = null;
        language = null;
        deviceModel = null;
    }

    public final void setAppVersion(String value) {
        appVersion = value;
    }

    public final void setDeviceModel(String value) {
        deviceModel = value;
    }

    public final void setLanguage(String value) {
        language = value;
    }

    public final void setSurgeVersion(String value) {
        surgeVersion = value;
    }

}
