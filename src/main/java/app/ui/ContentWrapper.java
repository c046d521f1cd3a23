/*
 * Holds the arguments for one of three row or header composables and calls it when invoked with a
 * composer. Each constructor fixes index, which decides how the shared fields are read. The Object
 * field holds an AppListMode, a List or a String depending on that index, and the matching branch
 * casts it back, so a constructor and its branch must stay in step.
 */
package app.ui;

import app.ui3.AppListScreenKt;
import app.ui3.ProxyComponents;
import app.ui3.TextComposables;
import config.AppListMode;
import di.Function2;
import java.util.List;
import oh.Unit;

public final class ContentWrapper implements Function2 {
    public final int index;
    public final Object $contentTitle$inlined;
    public final boolean $maskValue$delegate$inlined;
    public final int $maskTitle$inlined;
    public final int $$changed$inlined;

    /**
     * Index 2: the first int is stored in $maskTitle$inlined and becomes textRow's flags with bit
     * 0 set, while the second int is passed to textRow as its last argument, after the flags.
     */
    public ContentWrapper(int i2, int i3, String str, boolean z2) {
        this.index = 2;
        this.$contentTitle$inlined = str;
        this.$maskValue$delegate$inlined = z2;
        this.$maskTitle$inlined = i2;
        this.$$changed$inlined = i3;
    }

    /**
     * Index 1: both ints are forwarded in order to optionList ahead of the list, and the flags
     * passed are a fixed 1 rather than a stored value.
     */
    public ContentWrapper(int i2, int i3, List list, boolean z2, int i4) {
        this.index = 1;
        this.$maskTitle$inlined = i2;
        this.$$changed$inlined = i3;
        this.$contentTitle$inlined = list;
        this.$maskValue$delegate$inlined = z2;
    }

    /**
     * Index 0: the int goes to showListHeader as its first argument, and the flags come from
     * $$changed$inlined with bit 0 set, so 4 becomes 5.
     */
    public ContentWrapper(int i2, AppListMode appListMode, boolean z2, int i3) {
        this.index = 0;
        this.$maskTitle$inlined = i2;
        this.$contentTitle$inlined = appListMode;
        this.$maskValue$delegate$inlined = z2;
        this.$$changed$inlined = i3;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        switch (this.index) {
            case 0: {
                AppListMode appListMode = (AppListMode) this.$contentTitle$inlined;
                u0.p_2 composer = (u0.p_2) obj;
                ((Integer) obj2).intValue();
                int updateChangedFlags = u0.b_2.A(this.$$changed$inlined | 1);
                AppListScreenKt.showListHeader(this.$maskTitle$inlined, appListMode, this.$maskValue$delegate$inlined, composer, updateChangedFlags);
                break;
            }
            case 1: {
                List list = (List) this.$contentTitle$inlined;
                u0.p_2 composer = (u0.p_2) obj;
                ((Integer) obj2).getClass();
                int updateChangedFlags = u0.b_2.A(1);
                ProxyComponents.optionList(this.$maskTitle$inlined, this.$$changed$inlined, list, this.$maskValue$delegate$inlined, composer, updateChangedFlags);
                break;
            }
            default: {
                String str = (String) this.$contentTitle$inlined;
                u0.p_2 composer = (u0.p_2) obj;
                ((Integer) obj2).getClass();
                int updateChangedFlags = u0.b_2.A(this.$maskTitle$inlined | 1);
                TextComposables.textRow(str, this.$maskValue$delegate$inlined, composer, updateChangedFlags, this.$$changed$inlined);
                break;
            }
        }
        return Unit.INSTANCE;
    }
}
