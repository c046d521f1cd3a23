/*
 * Maps numeric license-server error codes to Android string resource ids, so a returned code can
 * be shown as a localized message. The table is built once, when the class is first initialised,
 * from an array of code and resource pairs passed to MapFactory.ofEntries. A code with no pair
 * here has no message in this table.
 */
package app.license;

import app.collections.MapFactory;
import app.pairs.KeyValuePair;
import com.calreza.chute.R;

/**
 * Abstract with no members of its own beyond the static table, so it serves only as a holder and
 * is never instantiated.
 */
public abstract class LicenseErrorCodes {

    // License server error code -> message string resource
    public static final Object messages = MapFactory.ofEntries(new KeyValuePair[] {
        new KeyValuePair(1, R.string.lic_server_error_1),
        new KeyValuePair(97, R.string.lic_server_error_97),
        new KeyValuePair(99, R.string.lic_server_error_99),
        new KeyValuePair(201, R.string.lic_server_error_201),
        new KeyValuePair(202, R.string.lic_server_error_202),
        new KeyValuePair(203, R.string.lic_server_error_203),
        new KeyValuePair(204, R.string.lic_server_error_204),
        new KeyValuePair(205, R.string.lic_server_error_205),
        new KeyValuePair(206, R.string.lic_server_error_206),
        new KeyValuePair(208, R.string.lic_server_error_208),
        new KeyValuePair(209, R.string.lic_server_error_209),
        new KeyValuePair(213, R.string.lic_server_error_213),
        new KeyValuePair(214, R.string.lic_server_error_214),
        new KeyValuePair(219, R.string.lic_server_error_219),
        new KeyValuePair(223, R.string.lic_server_error_223),
        new KeyValuePair(224, R.string.lic_server_error_224),
        new KeyValuePair(230, R.string.lic_server_error_230),
        new KeyValuePair(231, R.string.lic_server_error_231),
        new KeyValuePair(232, R.string.lic_server_error_232),
        new KeyValuePair(233, R.string.lic_server_error_233),
        new KeyValuePair(234, R.string.lic_server_error_234),
        new KeyValuePair(235, R.string.lic_server_error_235),
        new KeyValuePair(236, R.string.lic_server_error_236),
        new KeyValuePair(239, R.string.lic_server_error_239),
        new KeyValuePair(995, R.string.lic_server_error_995),
        new KeyValuePair(996, R.string.lic_server_error_996),
        new KeyValuePair(997, R.string.lic_server_error_997),
        new KeyValuePair(998, R.string.lic_server_error_998),
        new KeyValuePair(999, R.string.lic_server_error_999)
    });

}
