/*
 * Composable body that shows the rule edit dialog for one entry. It skips its work when the low
 * two flag bits equal 2 and the composer is skipping. Otherwise it builds an optional title,
 * remembers a reset action and an edit callback in two balanced groups, and passes them with the
 * captured lists to EditRuleDialog.
 */
package app.proxy.editor;

import app.editor.SurgeConfigUtils;
import app.ui.StateResetAction;
import app.ui3.RuleEditDialog;
import core.Unit;
import functions.Function0;
import functions.Function1;
import functions.Function2;
import runtime.Composer;
import runtime.ComposerEmpty;
import runtime.MutableState2;

import java.util.ArrayList;
import java.util.List;

public final class SubtitleSection implements Function2 {
    public final String $conditionText;
    public final List $value;
    public final ArrayList $firstList;
    public final ArrayList $secondList;
    public final Function0 $onEdit;
    public final MutableState2 $editState;
    public final int $index;
    public final MutableState2 $showEditor$delegate;
    public final MutableState2 $editing;

    public SubtitleSection(String string, List list, ArrayList arrayList, ArrayList arrayList2, Function0 function0, MutableState2 mutableState2, int n, MutableState2 mutableState22, MutableState2 mutableState23) {
        this.$conditionText = string;
        this.$value = list;
        this.$firstList = arrayList;
        this.$secondList = arrayList2;
        this.$onEdit = function0;
        this.$editState = mutableState2;
        this.$index = n;
        this.$showEditor$delegate = mutableState22;
        this.$editing = mutableState23;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        Composer composer = (Composer)obj;
        // Both conditions must hold to skip. If the flags show possible changes, or the composer
        // cannot skip, the dialog is recomposed in full.
        if ((((Number)obj2).intValue() & 3) == 2 && composer.isSkipping()) {
            composer.skipToGroupEnd();
        } else {
            String string = null;
            String conditionText = this.$conditionText;
            // The title is conditionText with ",__sub__" appended, but only when SurgeConfigUtils
            // judges it a logical operator. In every other case, including a null condition, the
            // dialog gets null.
            if (conditionText != null) {
                String subText = conditionText.concat(",__sub__");
                if (subText != null && SurgeConfigUtils.isLogicalOperator(conditionText)) {
                    string = subText;
                }
            }
            // Each startGroup must be matched by composer.end before the next group starts, or the
            // composer's group structure goes out of step.
            composer.startGroup(1866275650);
            Object object = composer.rememberedValue();
            MutableState2 mutableState2 = this.$showEditor$delegate;
            Object object2 = ComposerEmpty.EMPTY;
            // The reset action is built only on the first pass, while the slot is empty, and is
            // then reused. It keeps the show-editor and editing states captured at that time.
            if (object == object2) {
                object = new StateResetAction(mutableState2, this.$editing, 4);
                composer.updateRememberedValue(object);
            }
            Function0 resetAction = (Function0)object;
            composer.end(false);
            composer.startGroup(1866278417);
            boolean changed = composer.changedValue(this.$onEdit);
            MutableState2 editState = this.$editState;
            // The non-short-circuit | makes all three change checks run on every pass, whatever
            // the first one returns.
            boolean invalid = changed | composer.changedValue(editState) | composer.changedInt(this.$index);
            Object object3 = composer.rememberedValue();
            // The edit callback is rebuilt when the edit callback, edit state or index has
            // changed, or when nothing is stored yet. Otherwise the remembered instance is reused.
            if (invalid || object3 == object2) {
                LineEditAction lineEditAction = new LineEditAction(this.$onEdit, this.$index, editState, mutableState2, this.$editing, 1);
                composer.updateRememberedValue(lineEditAction);
                object3 = lineEditAction;
            }
            Function1 editCallback = (Function1)object3;
            composer.end(false);
            // The dialog receives true and the constant flags 221184 and 0 on every call; only the
            // title, lists and the two callbacks vary.
            RuleEditDialog.EditRuleDialog(string, this.$value, this.$firstList, this.$secondList, true, resetAction, editCallback, composer, 221184, 0);
        }
        return Unit.INSTANCE;
    }
}
