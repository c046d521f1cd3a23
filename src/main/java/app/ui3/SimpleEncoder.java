/*
 * Singleton Callback whose encode always throws what HashUtils.fail builds from its first
 * argument; the static initializer passes one f2_2.s call around a DNSRecordCallback to f2_2.w.
 */
package app.ui3;

import com.google.android.gms.internal.measurement.f2_2;
import encoders.Callback;
import hashing.HashUtils;

public final class SimpleEncoder implements Callback {

    public static final SimpleEncoder INSTANCE = new SimpleEncoder();

    static {
        f2_2.w(
                f2_2.s(RedirectTask.class,
                        new DNSRecordCallback(1)));
    }

    @Override
    public final void encode(Object obj, Object obj2) {
        throw HashUtils.fail(obj);
    }
}
