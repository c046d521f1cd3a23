/*
 * Forwards a title, a list and three callbacks to one of two renderers. Mode 0 calls
 * ProxyComponents.searchableList and mode 1 calls ErrorReportUi.showErrorCard, both with the key
 * from u0.b_2.A(1) and the arguments in the same order.
 */
package app.ui;

import app.ui3.ErrorReportUi;
import app.ui3.ProxyComponents;
import di.Function0;
import di.Function1;
import di.Function2;
import oh.Unit;

public final class SubscriptionListContent implements Function2 {
    public final int mode;
    public final String title;
    public final java.util.List items;
    public final Function0 onConfirm;
    public final Function0 onCancel;
    public final Function1 onSelect;

    /**
     * Sets mode 0. The parameter order onConfirm, onCancel, onSelect is what tells this overload
     * apart from the next one.
     */
    public SubscriptionListContent(String title, java.util.List items, Function0 onConfirm, Function0 onCancel, Function1 onSelect, int mode) {
        this.mode = 0;
        this.title = title;
        this.items = items;
        this.onConfirm = onConfirm;
        this.onCancel = onCancel;
        this.onSelect = onSelect;
    }

    /**
     * Sets mode 1 and takes onSelect before onCancel. Both constructors fill the same fields, so
     * invoke passes them in one order either way.
     */
    public SubscriptionListContent(String title, java.util.List items, Function0 onConfirm, Function1 onSelect, Function0 onCancel, int mode) {
        this.mode = 1;
        this.title = title;
        this.items = items;
        this.onConfirm = onConfirm;
        this.onSelect = onSelect;
        this.onCancel = onCancel;
    }

    /**
     * flag must be a non-null Integer, or the cast throws before either renderer runs.
     */
    @Override
    public final Object invoke(Object composer, Object flag) {
        switch (this.mode) {
            case 0:
                u0.p_2 composer0 = (u0.p_2) composer;
                ((Integer) flag).intValue();
                int groupKey = u0.b_2.A(1);
                ProxyComponents.searchableList(groupKey, this.onConfirm, this.onCancel, this.onSelect, this.title, this.items, composer0);
                break;
            default:
                u0.p_2 composer1 = (u0.p_2) composer;
                ((Integer) flag).intValue();
                int groupKey2 = u0.b_2.A(1);
                ErrorReportUi.showErrorCard(groupKey2, this.onConfirm, this.onCancel, this.onSelect, this.title, this.items, composer1);
                break;
        }
        return Unit.a;
    }
}
