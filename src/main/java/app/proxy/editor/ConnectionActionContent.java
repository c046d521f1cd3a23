/*
 * Captures the arguments of one connection-action row so the row can be drawn later through a
 * two-argument callback. invoke casts its first argument to the Composer and ignores the second.
 * It forwards every stored field plus that composer to RuleEditorScreens.connectionAction, then
 * returns Unit.
 */
package app.proxy.editor;

import di.Function0;
import di.Function1;
import di.Function2;
import app.ui3.RuleEditorScreens;
import app.config.KLNEProxyAction;
import app.chute.core.Account;
import oh.Unit;
import u0.Composer;
import u0.ComposerUtils;

public final class ConnectionActionContent implements Function2 {
    public final Account account;
    public final KLNEProxyAction node;
    public final String label;
    public final Function1 onToggle;
    public final boolean enabled;
    public final boolean checked;
    public final Function0 subtitle;
    public final Function1 onClick;

    /**
     * The trailing changed argument is accepted but not stored, so nothing passed here reaches the
     * flag word used later.
     */
    public ConnectionActionContent(Account account, KLNEProxyAction kLNEProxyAction, String str, Function1 function1, boolean z, boolean z2, Function0 function0, Function1 function12, int changed) {
        this.account = account;
        this.node = kLNEProxyAction;
        this.label = str;
        this.onToggle = function1;
        this.enabled = z;
        this.checked = z2;
        this.subtitle = function0;
        this.onClick = function12;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        Composer composer = (Composer) obj;
        // The flag word comes only from the constant 1 on every call, whatever state the
        // constructor captured.
        int changed = ComposerUtils.updateChangedFlags(1);
        RuleEditorScreens.connectionAction(this.account, this.node, this.label, this.onToggle, this.enabled, this.checked, this.subtitle, this.onClick, composer, changed);
        return Unit.INSTANCE;
    }
}
