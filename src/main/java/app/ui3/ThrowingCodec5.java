/*
 * Singleton ValueEncoder whose encode throws whatever Helpers.toError builds from its first
 * argument. Class initialisation creates INSTANCE and evaluates an f2_2 chain once.
 */
package app.ui3;

import com.google.android.gms.internal.measurement.f2_2;

import encoding.ValueEncoder;
import support.Helpers;

public final class ThrowingCodec5 implements ValueEncoder {
    public static final ThrowingCodec5 INSTANCE;

    static {
        ThrowingCodec5 instance = new ThrowingCodec5();
        INSTANCE = instance;
        Class<FieldTag> c = FieldTag.class;
        // A single layer, numbered 2, wraps new DNSRecordCallback(1).
        f2_2.w(f2_2.s(FieldTag.class, f2_2.g(f2_2.s(c, new DNSRecordCallback(1)), 2)));
    }
    @Override
    public final void encode(Object object, Object object2) {
        throw Helpers.toError(object);
    }
}
