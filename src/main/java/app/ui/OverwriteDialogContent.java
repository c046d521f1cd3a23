/*
 * Emits one line of text for a dialog, choosing the string by kind and by whether the request's
 * reason is ReloadMode.Overwrite. Each kind picks between its own two string resources, which are
 * resolved through UpdateUtils.getStringRes with the p_2 argument.
 */
package app.ui;

import com.calreza.chute.R;
import di.e_2;
import oh.x_2;
import r0.v5_2;
import u0.p_2;
import update.UpdateUtils;

/** Overwrite dialog text: chooses the message by the stored request's reason. */
public final class OverwriteDialogContent implements e_2 {
    public final int kind;
    public final PreviewData request;

    public OverwriteDialogContent(PreviewData request, int kind) {
        this.kind = kind;
        this.request = request;
    }

    @Override
    public final Object invoke(Object composerArg, Object token) {
        switch (kind) {
            case 0: {
                p_2 composer = (p_2) composerArg;
                // Text is emitted unless the token's low two bits equal 2 and composer.C() returns
                // true; in that case composer.T() runs instead. Example: token 2 with C() true
                // skips the text, while token 3 always emits it.
                if ((((Number) token).intValue() & 3) != 2 || !composer.C()) {
                    // Any reason other than Overwrite, including null, picks
                    // el_configuration_is_running. The request itself must be non-null.
                    v5_2.b(UpdateUtils.getStringRes(request.reason == ReloadMode.Overwrite ? R.string.el_file_exists : R.string.el_configuration_is_running, composer), null, 0L, 0L, null, null, 0L, null, 0L, 0, false, 0, 0, null, composer, 0, 0, 131070);
                } else {
                    composer.T();
                }
                return x_2.a;
            }
            // Every kind except 0 uses the save-message pair: el_save_overwrite_message for
            // Overwrite and el_running_changes_apply otherwise.
            default: {
                p_2 composer = (p_2) composerArg;
                if ((((Number) token).intValue() & 3) != 2 || !composer.C()) {
                    v5_2.b(UpdateUtils.getStringRes(request.reason == ReloadMode.Overwrite ? R.string.el_save_overwrite_message : R.string.el_running_changes_apply, composer), null, 0L, 0L, null, null, 0L, null, 0L, 0, false, 0, 0, null, composer, 0, 0, 131070);
                } else {
                    composer.T();
                }
                return x_2.a;
            }
        }
    }
}
