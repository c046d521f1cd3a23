/*
 * Captures every input of the license screen at construction. invoke forwards all of them, in the
 * same order, to LicenseActivity.renderLicenseContent along with the composer it receives, then
 * returns Unit.INSTANCE.
 */
package app.ui;

import app.license.LicenseState;
import com.calreza.chute.LicenseActivity;
import di.Function0;
import di.Function1;
import di.Function2;
import java.util.List;
import oh.Unit;
import runtime.Composer;
import runtime.ComposerUtils;

/**
 * Composable content of the license screen.
 */
public final class ScreenStateFunction implements Function2 {
    /**
     * Each field mirrors one constructor parameter and is read only by invoke.
     */
    public final LicenseActivity activity;
    public final LicenseState state;
    public final boolean flag;
    public final String title;
    public final List items;
    public final boolean active;
    public final Function0 onStart;
    public final Function1 onSelect;
    public final Function0 onStop;
    public final Function0 onResume;
    public final Function0 onPause;
    public final Function0 onDestroy;
    public final Function0 onRefresh;

    public ScreenStateFunction(LicenseActivity $activity, LicenseState $state, boolean $flag, String $title, List $items, boolean $active, Function0 $onStart, Function1 $onSelect, Function0 $onStop, Function0 $onResume, Function0 $onPause, Function0 $onDestroy, Function0 $onRefresh, int source) {
        this.activity = $activity;
        this.state = $state;
        this.flag = $flag;
        this.title = $title;
        this.items = $items;
        this.active = $active;
        this.onStart = $onStart;
        this.onSelect = $onSelect;
        this.onStop = $onStop;
        this.onResume = $onResume;
        this.onPause = $onPause;
        this.onDestroy = $onDestroy;
        this.onRefresh = $onRefresh;
    }

    @Override
    public final Object invoke(Object $composer, Object $changed) {
        // Arguments are positional and several are Function0. Reordering the constructor or
        // renderLicenseContent without the other would still compile but would wire callbacks to
        // the wrong slots.
        activity.renderLicenseContent(state, flag, title, items, active, onStart, onSelect, onStop, onResume, onPause, onDestroy, onRefresh, (Composer) $composer, ComposerUtils.updateChangedFlags(113442817));
        return Unit.INSTANCE;
    }
}
