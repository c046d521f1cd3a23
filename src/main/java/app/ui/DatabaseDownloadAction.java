/*
 * Records a GeoIpSource in the shared state and then opens the file launcher: index 0 stores
 * GeoIpSource.GEOIP and any other index stores GeoIpSource.IPASN.
 */
package app.ui;

import app.chute.core.GeoIpSource;
import di.Function0;
import oh.Unit;

public final class DatabaseDownloadAction implements Function0 {
    public final int index;
    public final c.k_2 $fileLauncher;
    public final u0.v0_2 $showSourceSpinner$delegate;

    public DatabaseDownloadAction(c.k_2 fileLauncher, u0.v0_2 sourceState, int i2) {
        this.index = i2;
        this.$fileLauncher = fileLauncher;
        this.$showSourceSpinner$delegate = sourceState;
    }

    @Override
    public final Object invoke() {
        switch (this.index) {
            case 0:
                this.$showSourceSpinner$delegate.setValue(GeoIpSource.GEOIP);
                this.$fileLauncher.a(new String[]{"*/*"}, null);
                return Unit.INSTANCE;
            default:
                this.$showSourceSpinner$delegate.setValue(GeoIpSource.IPASN);
                this.$fileLauncher.a(new String[]{"*/*"}, null);
                return Unit.INSTANCE;
        }
    }
}
