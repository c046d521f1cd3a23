/*
 * Holds a document, a draft, a title, two Function1 callbacks, two flags and a thunk. On each
 * invoke it passes them, in constructor order, to SettingsScreen.showSettings along with the given
 * Composer.
 */
package app.settings;

import app.chute.core.ChuteConfigurationDocument;
import app.converter.StructuredConfigurationDraft;
import app.util2.SettingsScreen;
import ci.Function0;
import ci.Function1;
import ci.Function2;
import nh.Unit;
import u0.Composer;

public final class ComposeWrapper implements Function2 {
    public final ChuteConfigurationDocument view;
    public final StructuredConfigurationDraft context;
    public final String title;
    public final Function1 onClick;
    public final boolean enabled;
    public final boolean visible;
    public final Function0 content;
    public final Function1 onDismiss;

    public ComposeWrapper(ChuteConfigurationDocument chuteConfigurationDocument, StructuredConfigurationDraft structuredConfigurationDraft, String str, Function1 function1, boolean z, boolean z2, Function0 thunk, Function1 function12, int i) {
        this.view = chuteConfigurationDocument;
        this.context = structuredConfigurationDraft;
        this.title = str;
        this.onClick = function1;
        this.enabled = z;
        this.visible = z2;
        this.content = thunk;
        this.onDismiss = function12;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        Composer composer = (Composer) obj;
        ((Integer) obj2).getClass();
        // The incoming int is only cast on the line above, so a non-Integer there throws
        // ClassCastException. Its value plays no further part, and showSettings receives
        // u0.b_2.C(1) as its last argument instead.
        SettingsScreen.showSettings(this.view, this.context, this.title, this.onClick, this.enabled, this.visible, this.content, this.onDismiss, composer, u0.b_2.C(1));
        return Unit.a;
    }
}
