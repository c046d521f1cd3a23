/*
 * Renders a download item for a RemoteConfigurationDocument through one of two composables,
 * passing the stored document, flag and callback along with the p_2 argument.
 */
package app.ui;

import app.ui3.ConfigScreensKt;
import di.c_2;
import di.e_2;
import oh.x_2;
import remote.config.RemoteConfigurationDocument;
import u0.b_2;
import u0.p_2;

/** Composable content for a download item row; {@code mode} selects the screen's variant. */
public final class ConfigLoadHandler implements e_2 {
    public final int mode; // 0 = config screen, 1 = main screen
    public final RemoteConfigurationDocument state;
    public final boolean flag;
    public final c_2 callback;

    /**
     * The fourth int argument is dropped; mode is the last parameter, not the fourth.
     */
    public ConfigLoadHandler(RemoteConfigurationDocument state, boolean flag, c_2 callback, int unused, int mode) {
        this.mode = mode;
        this.state = state;
        this.flag = flag;
        this.callback = callback;
    }

    @Override
    public final Object invoke(Object composerArg, Object token) {
        p_2 composer = (p_2) composerArg;
        ((Integer) token).getClass();
        // Only mode 0 selects DownloadItemRow. Every other value, not only 1, goes to
        // MainScreenKt.DownloadItem. Both paths pass b_2.A(9) as the last argument.
        switch (mode) {
            case 0: {
                int changed = b_2.A(9);
                ConfigScreensKt.DownloadItemRow(state, flag, callback, composer, changed);
                break;
            }
            default: {
                int changed = b_2.A(9);
                MainScreenKt.DownloadItem(state, flag, callback, composer, changed);
                break;
            }
        }
        return x_2.a;
    }
}
