/*
 * Applies a finished probe result to the editor's states and skips everything if the activity in
 * f$0 has been destroyed. It first sets f$2 to false, then stores an error text in f$12 for a
 * Failure or the nodes in f$3 for a Success. After a Success it opens SettingsPage.TailscaleNodes
 * through StructuredEditorContent.pushNavigation, but only when f$4 still holds
 * SettingsPage.Tailscale.
 */
package app.ui5;

import app.settings.SettingsPage;

import com.CalreZa.KLNEKit.AdapterSocket.Tailscale.KLTailscaleProbeResult;
import com.calreza.chute.ConfigurationStructuredEditorActivity;

public final class TailscaleProbeTask implements Runnable {
    public final ConfigurationStructuredEditorActivity f$0;
    public final KLTailscaleProbeResult f$1;
    public final u0.v0_2 f$2;
    public final u0.v0_2 f$3;
    public final u0.v0_2 f$4;
    public final boolean f$5;
    public final ConfigurationStructuredEditorActivity f$6;
    public final e1.r_2 f$7;
    public final u0.v0_2 f$8;
    public final u0.v0_2 f$9;
    public final u0.v0_2 f$10;
    public final u0.v0_2 f$11;
    public final u0.v0_2 f$12;

    public TailscaleProbeTask(ConfigurationStructuredEditorActivity configurationStructuredEditorActivity, KLTailscaleProbeResult kLTailscaleProbeResult, u0.v0_2 state, u0.v0_2 state2, u0.v0_2 state3, boolean z, ConfigurationStructuredEditorActivity configurationStructuredEditorActivity2, e1.r_2 list, u0.v0_2 state4, u0.v0_2 state5, u0.v0_2 state6, u0.v0_2 state7, u0.v0_2 state8) {
        this.f$0 = configurationStructuredEditorActivity;
        this.f$1 = kLTailscaleProbeResult;
        this.f$2 = state;
        this.f$3 = state2;
        this.f$4 = state3;
        this.f$5 = z;
        this.f$6 = configurationStructuredEditorActivity2;
        this.f$7 = list;
        this.f$8 = state4;
        this.f$9 = state5;
        this.f$10 = state6;
        this.f$11 = state7;
        this.f$12 = state8;
    }

    @Override
    public final void run() {
        // The destroyed check uses f$0, while f$6 is what gets passed on to pushNavigation; the
        // two are separate fields.
        if (this.f$0.isDestroyed()) {
            return;
        }
        // This runs before the type checks, so f$2 is false on both outcomes and also when an
        // unknown result type throws below.
        this.f$2.setValue(Boolean.FALSE);
        KLTailscaleProbeResult kLTailscaleProbeResult = this.f$1;
        if (!(kLTailscaleProbeResult instanceof KLTailscaleProbeResult.Success)) {
            if (!(kLTailscaleProbeResult instanceof KLTailscaleProbeResult.Failure)) {
                throw new a7.k0_2(false, 12);
            }
            KLTailscaleProbeResult.Failure failure = (KLTailscaleProbeResult.Failure) kLTailscaleProbeResult;
            String message = failure.getError().getMessage();
            // An error with a null message falls back to its toString, so f$12 gets text even when
            // getMessage returns null.
            if (message == null) {
                message = failure.getError().toString();
            }
            this.f$12.setValue(message);
            return;
        }
        this.f$3.setValue(((KLTailscaleProbeResult.Success) kLTailscaleProbeResult).getNodes());
        u0.v0_2 mutableState = this.f$4;
        // If f$4 has already moved off SettingsPage.Tailscale, the nodes are still stored but no
        // page is pushed; f$4 itself is passed as the fifth argument.
        if (((SettingsPage) mutableState.getValue()) == SettingsPage.Tailscale) {
            StructuredEditorContent.pushNavigation(this.f$5, this.f$6, this.f$7, this.f$8, mutableState, this.f$9, this.f$10, this.f$11, SettingsPage.TailscaleNodes, null);
        }
    }
}
