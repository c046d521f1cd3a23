/*
 * Zero-argument callback that, by kind, either hands a fixed value to a stored Function1 or builds
 * a sheet state holder. Kinds 0 to 22 each pass one SettingsPage, so one class serves every entry
 * of the settings menu; kind 23 returns a new SheetStateHolder wrapping the callback instead of
 * calling it, and the rest pass "" or null.
 */
package app.settings;

import app.base.Unit;
import app.functions.Function1;
import app.functions.Thunk;
import app.ui4.SheetStateHolder;
import app.ui4.SheetValue;

public final class SectionSelector implements Thunk {
    public final int kind;
    public final Function1 callback;

    /**
     * Fixes kind at 23, so invoke on such an instance produces a SheetStateHolder rather than
     * calling the callback.
     */
    public SectionSelector(Function1 function1) {
        this.kind = 23;
        SheetValue sheetValue = SheetValue.Closed;
        this.callback = function1;
    }

    /**
     * kind picks the branch of invoke and is not range checked; values below 0 or above 24 fall to
     * the null case.
     */
    public SectionSelector(Function1 function1, int i) {
        this.kind = i;
        this.callback = function1;
    }

    @Override
    public final Object invoke() {
        // Example: with kind 9, invoke calls callback with SettingsPage.Dns and returns
        // Unit.INSTANCE.
        switch (this.kind) {
            case 0:
                this.callback.invoke(SettingsPage.General);
                break;
            case 1:
                this.callback.invoke(SettingsPage.AuthList);
                break;
            case 2:
                this.callback.invoke(SettingsPage.ExternalController);
                break;
            case 3:
                this.callback.invoke(SettingsPage.PolicyList);
                break;
            case 4:
                this.callback.invoke(SettingsPage.PolicyGroupList);
                break;
            case 5:
                this.callback.invoke(SettingsPage.ProxyProviderList);
                break;
            case 6:
                this.callback.invoke(SettingsPage.RuleProviderList);
                break;
            case 7:
                this.callback.invoke(SettingsPage.InlineRulesetList);
                break;
            case 8:
                this.callback.invoke(SettingsPage.RuleList);
                break;
            case 9:
                this.callback.invoke(SettingsPage.Dns);
                break;
            case 10:
                this.callback.invoke(SettingsPage.HeaderRewriteList);
                break;
            case 11:
                this.callback.invoke(SettingsPage.UrlRewriteList);
                break;
            case 12:
                this.callback.invoke(SettingsPage.MockList);
                break;
            case 13:
                this.callback.invoke(SettingsPage.BodyRewriteList);
                break;
            case 14:
                this.callback.invoke(SettingsPage.ScriptList);
                break;
            case 15:
                this.callback.invoke(SettingsPage.ModuleList);
                break;
            case 16:
                this.callback.invoke(SettingsPage.Ca);
                break;
            case 17:
                this.callback.invoke(SettingsPage.Mitm);
                break;
            case 18:
                this.callback.invoke(SettingsPage.Tailscale);
                break;
            case 19:
                this.callback.invoke(SettingsPage.Dump);
                break;
            case 20:
                this.callback.invoke(SettingsPage.Advanced);
                break;
            case 21:
                this.callback.invoke(SettingsPage.SSIDSuspendList);
                break;
            case 22:
                this.callback.invoke(SettingsPage.WireGuard);
                break;
            case 23:
                SheetValue sheetValue = SheetValue.Closed;
                // Returns before the shared return, so only this branch yields something other
                // than Unit; each call makes a new holder starting Closed.
                return new SheetStateHolder(sheetValue, this.callback);
            case 24:
                // Passes an empty string; any kind not listed above passes null instead.
                this.callback.invoke("");
                break;
            default:
                this.callback.invoke(null);
                break;
        }
        return Unit.INSTANCE;
    }
}
