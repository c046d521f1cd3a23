/*
 * Defers a ConfigScreensKt.ConfigListItem call. It stores the config document, the expanded flag,
 * three Function1 values and the caller's flags, then replays them when invoked with a Composer.
 */
package app.ui;

import app.chute.core.ChuteConfigurationDocument;
import app.ui3.ConfigScreensKt;
import di.Function1;
import di.Function2;
import u0.Composer;
import u0.b_2;
import oh.Unit;

public final class LayoutLambda implements Function2 {

    public final ChuteConfigurationDocument config;

    public final boolean expanded;

    public final Function1 header;

    public final Function1 body;

    public final Function1 footer;

    public final int changedFlags;

    public LayoutLambda(ChuteConfigurationDocument config, boolean expanded, Function1 header, Function1 body, Function1 footer, int changedFlags) {
        this.config = config;
        this.expanded = expanded;
        this.header = header;
        this.body = body;
        this.footer = footer;
        this.changedFlags = changedFlags;
    }

    @Override // di.Function2
    public final Object invoke(Object obj, Object obj2) {
        Composer composer = (Composer) obj;
        ((Number) obj2).intValue();
        // The low bit is forced on before b_2.A, so changedFlags 6 passes 7 and 7 stays 7. The
        // incoming second argument is cast but not used.
        int iUpdateChangedFlags = b_2.A(this.changedFlags | 1);
        ConfigScreensKt.ConfigListItem(this.config, this.expanded, this.header, this.body, this.footer, composer, iUpdateChangedFlags);
        return Unit.a;
    }
}
