/*
 * Performs one of two MainActivity actions, selected by which constructor was used: the (activity,
 * state) order builds kind 0 and the (state, activity) order builds kind 1. The same v0_2 field
 * holds a String for kind 0 and a Boolean flag for kind 1.
 */
package app.ui;

import android.content.Intent;

import app.ui3.ActivityTransitions;
import com.calreza.chute.LicenseActivity;
import com.calreza.chute.MainActivity;
import di.a_2;
import oh.x_2;
import u0.v0_2;

public final class MainLicenseAction implements a_2 {

    public final int kind; // 0 = apply the entered value, 1 = open the license screen
    public final MainActivity mainActivity;
    public final v0_2 state;

    public MainLicenseAction(MainActivity mainActivity, v0_2 state) {
        this.kind = 0;
        this.mainActivity = mainActivity;
        this.state = state;
    }

    public MainLicenseAction(v0_2 state, MainActivity mainActivity) {
        this.kind = 1;
        this.state = state;
        this.mainActivity = mainActivity;
    }

    @Override
    public final Object invoke() {
        switch (kind) {
            case 0: {
                // The cast accepts null, so applyValue receives null when the state is empty.
                String input = (String) state.getValue();
                MainActivity target = mainActivity;
                int actionCode = MainActivity.initMarker;
                target.applyValue(input);
                break;
            }
            // Any kind other than 0 lands here, although the constructors only produce 0 or 1.
            default: {
                v0_2 box = state;
                // The flag is set to false before LicenseActivity is launched, so it is already
                // false when the transition starts.
                box.setValue(Boolean.FALSE);
                MainActivity target = mainActivity;
                int actionCode = MainActivity.initMarker;
                Intent intent = new Intent(target, LicenseActivity.class);
                ActivityTransitions.startActivityWithTransition(target, intent);
                break;
            }
        }
        return x_2.a;
    }
}
