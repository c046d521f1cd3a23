/*
 * Binds a configuration document, a no-argument action and a one-argument callback into a
 * two-argument function. Given a composer and an Integer, it renders
 * ConfigScreensKt.ConfigCopyButton for kind 0 or MainScreenKt.ServerCard for any other kind,
 * passing the three values in the same order, and returns Unit.
 */
package app.ui;

import app.chute.core.ChuteConfigurationDocument;
import app.ui3.ConfigScreensKt;

public final class ExchangeTask implements di.Function2 {
    public final int kind;
    /**
     * The configuration document, passed first to both rendered functions.
     */
    public final ChuteConfigurationDocument listener;
    public final di.Function0 action;
    public final di.Function1 callback;

    public ExchangeTask(ChuteConfigurationDocument chuteConfigurationDocument, di.Function0 function0, di.Function1 function1, int i, int i2) {
        this.kind = i2;
        this.listener = chuteConfigurationDocument;
        this.action = function0;
        this.callback = function1;
    }

    @Override // di.Function2
    public final Object invoke(Object obj, Object obj2) {
        int i = this.kind;
        // Both arguments are cast before the switch, so every kind fails the same way on a wrong
        // composer or a null or non-Integer second argument.
        u0.Composer composer = (u0.Composer) obj;
        ((Integer) obj2).intValue();
        switch (i) {
            case 0:
                ConfigScreensKt.ConfigCopyButton(this.listener, this.action, this.callback, composer, u0.b_2.A(1));
                break;
            default:
                MainScreenKt.ServerCard(this.listener, this.action, this.callback, composer, u0.b_2.A(49));
                break;
        }
        return oh.Unit.INSTANCE;
    }
}
