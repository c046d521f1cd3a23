/*
 * Singleton ValueEncoder whose encode throws whatever Helpers.toError builds from its first
 * argument and ignores the second. Class initialisation creates INSTANCE, then evaluates an f2_2
 * chain once and stores no result.
 */
package app.ui3;

import com.google.android.gms.internal.measurement.f2_2;

import encoding.ValueEncoder;
import support.Helpers;

public final class ThrowingCodec4 implements ValueEncoder {
    public static final ThrowingCodec4 INSTANCE;

    static {
        ThrowingCodec4 instance = new ThrowingCodec4();
        INSTANCE = instance;
        Class<FieldTag> c = FieldTag.class;
        Class<FieldTag> c1 = FieldTag.class;
        Class<FieldTag> c2 = FieldTag.class;
        Class<FieldTag> c3 = FieldTag.class;
        Class<FieldTag> c4 = FieldTag.class;
        Class<FieldTag> c5 = FieldTag.class;
        // Six layers, numbered 2 through 7, wrap new DNSRecordCallback(1); c through c5 are all
        // the same FieldTag.class object.
        f2_2.w(f2_2.s(FieldTag.class, f2_2.g(f2_2.s(c5, f2_2.g(f2_2.s(c4, f2_2.g(f2_2.s(c3,
                f2_2.g(f2_2.s(c2, f2_2.g(f2_2.s(c1, f2_2.g(f2_2.s(c, new DNSRecordCallback(1)), 2)), 3)), 4)),
                5)), 6)), 7)));
    }
    @Override
    public final void encode(Object object, Object object2) {
        throw Helpers.toError(object);
    }
}
