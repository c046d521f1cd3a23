/*
 * Provides two no-argument actions for ConfigurationStructuredEditorActivity, chosen by kind, that
 * share two v0_2 holders: state holds a StructuredConfigDraft and errorState receives a message
 * string. Kind 0 clears both holders, sets the activity result to -1 and finishes after the
 * transition. Any other kind passes the draft's mitmP12 and mitmPassphrase to
 * ConfigurationStructuredEditorActivity.o and reports the outcome as text in errorState.
 */
package app.ui;

import app.config.StructuredConfigDraft;
import app.ui3.ThemeAttrs;
import com.calreza.chute.ConfigurationStructuredEditorActivity;
import com.calreza.chute.R;
import di.Function0;
import oh.Unit;
import oh.k_2;
import oh.l_2;
import u0.v0_2;

public final class CertificateInstallAction implements Function0 {
    public final ConfigurationStructuredEditorActivity activity;
    public final v0_2 errorState;
    public final v0_2 state;
    public final int kind;

    public CertificateInstallAction(ConfigurationStructuredEditorActivity configurationStructuredEditorActivity, v0_2 mutableState, v0_2 mutableState2, int i) {
        this.kind = i;
        this.activity = configurationStructuredEditorActivity;
        this.state = mutableState;
        this.errorState = mutableState2;
    }

    @Override // di.Function0
    public final Object invoke() {
        int i = this.kind;
        v0_2 mutableState2 = this.errorState;
        v0_2 mutableState22 = this.state;
        ConfigurationStructuredEditorActivity configurationStructuredEditorActivity = this.activity;
        switch (i) {
            case 0:
                mutableState22.setValue(null);
                mutableState2.setValue(null);
                // On Android, -1 is Activity.RESULT_OK, so the caller receives a successful
                // result.
                configurationStructuredEditorActivity.setResult(-1);
                configurationStructuredEditorActivity.finishAfterTransition();
                return Unit.a;
            default:
                Unit unit = Unit.a;
                Object result;
                try {
                    // Any Throwable from o, including one raised while reading the draft from
                    // state, is wrapped by ThemeAttrs.toFailure instead of propagating out of
                    // invoke.
                    ConfigurationStructuredEditorActivity.o(configurationStructuredEditorActivity, ((StructuredConfigDraft) mutableState22.getValue()).mitmP12, ((StructuredConfigDraft) mutableState22.getValue()).mitmPassphrase);
                    result = unit;
                } catch (Throwable th) {
                    result = ThemeAttrs.toFailure(th);
                }
                // When result is not a k_2, errorState gets the installer-opened string. When
                // l_2.a then yields a Throwable, errorState is overwritten with that Throwable's
                // message, or with its toString when the message is null.
                if (!(result instanceof k_2)) {
                    mutableState2.setValue(configurationStructuredEditorActivity.getString(R.string.el_opened_certificate_installer));
                }
                Throwable failure = l_2.a(result);
                if (failure != null) {
                    String message = failure.getMessage();
                    if (message == null) {
                        message = failure.toString();
                    }
                    mutableState2.setValue(message);
                }
                return unit;
        }
    }
}
