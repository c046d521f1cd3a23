/*
 * Runs ConfigEditorContent.saveConfiguration from a no-argument callback, forwarding the session,
 * the flag, the activity and a set of v0_2 holders. The constructor order sets kind: session first
 * gives kind 0, input first gives kind 1. Kind 0 always saves with both trailing flags false. Kind
 * 1 saves only when input holds a PreviewData, and takes the flags from it.
 */
package app.ui;

import app.chute.core.ChuteConfigurationDocument;
import com.calreza.chute.ConfigurationStructuredEditorActivity;
import di.a_2;
import oh.x_2;
import u0.v0_2;

/** A no-arg callback that saves the configuration; the {@code kind == 1} version takes a pending request out of {@code input}. */
public final class SaveConfigAction implements a_2 {

    public final int kind; // 0 = save directly, 1 = save the pending request
    public final ChuteConfigurationDocument session;
    public final boolean flag;
    public final ConfigurationStructuredEditorActivity activity;
    public final v0_2 input;
    public final v0_2 options;
    public final v0_2 status;
    public final v0_2 progress;
    public final v0_2 result;
    public final v0_2 error;

    public SaveConfigAction(
            ChuteConfigurationDocument session,
            boolean flag,
            ConfigurationStructuredEditorActivity activity,
            v0_2 input,
            v0_2 options,
            v0_2 status,
            v0_2 progress,
            v0_2 result,
            v0_2 error) {
        this.kind = 0;
        this.session = session;
        this.flag = flag;
        this.activity = activity;
        this.input = input;
        this.options = options;
        this.status = status;
        this.progress = progress;
        this.result = result;
        this.error = error;
    }

    public SaveConfigAction(
            v0_2 input,
            ChuteConfigurationDocument session,
            boolean flag,
            ConfigurationStructuredEditorActivity activity,
            v0_2 options,
            v0_2 status,
            v0_2 progress,
            v0_2 result,
            v0_2 error) {
        this.kind = 1;
        this.input = input;
        this.session = session;
        this.flag = flag;
        this.activity = activity;
        this.options = options;
        this.status = status;
        this.progress = progress;
        this.result = result;
        this.error = error;
    }

    @Override
    public final Object invoke() {
        switch (kind) {
            case 0:
                // The last two arguments are the overwrite and reloadRunning flags, both false for
                // a direct save.
                ConfigEditorContent.saveConfiguration(session, flag, activity, input, options, status, progress, result, error, false, false);
                return x_2.a;
            default: {
                v0_2 stateHolder = input;
                PreviewData request = (PreviewData) stateHolder.getValue();
                // input is cleared before the save, so the request is consumed once: a second
                // invoke finds null and does nothing.
                stateHolder.setValue(null);
                if (request != null) {
                    boolean overwrite = request.overwrite;
                    boolean reloadRunning = request.reloadRunning;
                    // The holders fill different parameter slots than in kind 0: options takes the
                    // fourth slot, and the now-cleared input holder follows progress. Example: a
                    // request with overwrite true and reloadRunning false ends the call with (...,
                    // true, false).
                    ConfigEditorContent.saveConfiguration(session, flag, activity, options, status, progress, stateHolder, result, error, overwrite, reloadRunning);
                }
                return x_2.a;
            }
        }
    }
}
