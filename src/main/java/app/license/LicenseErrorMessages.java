/*
 * Maps numeric licence-server error codes to the string resource ids of their messages. The map is
 * built once, when the class is first initialised, from a fixed list of code and resource pairs,
 * and nothing here changes it afterwards.
 */
package app.license;

import com.calreza.chute.R;

import kotlin.Pair;
import kotlin.collections.MapsKt;

/**
 * Declared abstract with no members except the static map, so it is never instantiated.
 */
public abstract class LicenseErrorMessages {
    /**
     * Typed as Object, so callers must cast it to a Map before looking up a code; the keys are
     * boxed Integer codes and the values are boxed Integer resource ids.
     */
    public static final Object errorMessages;

    static {
        // Server error codes mapped to their message string resources.
        Pair[] pairs = {new Pair(1, Integer.valueOf(R.string.lic_server_error_1)), new Pair(97, Integer.valueOf(R.string.lic_server_error_97)), new Pair(99, Integer.valueOf(R.string.lic_server_error_99)), new Pair(201, Integer.valueOf(R.string.lic_server_error_201)), new Pair(202, Integer.valueOf(R.string.lic_server_error_202)), new Pair(203, Integer.valueOf(R.string.lic_server_error_203)), new Pair(204, Integer.valueOf(R.string.lic_server_error_204)), new Pair(205, Integer.valueOf(R.string.lic_server_error_205)), new Pair(206, Integer.valueOf(R.string.lic_server_error_206)), new Pair(208, Integer.valueOf(R.string.lic_server_error_208)), new Pair(209, Integer.valueOf(R.string.lic_server_error_209)), new Pair(213, Integer.valueOf(R.string.lic_server_error_213)), new Pair(214, Integer.valueOf(R.string.lic_server_error_214)), new Pair(219, Integer.valueOf(R.string.lic_server_error_219)), new Pair(223, Integer.valueOf(R.string.lic_server_error_223)), new Pair(224, Integer.valueOf(R.string.lic_server_error_224)), new Pair(230, Integer.valueOf(R.string.lic_server_error_230)), new Pair(231, Integer.valueOf(R.string.lic_server_error_231)), new Pair(232, Integer.valueOf(R.string.lic_server_error_232)), new Pair(233, Integer.valueOf(R.string.lic_server_error_233)), new Pair(234, Integer.valueOf(R.string.lic_server_error_234)), new Pair(235, Integer.valueOf(R.string.lic_server_error_235)), new Pair(236, Integer.valueOf(R.string.lic_server_error_236)), new Pair(239, Integer.valueOf(R.string.lic_server_error_239)), new Pair(249, Integer.valueOf(R.string.lic_server_error_249)), new Pair(250, Integer.valueOf(R.string.lic_server_error_250)), new Pair(251, Integer.valueOf(R.string.lic_server_error_251)), new Pair(252, Integer.valueOf(R.string.lic_server_error_252)), new Pair(253, Integer.valueOf(R.string.lic_server_error_253)), new Pair(254, Integer.valueOf(R.string.lic_server_error_254)), new Pair(255, Integer.valueOf(R.string.lic_server_error_255)), new Pair(256, Integer.valueOf(R.string.lic_server_error_256)), new Pair(257, Integer.valueOf(R.string.lic_server_error_257)), new Pair(258, Integer.valueOf(R.string.lic_server_error_258)), new Pair(995, Integer.valueOf(R.string.lic_server_error_995)), new Pair(996, Integer.valueOf(R.string.lic_server_error_996)), new Pair(997, Integer.valueOf(R.string.lic_server_error_997)), new Pair(998, Integer.valueOf(R.string.lic_server_error_998)), new Pair(999, Integer.valueOf(R.string.lic_server_error_999))};
        // MapsKt.mapOf keeps the pairs in the order listed, and since no code repeats, all 39
        // pairs become entries. A lookup of a code that is not listed, such as 200, returns null,
        // so callers need a fallback message.
        errorMessages = MapsKt.mapOf(pairs);
    }
}
