/*
 * Stores arguments for one of two row composables and replays them with a composer: index 0 draws
 * ProfileRules.LabeledRow, and index 1 draws ListComposables.showListItem. Three Object fields
 * carry different types per index. For the labeled row they hold two Strings and a Function0, and
 * for the list item two Function1 callbacks and a modifier. Each is cast back in the matching
 * branch.
 */
package app.ui;

import app.ui3.ListComposables;
import di.Function0;
import di.Function1;
import di.Function2;
import oh.Unit;

public final class ListContent implements Function2 {
    public final int index;
    public final String $title;
    public final Function0 $onClick;
    public final Object $subtitle;
    public final Object $tag;
    public final boolean $isEnabled;
    public final Object $onLongClick;

    /**
     * Index 1 constructor: despite their names, $subtitle and $tag get the two Function1 callbacks
     * and $onLongClick gets the modifier, all passed to showListItem in that order.
     */
    public ListContent(String str, Function0 function0, Function1 function1, Function1 function12, boolean z2, g1.r_2 modifier, int i2) {
        this.index = 1;
        this.$title = str;
        this.$onClick = function0;
        this.$subtitle = function1;
        this.$tag = function12;
        this.$isEnabled = z2;
        this.$onLongClick = modifier;
    }

    /**
     * Index 0 constructor: $onClick holds the first Function0 and $onLongClick the second;
     * LabeledRow gets them in third and sixth place, around the tag string.
     */
    public ListContent(String str, String str2, Function0 function0, String str3, boolean z2, Function0 function02, int i2) {
        this.index = 0;
        this.$title = str;
        this.$subtitle = str2;
        this.$onClick = function0;
        this.$tag = str3;
        this.$isEnabled = z2;
        this.$onLongClick = function02;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        switch (this.index) {
            case 0: {
                String str2 = (String) this.$subtitle;
                String str3 = (String) this.$tag;
                Function0 function02 = (Function0) this.$onLongClick;
                u0.p_2 composer = (u0.p_2) obj;
                ((Integer) obj2).getClass();
                int updateChangedFlags = u0.b_2.A(1);
                ProfileRules.LabeledRow(this.$title, str2, this.$onClick, str3, this.$isEnabled, function02, composer, updateChangedFlags);
                break;
            }
            default: {
                Function1 function1 = (Function1) this.$subtitle;
                Function1 function12 = (Function1) this.$tag;
                g1.r_2 modifier = (g1.r_2) this.$onLongClick;
                u0.p_2 composer2 = (u0.p_2) obj;
                ((Integer) obj2).getClass();
                int updateChangedFlags2 = u0.b_2.A(1);
                ListComposables.showListItem(this.$title, this.$onClick, function1, function12, this.$isEnabled, modifier, composer2, updateChangedFlags2);
                break;
            }
        }
        return Unit.INSTANCE;
    }
}
