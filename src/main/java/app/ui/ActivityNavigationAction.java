/*
 * Performs one of five actions on the structured configuration editor activity, selected by the
 * kind fixed at construction: opening the license screen, opening the file named in the launching
 * intent, closing after a remote upload with a success or failure message, or opening the file
 * picker. invoke takes no arguments and reads everything it needs from the stored activity, so one
 * instance can be run any number of times.
 */
package app.ui;

import android.app.Activity;
import android.content.Intent;
import android.widget.Toast;

import app.ui3.ActivityTransitions;
import app.ui3.FileOpener;
import com.calreza.chute.ConfigurationStructuredEditorActivity;
import com.calreza.chute.LicenseActivity;
import com.calreza.chute.R;
import com.calreza.chute.config.errors.ConfigurationErrorReportActivity;
import di.a_2;
import oh.x_2;

public final class ActivityNavigationAction implements a_2 {
    public final int kind;
    public final ConfigurationStructuredEditorActivity activity;

    public ActivityNavigationAction(ConfigurationStructuredEditorActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final Object invoke() {
        switch (kind) {
            case 0: {
                int fileRequestCode = ConfigurationStructuredEditorActivity.initMarker;
                ConfigurationStructuredEditorActivity configurationstructurededitoractivity = activity;
                // getClass() is called only for its side effect: it throws NullPointerException
                // when no activity was stored, before any intent is built.
                configurationstructurededitoractivity.getClass();
                Intent intent = new Intent(configurationstructurededitoractivity, LicenseActivity.class);
                ActivityTransitions.startActivityWithTransition(configurationstructurededitoractivity, intent);
                break;
            }
            case 1: {
                int k = ConfigurationErrorReportActivity.initMarker;
                int l = ConfigurationStructuredEditorActivity.initMarker;
                ConfigurationStructuredEditorActivity configurationstructurededitoractivity = activity;
                // A missing FILE_NAME extra yields null, which is replaced by an empty string, so
                // FileOpener.openFile never receives null from here.
                String s = configurationstructurededitoractivity.getIntent().getStringExtra("com.calreza.chute.extra.FILE_NAME");
                FileOpener.openFile(configurationstructurededitoractivity, s == null ? "" : s);
                break;
            }
            case 2: {
                ConfigurationStructuredEditorActivity configurationstructurededitoractivity = activity;
                Toast.makeText(configurationstructurededitoractivity, configurationstructurededitoractivity.getString(R.string.remote_upload_success), Toast.LENGTH_SHORT).show();
                // The result is set before finishAfterTransition so that it is already in place
                // when the activity closes.
                configurationstructurededitoractivity.setResult(Activity.RESULT_OK);
                configurationstructurededitoractivity.finishAfterTransition();
                break;
            }
            case 3: {
                ConfigurationStructuredEditorActivity configurationstructurededitoractivity = activity;
                Toast.makeText(configurationstructurededitoractivity, configurationstructurededitoractivity.getString(R.string.remote_upload_failed), Toast.LENGTH_SHORT).show();
                configurationstructurededitoractivity.setResult(Activity.RESULT_OK);
                configurationstructurededitoractivity.finishAfterTransition();
                break;
            }
            // Every kind outside 0 to 3, including negative values, ends up here.
            default:
                ConfigurationStructuredEditorActivity configurationstructurededitoractivity = activity;
                // The MIME types are listed from most specific to the wildcard: the PKCS#12 type,
                // then generic binary, then any type. null is passed as the second argument.
                configurationstructurededitoractivity.filePicker.a(new String[]{"application/x-pkcs12", "application/octet-stream", "*/*"}, null);
                break;
        }
        // Every branch returns the same x_2.a value.
        return x_2.a;
    }
}
