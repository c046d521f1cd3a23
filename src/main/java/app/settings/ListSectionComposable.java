/*
 * Composable body for a list section that opens editProfileDialog with a subtitle derived from the
 * title and the header, row and footer lists. It remembers two callbacks across recompositions: a
 * StateResetter over draft and saved, built once, and a ListItemSetter over action, style,
 * selected, draft and saved, rebuilt when action, selected or style changes.
 */
package app.settings;

import app.base.Unit;
import app.editor.BodyTypeList;
import app.functions.Function1;
import app.functions.Function2;
import app.functions.Thunk;
import app.runtime.Composer;
import app.runtime.ComposerEmpty;
import app.runtime.EmptyComposerValue;
import app.runtime.MutableState;
import app.util2.RemoteComposablesKt;

import java.util.ArrayList;
import java.util.List;

public final class ListSectionComposable implements Function2 {
    public final String title;
    public final List headers;
    public final ArrayList rows;
    public final ArrayList footers;
    public final Thunk action;
    public final MutableState selected;
    public final int style;
    public final MutableState draft;
    public final MutableState saved;

    public ListSectionComposable(String str, List list, ArrayList arrayList, ArrayList arrayList2, Thunk thunk, MutableState mutableState, int i, MutableState mutableState2, MutableState mutableState3) {
        this.title = str;
        this.headers = list;
        this.rows = arrayList;
        this.footers = arrayList2;
        this.action = thunk;
        this.selected = mutableState;
        this.style = i;
        this.draft = mutableState2;
        this.saved = mutableState3;
    }

    @Override
    public final Object invoke(Object composer, Object obj2) {
        Composer composer2 = (Composer) composer;
        // When the low two bits of the flags equal 2 and the composer reports it can skip, the
        // whole body is skipped and no remembered values are read or written.
        if ((((Number) obj2).intValue() & 3) == 2 && composer2.isSkipping()) {
            composer2.skipToGroupEnd();
        } else {
            String str = this.title;
            String str2 = null;
            if (str != null) {
                // The suffixed title is used only when BodyTypeList.isValid accepts the title; a
                // null or rejected title leaves str2 null. Example: an accepted title "a" gives
                // "a,__sub__".
                String str3 = str + ",__sub__";
                if (str3 != null && BodyTypeList.isValid(str)) {
                    str2 = str3;
                }
            }
            composer2.startReplaceableGroup(1866275650);
            Object rememberedValue = composer2.rememberedValue();
            MutableState mutableState = this.draft;
            EmptyComposerValue emptyComposerValue = ComposerEmpty.Empty;
            // ComposerEmpty.Empty marks a slot with nothing remembered yet, so the resetter is
            // built on first composition and reused afterwards, even if draft or saved later refer
            // to other state objects.
            if (rememberedValue == emptyComposerValue) {
                rememberedValue = new StateResetter(mutableState, this.saved, 2);
                composer2.updateRememberedValue(rememberedValue);
            }
            Thunk thunk = (Thunk) rememberedValue;
            composer2.endReplaceableGroup(false);
            composer2.startReplaceableGroup(1866278417);
            // Bitwise | rather than || makes all three changed checks run on every pass.
            boolean changed = composer2.changed(this.action) | composer2.changed(this.selected) | composer2.changed(this.style);
            Object rememberedValue2 = composer2.rememberedValue();
            if (changed || rememberedValue2 == emptyComposerValue) {
                // draft and saved are not compared, so a new ListItemSetter is made only when
                // action, selected or style differ from the last pass or nothing is remembered
                // yet.
                rememberedValue2 = new ListItemSetter(this.action, this.style, this.selected, this.draft, this.saved, 1);
                composer2.updateRememberedValue(rememberedValue2);
            }
            Function1 function1 = (Function1) rememberedValue2;
            composer2.endReplaceableGroup(false);
            RemoteComposablesKt.editProfileDialog(str2, this.headers, this.rows, this.footers, true, thunk, function1, composer2, 221184, 0);
        }
        return Unit.INSTANCE;
    }
}
