/*
 * Function2 taking a Composer and an int flag. Unless the skip test below holds, it builds or
 * reuses an EntrySubmitAction from the held list, index, callback, draft and three states. It then
 * hands that action to r0.t3_2.i together with an enabled flag taken from the query state.
 */
package app.settings;

import app.converter.StructuredConfigurationDraft;
import ci.Function0;
import ci.Function1;
import ci.Function2;
import nh.Unit;
import u0.Composer;
import u0.MutableState;
import ki.n_2;

import java.util.ArrayList;

public final class ComposableBlock implements Function2 {
    public final ArrayList items;
    public final int index;
    public final Function1 callback;
    public final StructuredConfigurationDraft filterState;
    public final MutableState queryState;
    public final MutableState sortState;
    public final MutableState pageState;

    public ComposableBlock(ArrayList arrayList, int i, Function1 function1, StructuredConfigurationDraft structuredConfigurationDraft, MutableState mutableState, MutableState mutableState2, MutableState mutableState3) {
        this.items = arrayList;
        this.index = i;
        this.callback = function1;
        this.filterState = structuredConfigurationDraft;
        this.queryState = mutableState;
        this.sortState = mutableState2;
        this.pageState = mutableState3;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        Composer composer = (Composer) obj;
        // When the low two bits of the int argument equal 2 and C returns true, only T runs and no
        // action is built or passed on. For example, a flag of 6 (binary 110) has low bits 2.
        if ((((Number) obj2).intValue() & 3) == 2 && composer.C()) {
            composer.T();
        } else {
            // enabled is the negation of n_2.O applied to the current query text, read afresh on
            // every invocation.
            boolean enabled = !n_2.O((String) this.queryState.getValue());
            composer.Z(1667289905);
            ArrayList arrayList = this.items;
            boolean changed = composer.h(arrayList) | composer.d(this.index);
            Function1 function1 = this.callback;
            // The change checks cover only the list, index, callback and draft. The three states
            // are not checked, so a different state object alone does not rebuild the action.
            boolean anyChanged = changed | composer.f(function1) | composer.h(this.filterState);
            Object remembered = composer.N();
            Object empty = u0.l_2.a;
            // A new EntrySubmitAction is built and handed to k0 when any check reports true or N
            // returns the u0.l_2.a sentinel. Otherwise the object N returned is reused as the
            // action.
            if (anyChanged || remembered == empty) {
                EntrySubmitAction entrySubmitAction = new EntrySubmitAction(arrayList, this.index, function1, this.filterState, this.queryState, this.sortState, this.pageState);
                composer.k0(entrySubmitAction);
                remembered = entrySubmitAction;
            }
            composer.p(false);
            r0.t3_2.i((Function0) remembered, null, enabled, null, null, null, VpnPrepareDenied.e, composer, 805306368, 506);
        }
        return Unit.a;
    }
}
