/*
 * Forwards eight captured values to one of two composables that take the same parameter shape:
 * index 0 calls ConfigScreensKt.ConfigSourceRow and any other index calls
 * MainScreenKt.ServerListSection.
 */
package app.ui;

import app.ui3.ConfigScreensKt;
import di.Function0;
import di.Function1;
import di.Function2;
import java.util.List;
import oh.Unit;

public final class DialogContent implements Function2 {
    public final int index;
    public final String $title;
    public final boolean $isEnabled;
    public final String $selectedRule;
    public final List $items;
    public final Function1 $onItemSelected;
    public final Function0 $onValueChange;
    public final Function0 $onConfirm;
    public final Function1 $onDismiss;

    /**
     * The last argument sets index. Both branches receive the eight fields in constructor order,
     * so a field's name describes its role for only one of the two composables.
     */
    public DialogContent(String str, boolean z2, String str2, List list, Function1 function1, Function0 function0, Function0 function02, Function1 function12, int i2, int i3) {
        this.index = i3;
        this.$title = str;
        this.$isEnabled = z2;
        this.$selectedRule = str2;
        this.$items = list;
        this.$onItemSelected = function1;
        this.$onValueChange = function0;
        this.$onConfirm = function02;
        this.$onDismiss = function12;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        switch (this.index) {
            case 0: {
                u0.p_2 composer = (u0.p_2) obj;
                ((Integer) obj2).getClass();
                int flags = u0.b_2.A(1);
                ConfigScreensKt.ConfigSourceRow(this.$title, this.$isEnabled, this.$selectedRule, this.$items, this.$onItemSelected, this.$onValueChange, this.$onConfirm, this.$onDismiss, composer, flags);
                break;
            }
            default: {
                u0.p_2 composer2 = (u0.p_2) obj;
                ((Integer) obj2).getClass();
                // Unlike the first branch, which passes 1 through u0.b_2.A, this branch passes a
                // fixed larger constant. The cast and getClass on the second argument throw unless
                // it is a non-null Integer.
                int flags2 = u0.b_2.A(221185);
                MainScreenKt.ServerListSection(this.$title, this.$isEnabled, this.$selectedRule, this.$items, this.$onItemSelected, this.$onValueChange, this.$onConfirm, this.$onDismiss, composer2, flags2);
                break;
            }
        }
        return Unit.INSTANCE;
    }
}
