/*
 * A no-argument action that calls GeoIpDatabaseScreenKt.startUpdate with a coroutine scope, four
 * u0.v0_2 states and the activity captured at construction. Kind 0 requests the GEOIP source and
 * every other kind the IPASN source. Apart from that source, both branches pass the same arguments
 * in the same order, and each returns Unit.
 */
package app.ui;

import app.chute.core.GeoIpSource;
import com.calreza.chute.GeoIpDatabaseActivity;

public final class GeoIpUpdateAction implements di.Function0 {
    public final int kind;
    public final ni.CoroutineScope scope;
    public final u0.v0_2 first;
    public final u0.v0_2 second;
    public final GeoIpDatabaseActivity activity;
    public final u0.v0_2 third;
    public final u0.v0_2 fourth;

    /**
     * Parameters arrive in the order startUpdate receives them, with the activity between the
     * second and third states; the trailing int selects the source.
     */
    public GeoIpUpdateAction(ni.CoroutineScope coroutineScope, u0.v0_2 mutableState2, u0.v0_2 mutableState22, GeoIpDatabaseActivity geoIpDatabaseActivity, u0.v0_2 mutableState23, u0.v0_2 mutableState24, int i) {
        this.kind = i;
        this.scope = coroutineScope;
        this.first = mutableState2;
        this.second = mutableState22;
        this.activity = geoIpDatabaseActivity;
        this.third = mutableState23;
        this.fourth = mutableState24;
    }

    @Override // di.Function0
    public final Object invoke() {
        switch (this.kind) {
            case 0:
                GeoIpDatabaseScreenKt.startUpdate(this.scope, this.first, this.second, this.activity, this.third, this.fourth, GeoIpSource.GEOIP);
                return oh.Unit.INSTANCE;
            // Any kind other than 0, not just 1, selects IPASN.
            default:
                GeoIpDatabaseScreenKt.startUpdate(this.scope, this.first, this.second, this.activity, this.third, this.fourth, GeoIpSource.IPASN);
                return oh.Unit.INSTANCE;
        }
    }
}
