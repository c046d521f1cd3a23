/*
 * Singleton ValueEncoder whose encode throws whatever Helpers.toError builds from its first
 * argument. Class initialisation creates INSTANCE and evaluates an f2_2 chain once, storing no
 * result.
 */
package app.ui3;

import com.google.android.gms.internal.measurement.f2_2;

import encoding.ValueEncoder;
import support.Helpers;

public final class ThrowingCodecQ1 implements ValueEncoder {
    public static final ThrowingCodecQ1 INSTANCE;

    static {
        ThrowingCodecQ1 instance = new ThrowingCodecQ1();
        INSTANCE = instance;

        Class<FieldTag> c = FieldTag.class;
        Class<FieldTag> c1 = FieldTag.class;
        // Two layers, numbered 2 and 3, wrap new DNSRecordCallback(1).
        f2_2.w(f2_2.s(FieldTag.class, f2_2.g(f2_2.s(c1, f2_2.g(f2_2.s(c, new DNSRecordCallback(1)), 2)), 3)));
    }
    @Override
    public final void encode(Object object, Object object2) {
        throw Helpers.toError(object);
    }
}
