/*
 * Passes nine captured values (a query, a DatabaseInfo, two flags, a path and three callbacks)
 * plus the p_2 argument to GeoIpDatabaseActivity.lookup. This lets the lookup content be supplied
 * wherever a two-argument content function is expected.
 */
package app.ui;

import app.chute.core.DatabaseInfo;
import com.calreza.chute.GeoIpDatabaseActivity;
import di.a_2;
import di.e_2;
import oh.x_2;
import u0.b_2;
import u0.p_2;

/** Composable content for the GeoIP database screen; forwards its captured values to the activity's lookup content. */
public final class GeoIpLookupContent implements e_2 {
    public final GeoIpDatabaseActivity activity;
    public final String query;
    public final DatabaseInfo state;
    public final boolean enabled;
    public final boolean verbose;
    public final String path;
    public final a_2 onSuccess;
    public final a_2 onFailure;
    public final a_2 onCancel;

    /**
     * The arguments are stored in the order lookup receives them; the final int is not stored.
     */
    public GeoIpLookupContent(GeoIpDatabaseActivity activity, String query, DatabaseInfo state, boolean enabled, boolean verbose, String path, a_2 onSuccess, a_2 onFailure, a_2 onCancel, int unused) {
        this.activity = activity;
        this.query = query;
        this.state = state;
        this.enabled = enabled;
        this.verbose = verbose;
        this.path = path;
        this.onSuccess = onSuccess;
        this.onFailure = onFailure;
        this.onCancel = onCancel;
    }

    @Override
    public final Object invoke(Object composerArg, Object token) {
        // The second argument has to be a non-null Integer or the next line throws. Its value is
        // not otherwise read.
        p_2 composer = (p_2) composerArg;
        ((Integer) token).getClass();
        int geoIpDatabaseActivityCode = GeoIpDatabaseActivity.initMarker;
        // The b_2.A result is passed unchanged as the last argument of lookup.
        int changed = b_2.A(12582913);
        activity.lookup(query, state, enabled, verbose, path, onSuccess, onFailure, onCancel, composer, changed);
        return x_2.a;
    }
}
