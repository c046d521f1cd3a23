/*
 * A two-argument composable callback whose $kind picks one of seven editor screens. Each screen
 * receives the same captured route string, content supplier and setter, plus the composer and a
 * flags value from changedBits(1).
 */
package app.proxy.editor;

import app.ui3.HeaderRewriteEditor;
import app.ui3.HostEditorUi;
import app.ui3.MockDataDialog;
import app.ui3.UrlRewriteFormKt;
import core.Unit;
import functions.Function0;
import functions.Function1;
import functions.Function2;
import runtime.Composer;
import runtime.ComposerUtils;

public final class RouteBinder implements Function2 {
    public final Function0 $content;
    public final int $kind;
    public final String $route;
    public final Function1 $set;

    /**
     * The first int parameter is not stored; only the last one becomes $kind.
     */
    public RouteBinder(String string, Function0 function0, Function1 function1, int n, int n2) {
        this.$kind = n2;
        this.$route = string;
        this.$content = function0;
        this.$set = function1;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        // Kinds 1–5 have their own branches. Kind 0 leaves the switch for RewriteRuleEditor, and
        // every value outside 0–5 renders UrlRewriteEditor.
        switch (this.$kind) {
            default: {
                Composer composer = (Composer)obj;
                ((Integer)obj2).getClass();
                // The incoming Integer is only cast, which throws ClassCastException for a
                // non-Integer; its value is not passed on.
                int n2 = ComposerUtils.changedBits((int)1);
                UrlRewriteFormKt.UrlRewriteEditor(this.$route, this.$content, this.$set, composer, n2);
                return Unit.INSTANCE;
            }
            case 5: {
                Composer composer = (Composer)obj;
                ((Integer)obj2).getClass();
                int n2 = ComposerUtils.changedBits((int)1);
                ScriptEditDialogKt.showScriptEditor(this.$route, this.$content, this.$set, composer, n2);
                return Unit.INSTANCE;
            }
            case 4: {
                Composer composer = (Composer)obj;
                ((Integer)obj2).getClass();
                int n2 = ComposerUtils.changedBits((int)1);
                NetworkSelectorDialogKt.SsidSelectorDialog(this.$route, this.$content, this.$set, composer, n2);
                return Unit.INSTANCE;
            }
            case 3: {
                Composer composer = (Composer)obj;
                ((Integer)obj2).getClass();
                int n2 = ComposerUtils.changedBits((int)1);
                MockDataDialog.MockDataDialogContent(this.$route, this.$content, this.$set, composer, n2);
                return Unit.INSTANCE;
            }
            case 2: {
                Composer composer = (Composer)obj;
                ((Integer)obj2).getClass();
                int n2 = ComposerUtils.changedBits((int)1);
                HostEditorUi.renderHostEditor(this.$route, this.$content, this.$set, composer, n2);
                return Unit.INSTANCE;
            }
            case 1: {
                Composer composer = (Composer)obj;
                ((Integer)obj2).getClass();
                int n2 = ComposerUtils.changedBits((int)1);
                HeaderRewriteEditor.renderHeaderRewriteEditor(this.$route, this.$content, this.$set, composer, n2);
                return Unit.INSTANCE;
            }
            // Kind 0 has no body and falls out of the switch.
            case 0: 
        }
        Composer composer = (Composer)obj;
        ((Integer)obj2).getClass();
        int n2 = ComposerUtils.changedBits((int)1);
        RewriteRuleEditor.showEditor(this.$route, this.$content, this.$set, composer, n2);
        return Unit.INSTANCE;
    }
}
