/*
 * Replays captured arguments into one of two composables: index 0 calls ProfileRules.RawLineEditor
 * and index 1 calls WifiScreens.WifiShareContent. The Object fields and the Function field hold
 * different types per index and are cast back in the branch that reads them, so a constructor and
 * its branch must stay in step. Both branches pass a fixed 1 through u0.b_2.A as flags.
 */
package app.ui;

import app.ui3.WifiScreens;
import di.Function0;
import di.Function1;
import di.Function2;
import java.util.List;
import oh.Function;
import oh.Unit;

public final class ProfileContent implements Function2 {
    public final int index;
    public final int $index;
    public final String $title;
    public final Object $subtitle;
    public final Object $validationError;
    public final Function0 $onSubtitleClick;
    public final Function $onProfileFileError;

    /**
     * Index 1: the first int becomes $index and is passed first to WifiShareContent. The two lists
     * go to $subtitle and $validationError, and the second Function0 is held in
     * $onProfileFileError and passed after the first.
     */
    public ProfileContent(int i2, String str, List list, List list2, Function0 function0, Function0 function02, int i3) {
        this.index = 1;
        this.$index = i2;
        this.$title = str;
        this.$subtitle = list;
        this.$validationError = list2;
        this.$onSubtitleClick = function0;
        this.$onProfileFileError = function02;
    }

    /**
     * Index 0: $subtitle holds a String and $validationError a di.f_2 here. The last int becomes
     * $index and is handed to RawLineEditor as its final argument, after the flags.
     */
    public ProfileContent(String str, String str2, Function0 function0, di.f_2 validationError, Function1 function1, int i2, int i3) {
        this.index = 0;
        this.$title = str;
        this.$subtitle = str2;
        this.$onSubtitleClick = function0;
        this.$validationError = validationError;
        this.$onProfileFileError = function1;
        this.$index = i3;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        switch (this.index) {
            case 0: {
                String str2 = (String) this.$subtitle;
                di.f_2 validationError = (di.f_2) this.$validationError;
                Function1 function1 = (Function1) this.$onProfileFileError;
                u0.p_2 composer = (u0.p_2) obj;
                ((Integer) obj2).getClass();
                int updateChangedFlags = u0.b_2.A(1);
                ProfileRules.RawLineEditor(this.$title, str2, this.$onSubtitleClick, validationError, function1, composer, updateChangedFlags, this.$index);
                break;
            }
            default: {
                List list = (List) this.$subtitle;
                List list2 = (List) this.$validationError;
                Function0 function02 = (Function0) this.$onProfileFileError;
                u0.p_2 composer2 = (u0.p_2) obj;
                ((Integer) obj2).getClass();
                int updateChangedFlags2 = u0.b_2.A(1);
                WifiScreens.WifiShareContent(this.$index, this.$title, list, list2, this.$onSubtitleClick, function02, composer2, updateChangedFlags2);
                break;
            }
        }
        return Unit.INSTANCE;
    }
}
