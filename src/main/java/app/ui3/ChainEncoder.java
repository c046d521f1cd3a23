/*
 * Singleton Callback whose encode always ends by throwing what HashUtils.fail returns for its
 * first argument; the static block nests two f2_2.s calls, with f2_2.g given 2, around a
 * DNSRecordCallback.
 */
package app.ui3;

import com.google.android.gms.internal.measurement.f2_2;
import encoders.Callback;
import hashing.HashUtils;

public final class ChainEncoder implements Callback {

    public static final ChainEncoder INSTANCE = new ChainEncoder();

    static {
        f2_2.w(
                f2_2.s(RedirectTask.class,
                        f2_2.g(
                                f2_2.s(RedirectTask.class,
                                        new DNSRecordCallback(1)),
                                2)));
    }

    @Override
    public final void encode(Object obj, Object obj2) {
        throw HashUtils.fail(obj);
    }
}
