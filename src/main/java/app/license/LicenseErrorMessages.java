package app.license;

import com.calreza.chute.R;

import base.Pair2;
import collections.MapFactory;

/**
 * errorMessages is typed Object, so callers must cast before looking up a code.
 */
public abstract class LicenseErrorMessages {
    public static final Object errorMessages;

    static {
        // Server error codes mapped to their message string resources.
        Pair2[] pairs = {new Pair2(1, Integer.valueOf(R.string.lic_server_error_1)), new Pair2(97, Integer.valueOf(R.string.lic_server_error_97)), new Pair2(99, Integer.valueOf(R.string.lic_server_error_99)), new Pair2(201, Integer.valueOf(R.string.lic_server_error_201)), new Pair2(202, Integer.valueOf(R.string.lic_server_error_202)), new Pair2(203, Integer.valueOf(R.string.lic_server_error_203)), new Pair2(204, Integer.valueOf(R.string.lic_server_error_204)), new Pair2(205, Integer.valueOf(R.string.lic_server_error_205)), new Pair2(206, Integer.valueOf(R.string.lic_server_error_206)), new Pair2(208, Integer.valueOf(R.string.lic_server_error_208)), new Pair2(209, Integer.valueOf(R.string.lic_server_error_209)), new Pair2(213, Integer.valueOf(R.string.lic_server_error_213)), new Pair2(214, Integer.valueOf(R.string.lic_server_error_214)), new Pair2(219, Integer.valueOf(R.string.lic_server_error_219)), new Pair2(223, Integer.valueOf(R.string.lic_server_error_223)), new Pair2(224, Integer.valueOf(R.string.lic_server_error_224)), new Pair2(230, Integer.valueOf(R.string.lic_server_error_230)), new Pair2(231, Integer.valueOf(R.string.lic_server_error_231)), new Pair2(232, Integer.valueOf(R.string.lic_server_error_232)), new Pair2(233, Integer.valueOf(R.string.lic_server_error_233)), new Pair2(234, Integer.valueOf(R.string.lic_server_error_234)), new Pair2(235, Integer.valueOf(R.string.lic_server_error_235)), new Pair2(236, Integer.valueOf(R.string.lic_server_error_236)), new Pair2(239, Integer.valueOf(R.string.lic_server_error_239)), new Pair2(249, Integer.valueOf(R.string.lic_server_error_249)), new Pair2(250, Integer.valueOf(R.string.lic_server_error_250)), new Pair2(251, Integer.valueOf(R.string.lic_server_error_251)), new Pair2(252, Integer.valueOf(R.string.lic_server_error_252)), new Pair2(253, Integer.valueOf(R.string.lic_server_error_253)), new Pair2(254, Integer.valueOf(R.string.lic_server_error_254)), new Pair2(255, Integer.valueOf(R.string.lic_server_error_255)), new Pair2(256, Integer.valueOf(R.string.lic_server_error_256)), new Pair2(257, Integer.valueOf(R.string.lic_server_error_257)), new Pair2(258, Integer.valueOf(R.string.lic_server_error_258)), new Pair2(995, Integer.valueOf(R.string.lic_server_error_995)), new Pair2(996, Integer.valueOf(R.string.lic_server_error_996)), new Pair2(997, Integer.valueOf(R.string.lic_server_error_997)), new Pair2(998, Integer.valueOf(R.string.lic_server_error_998)), new Pair2(999, Integer.valueOf(R.string.lic_server_error_999))};
        errorMessages = MapFactory.mapOf(pairs);
    }
}
