/*
 * Ends a remote upload by showing a short toast, then setting result -1 (Activity.RESULT_OK) and
 * finishing the activity with its exit transition. Mode 0 shows the success text and any other
 * mode shows the failure text. Both set the same result code, so the code alone does not
 * distinguish success from failure.
 */
package app.ui5;

import android.widget.Toast;

import com.calreza.chute.ConfigurationTextEditorActivity;
import com.calreza.chute.R;

public final class RemoteUploadResultAction implements ci.a_2 {
    public final int mode;
    public final ConfigurationTextEditorActivity activity;

    public RemoteUploadResultAction(ConfigurationTextEditorActivity configurationTextEditorActivity, int i) {
        this.mode = i;
        this.activity = configurationTextEditorActivity;
    }

    @Override // ci.a_2
    public final Object invoke() {
        switch (this.mode) {
            case 0:
                Toast.makeText(this.activity, this.activity.getString(R.string.remote_upload_success), 0).show();
                // setResult is called before finishAfterTransition so that the caller receives -1
                // when the activity ends.
                this.activity.setResult(-1);
                this.activity.finishAfterTransition();
                return nh.x_2.a;
            default:
                Toast.makeText(this.activity, this.activity.getString(R.string.remote_upload_failed), 0).show();
                this.activity.setResult(-1);
                this.activity.finishAfterTransition();
                return nh.x_2.a;
        }
    }
}
