/*
 * Builds a map of five fixed keys that describe the app and the device; the app entries are
 * constants, and the android and device values are read from Build at call time.
 */
package app.ui3;

import android.os.Build;

import java.util.Map;

import kotlin.Pair;
import kotlin.collections.MapsKt;

public abstract class DeviceInfo {

    public static Map buildDeviceInfo() {
        Pair pairs[] = new Pair[5];
        pairs[0] = new Pair("app", "com.example.chute");
        pairs[1] = new Pair("app_version", "0.5.0");
        pairs[2] = new Pair("app_build", 88);
        pairs[3] = new Pair("android", Build.VERSION.RELEASE + " API " + Build.VERSION.SDK_INT);
        pairs[4] = new Pair("device", Build.MANUFACTURER + " " + Build.MODEL);
        return MapsKt.mapOf(pairs);
    }
}
