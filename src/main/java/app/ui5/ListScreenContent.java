/*
 * Function2 content block that captures a LicenseActivity, a LicenseState2 and twelve screen
 * values: flags, a query, a list and seven callbacks. When invoked with a Composer, it forwards
 * them unchanged and in constructor order to the activity's renderFreeLicense, then returns
 * Unit.INSTANCE.
 */
package app.ui5;

import com.calreza.chute.LicenseActivity;

import app.license.LicenseState2;
import ci.Function0;
import ci.Function1;
import ci.Function2;
import java.util.List;
import nh.Unit;
import u0.Composer;
import u0.b_2;

public final class ListScreenContent implements Function2
{
    public final LicenseActivity activity;
    public final LicenseState2 uiState;
    public final boolean loading;
    public final String query;
    /**
     * The constructor stores the list reference itself. invoke passes that same List object to
     * renderFreeLicense.
     */
    public final List items;
    public final boolean refreshing;
    public final Function0 onBack;
    /**
     * onItemClick is the only Function1. The other six callbacks are Function0, so swapping two of
     * those at construction still compiles but connects the wrong actions.
     */
    public final Function1 onItemClick;
    public final Function0 onRetry;
    public final Function0 onSave;
    public final Function0 onDeleteItem;
    public final Function0 onRefresh;
    public final Function0 onAdd;

    public ListScreenContent(
            LicenseActivity activity, LicenseState2 state, boolean loading, String query, List items,
            boolean refreshing, Function0 onBack, Function1 onItemClick, Function0 onRetry,
            Function0 onSave, Function0 onDeleteItem, Function0 onRefresh, Function0 onAdd, int mask
    )
    {
        this.activity = activity;
        this.uiState = state;
        this.loading = loading;
        this.query = query;
        this.items = items;
        this.refreshing = refreshing;
        this.onBack = onBack;
        this.onItemClick = onItemClick;
        this.onRetry = onRetry;
        this.onSave = onSave;
        this.onDeleteItem = onDeleteItem;
        this.onRefresh = onRefresh;
        this.onAdd = onAdd;
    }

    @Override
    public final Object invoke(Object o, Object intValue)
    {
        Composer composer = (Composer)o;
        ((Integer)intValue).getClass();
        int flags = LicenseActivity.DEFAULT_FLAGS;
        // Unlike the other content classes here, the last argument is b_2.C(196609), not b_2.C(1).
        // Copying this call elsewhere means keeping that value.
        this.activity.renderFreeLicense(
                this.uiState, this.loading, this.query, this.items, this.refreshing, this.onBack,
                this.onItemClick, this.onRetry, this.onSave, this.onDeleteItem, this.onRefresh,
                this.onAdd, composer, b_2.C(196609)
        );
        return Unit.INSTANCE;
    }
}
