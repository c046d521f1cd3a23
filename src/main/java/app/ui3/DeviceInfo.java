package app.ui3;

import android.os.Build;

import checks.Checks;
import app.collections.CollectionExtensions;
import app.collections.EmptyList;
import app.collections.ListFactory;
import app.collections.MapFactory;
import core.KeyValuePair;
import geometry.PackedPair;

import com.CalreZa.KLNEKit.AdapterSocket.Factory.StringOps;
import com.google.android.gms.internal.measurement.f2_2;

import input.Track;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public abstract class DeviceInfo {

    /**
     * Builds five entries, where app_build is an Integer and the rest are strings. The android and
     * device values are read from Build on each call.
     */
    public static Map buildDeviceInfo() {
        KeyValuePair pairs[] = new KeyValuePair[5];
        pairs[0] = new KeyValuePair("app", "com.example.chute");
        pairs[1] = new KeyValuePair("app_version", "0.5.0");
        Integer value1 = 88;
        pairs[2] = new KeyValuePair("app_build", value1);
        String value2 = StringOps.concat(Build.VERSION.SDK_INT, Build.VERSION.RELEASE, " API ");
        pairs[3] = new KeyValuePair("android", value2);
        value2 = f2_2.m(Build.MANUFACTURER, " ", Build.MODEL);
        pairs[4] = new KeyValuePair("device", value2);
        return MapFactory.mapOf(pairs);
    }

    /**
     * Fewer than two tracks returns true. Otherwise it takes |dx| and |dy| between each
     * consecutive pair of positions, folds them with PackedPair.combine, and returns true only
     * when the folded y part is below the x part. For example, tracks at (0, 0) and (10, 3) give
     * one delta, and 3 < 10, so the result is true. A NaN part makes the result false.
     */
    public static final boolean hasLargeSpread(ArrayList touches) {
        if (touches.size() >= 2) {
            // absolute position differences between consecutive tracks
            List deltas;
            if (touches.size() <= 1) {
                deltas = EmptyList.INSTANCE;
            } else {
                ArrayList pairDeltas = new ArrayList<>();
                Object previous = touches.get(0);
                int last = ListFactory.lastIndex(touches);
                int index = 0;
                while (index < last) {
                    index++;
                    Object current = touches.get(index);
                    Track track = (Track) current;
                    Track previousTrack = (Track) previous;
                    // Positions pack x in the high 32 bits and y in the low 32 bits, each as raw
                    // float bits.
                    float dx = Math.abs(Float.intBitsToFloat((int) (previousTrack.position().packedValue() >> 32))
                            - Float.intBitsToFloat((int) (track.position().packedValue() >> 32)));
                    float dy = Math.abs(Float.intBitsToFloat((int) (previousTrack.position().packedValue() & 0xffffffffL))
                            - Float.intBitsToFloat((int) (track.position().packedValue() & 0xffffffffL)));
                    // The delta uses the same layout. The mask keeps the int's sign extension out
                    // of the high half.
                    long packed = (long) Float.floatToRawIntBits(dx) << 32 | Float.floatToRawIntBits(dy) & 0xffffffffL;
                    pairDeltas.add(new PackedPair(packed));
                    previous = current;
                }
                deltas = pairDeltas;
            }
            long dropped;
            // A single delta is used as is, without combine.
            if (deltas.size() == 1) {
                dropped = ((PackedPair) CollectionExtensions.first(deltas)).packed;
            } else {
                if (deltas.isEmpty()) {
                    Checks.fail("Empty collection can't be reduced.");
                }
                Object acc = CollectionExtensions.first(deltas);
                int last = ListFactory.lastIndex(deltas);
                if (1 <= last) {
                    int index = 1;
                    while (true) {
                        long next = ((PackedPair) deltas.get(index)).packed;
                        long combined = PackedPair.combine(((PackedPair) acc).packed, next);
                        acc = new PackedPair(combined);
                        if (index == last) {
                            break;
                        }
                        index++;
                    }
                }
                dropped = ((PackedPair) acc).packed;
            }
            // The high half is the x part and the low half is the y part.
            float width = Float.intBitsToFloat((int) (dropped >> 32));
            float height = Float.intBitsToFloat((int) (4294967295L & dropped));
            if (!(height < width)) {
                return false;
            }
        }
        return true;
    }
}
