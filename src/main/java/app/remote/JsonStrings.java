package app.remote;

import app.util2.z8_2;

import mc.l_2;
import mc.o_2;
import mc.r_2;
import mc.s_2;
import nh.k_2;

public abstract class JsonStrings {
    /**
     * One shared parser instance for every caller.
     */
    public static final l_2 parser = new l_2();

    // String value of a primitive member; "" when it is missing, not a primitive, or on any error.
    public static String jsonStringOrEmpty(r_2 jsonObject, String key) {
        Object aVar;
        String str = null;
        try {
            o_2 u = jsonObject.s(key);
            if (u != null) {
                if (!(u instanceof s_2)) {
                    // Objects and arrays are dropped here rather than read with n().
                    u = null;
                }
                if (u != null) {
                    str = u.n();
                }
            }
            aVar = str;
        } catch (Throwable th) {
            // Any Throwable is caught and wrapped.
            aVar = z8_2.e(th);
        }
        // A wrapped failure (k_2) turns into null and then into "".
        String result = (String) (aVar instanceof k_2 ? null : aVar);
        return result == null ? "" : result;
    }
}
