/*
 * Click handler that shows a short toast and then closes the text-editor activity. Mode 0 shows
 * the remote_upload_failed string, and any other mode shows remote_upload_success.
 */
package app.ui;

import android.widget.Toast;

import com.calreza.chute.ConfigurationTextEditorActivity;
import com.calreza.chute.R;
import functions.Function0;
import lang.Unit;

public final class UploadResultToast implements Function0 {
    public final int mode;
    public final ConfigurationTextEditorActivity activity;

    @Override
    public final Object invoke() {
        switch (this.mode) {
            case 0:
                // A duration of 0 is Toast.LENGTH_SHORT.
                Toast.makeText(this.activity, this.activity.getString(R.string.remote_upload_failed), 0).show();
                // Both branches set -1, which is Activity.RESULT_OK, before finishAfterTransition,
                // so the caller gets the same result code whether the upload succeeded or failed.
                this.activity.setResult(-1);
                this.activity.finishAfterTransition();
                break;
            default:
                Toast.makeText(this.activity, this.activity.getString(R.string.remote_upload_success), 0).show();
                this.activity.setResult(-1);
                this.activity.finishAfterTransition();
                break;
        }
        return Unit.INSTANCE;
    }

    public UploadResultToast(ConfigurationTextEditorActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }
}
