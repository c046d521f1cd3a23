/*
 * Callback that calls RemoteUiKt.RemoteUploadBanner for the stored ManagedRemoteSource with the
 * composer it receives. The constructor drops its middle int. Both switch branches make the same
 * call with b_2.A(1), so every index gives the same result.
 */
package app.proxy.editor;

import app.collections.RemoteUiKt;
import di.e_2;
import oh.x_2;
import remote.config.ManagedRemoteSource;
import u0.b_2;
import u0.p_2;

public final class RefreshHandler implements e_2 {

    public final int index;
    public final ManagedRemoteSource model;

    public RefreshHandler(ManagedRemoteSource managedRemoteSource, int ignored, int index) {
        this.index = index;
        this.model = managedRemoteSource;
    }

    @Override
    public final Object invoke(Object composerArg, Object changedArg) {
        p_2 composer = (p_2) composerArg;
        ((Number) changedArg).intValue();
        int index = this.index;
        ManagedRemoteSource model = this.model;
        int changed = b_2.A(1);
        switch (index) {
            case 0:
                RemoteUiKt.RemoteUploadBanner(model, composer, changed);
                break;

            default:
                RemoteUiKt.RemoteUploadBanner(model, composer, changed);
                break;
        }
        return x_2.a;
    }

}
