/*
 * Singleton Callback whose encode never completes normally, throwing the value HashUtils.fail
 * returns for the first argument.
 */
package app.ui3;

import com.google.android.gms.internal.measurement.f2_2;
import encoders.Callback;
import hashing.HashUtils;

public final class TripleChainEncoder implements Callback {

    public static final TripleChainEncoder INSTANCE = new TripleChainEncoder();

    static {
        // Runs once when the class is initialized: four nested f2_2.s calls around a
        // DNSRecordCallback, with f2_2.g given 2, 3 and 4 from the inside out, and the outermost
        // result passed to f2_2.w.
        f2_2.w(
                f2_2.s(RedirectTask.class,
                        f2_2.g(
                                f2_2.s(RedirectTask.class,
                                        f2_2.g(
                                                f2_2.s(RedirectTask.class,
                                                        f2_2.g(
                                                                f2_2.s(RedirectTask.class,
                                                                        new DNSRecordCallback(1)),
                                                                2)),
                                                3)),
                                4)));
    }

    @Override
    public final void encode(Object obj, Object obj2) {
        throw HashUtils.fail(obj);
    }
}
