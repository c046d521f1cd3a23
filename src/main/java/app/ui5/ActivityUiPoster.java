/*
 * Function1 callback tied to one WifiUploadActivity. It casts the incoming object according to
 * kind, wraps it in a ScanResultTask and posts that task to the activity with runOnUiThread. It
 * returns Unit.INSTANCE right away and does not wait for the task to run.
 */
package app.ui5;

import android.app.Activity;

import app.chute.core.ChuteConfigurationDocument;
import app.binding.WireGuardImport;
import app.scanresult.ScanResultTask;
import ci.Function1;
import com.calreza.chute.WifiUploadActivity;
import nh.Unit;

public final class ActivityUiPoster implements Function1
{
    public final int kind;
    public final WifiUploadActivity activity;

    public ActivityUiPoster(WifiUploadActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final Object invoke(Object o)
    {
        // Kind 0 expects the WireGuardImport object and builds the task with code 5. Any other
        // kind expects the configuration document and uses code 4. An argument of the wrong type
        // throws ClassCastException before anything is posted.
        switch (this.kind) {
            case 0:
                WireGuardImport wireGuardImport = (WireGuardImport)o;
                Activity activity = this.activity;
                activity.runOnUiThread(new ScanResultTask(activity, 5, wireGuardImport));
                break;
            default:
                ChuteConfigurationDocument chuteConfigurationDocument = (ChuteConfigurationDocument)o;
                Activity activity2 = this.activity;
                activity2.runOnUiThread(new ScanResultTask(activity2, 4, chuteConfigurationDocument));
                break;
        }
        return Unit.INSTANCE;
    }
}
