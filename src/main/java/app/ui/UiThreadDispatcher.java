/*
 * Takes the payload of a one-argument callback and hands it to a DispatchTask run through
 * Activity.runOnUiThread. That call executes the task at once when already on the UI thread and
 * posts it otherwise.
 */
package app.ui;

import android.app.Activity;

import app.convert.WireGuardImport;
import app.chute.core.ChuteConfigurationDocument;
import com.calreza.chute.WifiUploadActivity;
import di.c_2;
import oh.x_2;

/** Posts a received payload to the UI thread as a {@link DispatchTask}. */
public final class UiThreadDispatcher implements c_2 {
    public final int kind; // 0 = import payload, 1 = configuration document
    public final WifiUploadActivity activity;

    public UiThreadDispatcher(WifiUploadActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final Object invoke(Object payload) {
        switch (kind) {
            // Kind 0 expects a WireGuardImport and builds DispatchTask kind 1, so the numbering is
            // reversed from this class's kind.
            case 0: {
                WireGuardImport imported = (WireGuardImport) payload;
                Activity target = activity;
                target.runOnUiThread(new DispatchTask(target, 1, imported));
                break;
            }
            // Every other kind expects a ChuteConfigurationDocument and uses DispatchTask kind 0.
            // A payload of the wrong type throws ClassCastException before anything is posted.
            default: {
                ChuteConfigurationDocument source = (ChuteConfigurationDocument) payload;
                Activity target = activity;
                target.runOnUiThread(new DispatchTask(target, 0, source));
                break;
            }
        }
        return x_2.a;
    }
}
