/*
 * Composable wrapper that stores a proxy list's title, items, subtitle and callbacks, and on each
 * invoke forwards them all to ProviderNames.ProxyList with the composer, returning Unit.INSTANCE.
 */
package app.settings;

import app.base.Unit;
import app.functions.Function1;
import app.functions.Function2;
import app.functions.Thunk;
import app.runtime.ComposeUtils;
import app.runtime.Composer;
import app.util2.ProviderNames;

import java.util.ArrayList;

public final class ProxyListComposable implements Function2 {
    public final String title;
    /**
     * Only the reference is kept, so changes made to this list later are seen on the next invoke.
     */
    public final ArrayList items;
    public final String subtitle;
    public final Thunk action;
    public final Function1 onSelect;
    public final Function1 onEdit;
    public final Function1 onDelete;
    public final Function2 content;
    public final Function1 onRefresh;
    /**
     * Taken from the constructor's last argument and passed unchanged as ProxyList's final
     * argument.
     */
    public final int count;

    public ProxyListComposable(String str, ArrayList arrayList, String str2, Thunk thunk, Function1 function1, Function1 function12, Function1 function13, Function2 function2, Function1 function14, int i, int i2) {
        this.title = str;
        this.items = arrayList;
        this.subtitle = str2;
        this.action = thunk;
        this.onSelect = function1;
        this.onEdit = function12;
        this.onDelete = function13;
        this.content = function2;
        this.onRefresh = function14;
        this.count = i2;
    }

    @Override
    public final Object invoke(Object composer, Object obj2) {
        Composer composer2 = (Composer) composer;
        ((Integer) obj2).intValue();
        // The flags sent are always updateChangedFlags(1), whatever flags invoke receives.
        ProviderNames.ProxyList(this.title, this.items, this.subtitle, this.action, this.onSelect, this.onEdit, this.onDelete, this.content, this.onRefresh, composer2, ComposeUtils.updateChangedFlags(1), this.count);
        return Unit.INSTANCE;
    }
}
