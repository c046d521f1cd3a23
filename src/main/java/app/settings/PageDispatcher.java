/*
 * Function2 that, given a Composer, draws one of three screens chosen by which constructor built
 * it. Mode 0 calls PolicyGroupEditor.showGroupEditor, mode 1 calls
 * ControlPanelAction.showControlPanel, and mode 2 calls ConfigScreens.ConfigDownloadButton. The
 * generic slots target, list1 to list4 and screen hold different types per mode. invoke casts them
 * back to the types that mode's constructor stored.
 */
package app.settings;

import app.chute.core.ChuteConfigurationDocument;
import app.util2.ConfigScreens;
import app.util2.PolicyGroupEditor;
import ci.Function0;
import ci.Function1;
import ci.Function2;
import nh.Unit;
import nh.c_2;
import u0.Composer;

import java.util.ArrayList;
import java.util.List;

public final class PageDispatcher implements Function2 {
    public final int mode;
    /**
     * A String in mode 0, an ArrayList in mode 1 and a ChuteConfigurationDocument in mode 2.
     */
    public final Object target;
    /**
     * Despite the name, list1 to list4 hold Lists only in mode 0. In mode 1 they hold Function1,
     * Function1, Function2 and Function1; in mode 2 they hold four Function0s.
     */
    public final Object list1;
    public final Object list2;
    public final Object list3;
    public final Object list4;
    public final Function0 action;
    /**
     * Both Function1 and Function0 values are assigned to this c_2 field, and invoke casts it back
     * as its mode requires.
     */
    public final c_2 screen;

    /**
     * Mode 0 keeps the Function1 in screen and passes it right after action, so the call keeps
     * constructor order.
     */
    public PageDispatcher(String str, List list, List list2, List list3, List list4, Function0 thunk, Function1 function1, int i) {
        this.mode = 0;
        this.target = str;
        this.list1 = list;
        this.list2 = list2;
        this.list3 = list3;
        this.list4 = list4;
        this.action = thunk;
        this.screen = function1;
    }

    /**
     * In mode 1, screen holds the first Function1, so invoke passes it right after action and
     * ahead of list1 and list2, matching constructor order.
     */
    public PageDispatcher(ArrayList arrayList, Function0 thunk, Function1 function1, Function1 function12, Function1 function13, Function2 function2, Function1 function14, int i) {
        this.mode = 1;
        this.target = arrayList;
        this.action = thunk;
        this.screen = function1;
        this.list1 = function12;
        this.list2 = function13;
        this.list3 = function2;
        this.list4 = function14;
    }

    /**
     * In mode 2, action holds the first thunk and screen the last; invoke passes action second and
     * screen last, keeping the six thunks in constructor order.
     */
    public PageDispatcher(ChuteConfigurationDocument chuteConfigurationDocument, Function0 thunk, Function0 thunk2, Function0 thunk3, Function0 thunk4, Function0 thunk5, Function0 thunk6, int i) {
        this.mode = 2;
        this.target = chuteConfigurationDocument;
        this.action = thunk;
        this.list1 = thunk2;
        this.list2 = thunk3;
        this.list3 = thunk4;
        this.list4 = thunk5;
        this.screen = thunk6;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        // Any mode other than 0 or 1 falls into the last branch; since only the constructors set
        // mode, that branch is reached only through the third constructor.
        switch (this.mode) {
            case 0:
                String str = (String) this.target;
                List list = (List) this.list1;
                List list2 = (List) this.list2;
                List list3 = (List) this.list3;
                List list4 = (List) this.list4;
                Function1 function1 = (Function1) this.screen;
                Composer composer = (Composer) obj;
                ((Integer) obj2).getClass();
                // Every branch passes u0.b_2.C(1) as the last argument. The incoming int is only
                // cast, so a non-Integer there throws ClassCastException.
                PolicyGroupEditor.showGroupEditor(str, list, list2, list3, list4, this.action, function1, composer, u0.b_2.C(1));
                break;
            case 1:
                ArrayList arrayList = (ArrayList) this.target;
                Function1 function12 = (Function1) this.screen;
                Function1 function13 = (Function1) this.list1;
                Function1 function14 = (Function1) this.list2;
                Function2 function2 = (Function2) this.list3;
                Function1 function15 = (Function1) this.list4;
                Composer composer2 = (Composer) obj;
                ((Integer) obj2).getClass();
                ControlPanelAction.showControlPanel(arrayList, this.action, function12, function13, function14, function2, function15, composer2, u0.b_2.C(1));
                break;
            default:
                ChuteConfigurationDocument chuteConfigurationDocument = (ChuteConfigurationDocument) this.target;
                Function0 thunk = (Function0) this.list1;
                Function0 thunk2 = (Function0) this.list2;
                Function0 thunk3 = (Function0) this.list3;
                Function0 thunk4 = (Function0) this.list4;
                Function0 thunk5 = (Function0) this.screen;
                Composer composer3 = (Composer) obj;
                ((Integer) obj2).getClass();
                ConfigScreens.ConfigDownloadButton(chuteConfigurationDocument, this.action, thunk, thunk2, thunk3, thunk4, thunk5, composer3, u0.b_2.C(1));
                break;
        }
        return Unit.a;
    }
}
