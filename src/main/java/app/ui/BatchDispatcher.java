/*
 * Bundles a listener and up to six captured values into a two-argument function that, given a
 * composer and an Integer, forwards them to one of three screens picked by kind:
 * ConfigScreensKt.ConfigItemMenu, EditGroupDialog.showEditGroup or ScriptListScreens.scriptList.
 * The first constructor fixes kind 1. The second takes the kind from its last argument, so its
 * caller must pass values whose runtime types match that branch's casts. In every branch the
 * listener goes second in the forwarded call, and invoke returns Unit.
 */
package app.ui;

import app.chute.core.ChuteConfigurationDocument;
import app.proxy.editor.ScriptListScreens;
import app.ui3.ConfigScreensKt;
import app.ui3.EditGroupDialog;
import java.util.ArrayList;
import java.util.List;

public final class BatchDispatcher implements di.Function2 {
    /**
     * 0 selects the config item menu, 1 the edit-group dialog, and any other value the script
     * list.
     */
    public final int kind;
    public final Object arg1;
    public final Object arg2;
    public final Object arg3;
    public final Object arg4;
    public final Object arg5;
    public final di.Function0 listener;
    /**
     * Held as oh.c_2 and cast in invoke to Function0 for kind 0 or Function1 for the other kinds,
     * so a mismatched value throws ClassCastException when invoked, not when constructed.
     */
    public final oh.c_2 callback;

    public BatchDispatcher(String str, List list, List list2, List list3, List list4, di.Function0 function0, di.Function1 function1, int i) {
        this.kind = 1;
        this.arg1 = str;
        this.arg2 = list;
        this.arg3 = list2;
        this.arg4 = list3;
        this.arg5 = list4;
        this.listener = function0;
        this.callback = function1;
    }

    @Override // di.Function2
    public final Object invoke(Object obj, Object obj2) {
        int i = this.kind;
        oh.Unit unit = oh.Unit.INSTANCE;
        switch (i) {
            case 0:
                ChuteConfigurationDocument chuteConfigurationDocument = (ChuteConfigurationDocument) this.arg1;
                di.Function0 function0 = (di.Function0) this.arg2;
                di.Function0 function02 = (di.Function0) this.arg3;
                di.Function0 function03 = (di.Function0) this.arg4;
                di.Function0 function04 = (di.Function0) this.arg5;
                di.Function0 function05 = (di.Function0) this.callback;
                // The second argument must be a non-null Integer; its value is dropped, but the
                // cast and unboxing still throw on anything else.
                u0.Composer composer = (u0.Composer) obj;
                ((Integer) obj2).intValue();
                ConfigScreensKt.ConfigItemMenu(chuteConfigurationDocument, this.listener, function0, function02, function03, function04, function05, composer, u0.b_2.A(1));
                break;
            case 1:
                String str = (String) this.arg1;
                List list = (List) this.arg2;
                List list2 = (List) this.arg3;
                List list3 = (List) this.arg4;
                List list4 = (List) this.arg5;
                di.Function1 function1 = (di.Function1) this.callback;
                u0.Composer composer2 = (u0.Composer) obj;
                ((Integer) obj2).intValue();
                EditGroupDialog.showEditGroup(str, list, list2, list3, list4, this.listener, function1, composer2, u0.b_2.A(1));
                break;
            // Reached for every kind except 0 and 1; arg5 must be a Function2 here, while the
            // other slots after arg1 must be Function1.
            default:
                ArrayList arrayList = (ArrayList) this.arg1;
                di.Function1 function12 = (di.Function1) this.arg2;
                di.Function1 function13 = (di.Function1) this.arg3;
                di.Function1 function14 = (di.Function1) this.arg4;
                di.Function2 function2 = (di.Function2) this.arg5;
                di.Function1 function15 = (di.Function1) this.callback;
                u0.Composer composer3 = (u0.Composer) obj;
                ((Integer) obj2).intValue();
                ScriptListScreens.scriptList(arrayList, this.listener, function12, function13, function14, function2, function15, composer3, u0.b_2.A(1));
                break;
        }
        return unit;
    }

    /**
     * The kind comes from i2 and the five actions fill arg2 to arg5 and callback in order; for
     * example, kind 2 then needs an ArrayList as obj and a Function2 as action4.
     */
    public BatchDispatcher(Object obj, di.Function0 function0, oh.c_2 action1, oh.c_2 action2, oh.c_2 action3, oh.c_2 action4, oh.c_2 action5, int i, int i2) {
        this.kind = i2;
        this.arg1 = obj;
        this.listener = function0;
        this.arg2 = action1;
        this.arg3 = action2;
        this.arg4 = action3;
        this.arg5 = action4;
        this.callback = action5;
    }
}
