/*
 * Captures the settings state, the connection flags, the diagnostics snapshot and the callbacks.
 * Each time it is invoked with a composer, it renders the Tailscale settings screen by passing
 * them unchanged to TailscaleScreens.TailscaleSettings, then returns x_2.a.
 */
package app.settings;

import app.util2.TailscaleScreens;
import ci.a_2;
import ci.c_2;
import ci.e_2;
import com.CalreZa.KLNEKit.AdapterSocket.Tailscale.KLTailscaleEngineDiagnostics;
import nh.x_2;
import tailscale.TailscaleSettingsState;
import u0.b_2;
import u0.p_2;

public final class EngineStartAction implements e_2 {
    public final boolean $connected;
    public final boolean $isTransitioning;
    public final boolean $isWindowsBlocked;
    public final KLTailscaleEngineDiagnostics $realtimeSnapshot;
    public final TailscaleSettingsState $settings;
    public final boolean $status;
    public final boolean $strings;
    public final e_2 onConnect;
    public final a_2 onError;
    public final a_2 onRetry;
    public final c_2 onStart;
    public final c_2 onStop;

    /**
     * Stores each argument in its matching field; the trailing changed value is not kept, so
     * invoke computes its own flags.
     */
    public EngineStartAction(TailscaleSettingsState settings, boolean connected, boolean status, boolean strings, KLTailscaleEngineDiagnostics realtimeSnapshot,
            boolean isWindowsBlocked, boolean isTransitioning, c_2 onStart, e_2 onConnect,
            c_2 onStop, a_2 onError, a_2 onRetry, int changed) {
        this.$settings = settings;
        this.$connected = connected;
        this.$status = status;
        this.$strings = strings;
        this.$realtimeSnapshot = realtimeSnapshot;
        this.$isWindowsBlocked = isWindowsBlocked;
        this.$isTransitioning = isTransitioning;
        this.onStart = onStart;
        this.onConnect = onConnect;
        this.onStop = onStop;
        this.onError = onError;
        this.onRetry = onRetry;
    }

    @Override
    public final Object invoke(Object composerObject, Object changedFlags) {
        p_2 composer = (p_2) composerObject;
        int changed = b_2.C(805306369);
        TailscaleScreens.TailscaleSettings(this.$settings, this.$connected, this.$status, this.$strings, this.$realtimeSnapshot,
                this.$isWindowsBlocked, this.$isTransitioning, this.onStart, this.onConnect, this.onStop,
                this.onError, this.onRetry, composer, changed);
        return x_2.a;
    }
}
