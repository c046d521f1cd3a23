/*
 * Bundles the action callbacks of the structured configuration editor into one function class
 * whose index selects the action. The actions are: open the license screen, open an error report
 * for the edited file, close the editor after a successful or failed upload, or launch the
 * certificate file picker.
 */
package app.ui5;

import android.widget.Toast;

import app.util2.ErrorReportLauncher;

import com.calreza.chute.ConfigurationStructuredEditorActivity;
import com.calreza.chute.R;
import com.calreza.chute.config.errors.ConfigurationErrorReportActivity;

import app.license.LicenseUiKt;

import functions.Function0;

import kotlin.Unit;

public final class EditorActionLambda implements Function0 {
    public final int index;
    public final ConfigurationStructuredEditorActivity editorActivity;

    public EditorActionLambda(ConfigurationStructuredEditorActivity editorActivity, int index) {
        this.index = index;
        this.editorActivity = editorActivity;
    }

    @Override
    public final Object invoke() {
        Unit unit = Unit.INSTANCE;
        ConfigurationStructuredEditorActivity activity = this.editorActivity;
        // Indexes 0 to 3 each pick a fixed action. Every other value, including negative ones,
        // falls through to the picker.
        switch (this.index) {
            case 0:
                LicenseUiKt.launchLicenseActivity(activity, "feature_note", null);
                break;
            case 1:
                int reportDefault = ConfigurationErrorReportActivity.defaultCode;
                int editorDefault = ConfigurationStructuredEditorActivity.DEFAULT_VALUE;
                // When the intent carries no file-name extra, the report is launched with an empty
                // string instead of null.
                String stringExtra = activity.getIntent().getStringExtra("com.calreza.chute.extra.FILE_NAME");
                ErrorReportLauncher.launchErrorReport(activity, stringExtra == null ? "" : stringExtra);
                break;
            case 2:
                // 0 is Toast.LENGTH_SHORT, and the result -1 set next is Activity.RESULT_OK. Case
                // 3 repeats these same steps and changes only the message.
                Toast.makeText(activity, activity.getString(R.string.remote_upload_success), 0).show();
                activity.setResult(-1);
                activity.finishAfterTransition();
                break;
            case 3:
                Toast.makeText(activity, activity.getString(R.string.remote_upload_failed), 0).show();
                activity.setResult(-1);
                activity.finishAfterTransition();
                break;
            default:
                // Lets the user pick a certificate file
                activity.filePickerLauncher.launch(new String[]{"application/x-pkcs12", "application/octet-stream", "*/*"}, null);
                break;
        }
        return unit;
    }
}
