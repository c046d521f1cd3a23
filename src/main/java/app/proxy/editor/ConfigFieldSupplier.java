/*
 * Supplies the starting state for one field of an SSID suspend draft, chosen by $kind: 0 gives
 * suspend, 1 gives suspendSpecified, 2 gives dnsServers, and any other value gives
 * encryptedDnsServers. When the draft is null or a string field is null, strings start as "" and
 * booleans start as true.
 */
package app.proxy.editor;

import app.editor.SsidSuspendEditorDraft;
import functions.Function0;
import runtime.ComposerUtils;

public final class ConfigFieldSupplier implements Function0 {
    public final int $kind;
    public final SsidSuspendEditorDraft $editor;

    public ConfigFieldSupplier(SsidSuspendEditorDraft ssidSuspendEditorDraft, int n) {
        this.$kind = n;
        this.$editor = ssidSuspendEditorDraft;
    }

    @Override
    public final Object invoke() {
        switch (this.$kind) {
            // Every kind except 0, 1 and 2 lands here.
            default: {
                SsidSuspendEditorDraft object2 = this.$editor;
                String object;
                if (object2 != null) {
                    object = object2.encryptedDnsServers;
                } else {
                    object = null;
                }
                return ComposerUtils.stateOf(object == null ? "" : object);
            }
            case 2: {
                SsidSuspendEditorDraft object2 = this.$editor;
                String object;
                if (object2 != null) {
                    object = object2.dnsServers;
                } else {
                    object = null;
                }
                return ComposerUtils.stateOf(object == null ? "" : object);
            }
            case 1: {
                SsidSuspendEditorDraft object2 = this.$editor;
                // A missing draft gives true, not false, for both boolean fields.
                boolean bl = object2 != null ? object2.suspendSpecified : true;
                return ComposerUtils.stateOf(bl);
            }
            // Kind 0 has no body; it falls out of the switch to the suspend flag below.
            case 0: 
        }
        SsidSuspendEditorDraft object3 = this.$editor;
        boolean bl = object3 != null ? object3.suspend : true;
        return ComposerUtils.stateOf(bl);
    }
}
