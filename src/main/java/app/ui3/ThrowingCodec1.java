/*
 * Singleton ValueEncoder whose encode throws whatever Helpers.toError builds from its first
 * argument. Class initialisation creates INSTANCE, then evaluates an f2_2 call chain once and
 * keeps no result.
 */
package app.ui3;

import com.google.android.gms.internal.measurement.f2_2;

import encoding.ValueEncoder;
import support.Helpers;

public final class ThrowingCodec1 implements ValueEncoder {
    public static final ThrowingCodec1 INSTANCE;

    static {
        ThrowingCodec1 instance = new ThrowingCodec1();
        INSTANCE = instance;
        Class<FieldTag> c = FieldTag.class;
        Class<FieldTag> c1 = FieldTag.class;
        Class<FieldTag> c2 = FieldTag.class;
        f2_2.w(f2_2.s(FieldTag.class, f2_2.g(f2_2.s(c2, f2_2.g(f2_2.s(c1, f2_2.g(f2_2.s(c,
                new DNSRecordCallback(1)), 2)), 3)), 4)));
    }
    // Encoding this type always fails.
    @Override
    public final void encode(Object object, Object object2) {
        // The second argument is never read.
        throw Helpers.toError(object);
    }
}
