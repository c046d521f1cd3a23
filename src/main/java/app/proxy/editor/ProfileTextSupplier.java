/*
 * Produces the initial editable state for one text field of a DNS profile, with kind choosing the
 * field. Each call wraps a String in a new holder from ComposerUtils.mutableStateOf. When the
 * profile or the field is null, a default is used instead.
 */
package app.proxy.editor;

import di.Function0;
import app.editor.KLNEDNSProfile;
import u0.ComposerUtils;

public final class ProfileTextSupplier implements Function0 {
    public final int kind;
    public final KLNEDNSProfile profile;

    public ProfileTextSupplier(KLNEDNSProfile kLNEDNSProfile, int i) {
        this.kind = i;
        this.profile = kLNEDNSProfile;
    }

    @Override
    public final Object invoke() {
        switch (this.kind) {
            case 0:
                KLNEDNSProfile kLNEDNSProfile = this.profile;
                String str = "local";
                // The assignment inside the condition reads mode only when the profile exists. A
                // null profile keeps the initial "local", and a null mode is reset to "local". So
                // mode "x" yields "x", and both null cases yield "local".
                if (kLNEDNSProfile != null && (str = kLNEDNSProfile.mode) == null) {
                    str = "local";
                }
                return ComposerUtils.mutableStateOf(str);
            // Kind 1 reads domain and every other kind reads value; both fall back to the empty
            // string.
            case 1:
                KLNEDNSProfile kLNEDNSProfile2 = this.profile;
                String str2 = "";
                String domain = kLNEDNSProfile2 != null ? kLNEDNSProfile2.domain : null;
                if (domain != null) {
                    str2 = domain;
                }
                return ComposerUtils.mutableStateOf(str2);
            default:
                KLNEDNSProfile kLNEDNSProfile3 = this.profile;
                String str3 = "";
                String value = kLNEDNSProfile3 != null ? kLNEDNSProfile3.value : null;
                if (value != null) {
                    str3 = value;
                }
                return ComposerUtils.mutableStateOf(str3);
        }
    }
}
