/*
 * Builds the starting text state for a network selector dialog. Kind 0 wraps the label from
 * selectorKindLabel, computed from the selector info and the draft's selector string. Any other
 * kind wraps editable text taken from the selector info when there is one, and otherwise from the
 * draft.
 */
package app.proxy.editor;

import app.editor.SsidSuspendEditorDraft;
import com.CalreZa.KLNEKit.Configurations.Rules.KLNetworkSelector;
import com.CalreZa.KLNEKit.Configurations.Rules.KLSSIDSelectorKind;
import functions.Function0;
import runtime.ComposerUtils;

public final class NetworkSelectorTextSupplier implements Function0 {
    public final int $kind;
    public final SsidSuspendEditorDraft $editor;
    public final KLNetworkSelector $info;

    public NetworkSelectorTextSupplier(KLNetworkSelector kLNetworkSelector, SsidSuspendEditorDraft ssidSuspendEditorDraft, int n) {
        this.$kind = n;
        this.$info = kLNetworkSelector;
        this.$editor = ssidSuspendEditorDraft;
    }

    @Override
    public final Object invoke() {
        SsidSuspendEditorDraft ssidSuspendEditorDraft;
        switch (this.$kind) {
            case 0: {
                ssidSuspendEditorDraft = this.$editor;
                // A null draft passes a null selector on to selectorKindLabel.
                String string = ssidSuspendEditorDraft != null ? ssidSuspendEditorDraft.selector : null;
                return ComposerUtils.stateOf(NetworkSelectorDialogKt.selectorKindLabel(this.$info, string));
            }
        }
        ssidSuspendEditorDraft = this.$editor;
        String text;
        if (ssidSuspendEditorDraft != null) {
            text = ssidSuspendEditorDraft.selector;
        } else {
            text = null;
        }
        KLNetworkSelector kLNetworkSelector = this.$info;
        // When selector info is present it takes precedence and the draft's selector is ignored.
        // The draft is used only when the info is null, with "" if it has no selector either.
        if (kLNetworkSelector == null) {
            if (text == null) {
                text = "";
            }
        } else if (kLNetworkSelector.getKind() == KLSSIDSelectorKind.Unknown) {
            text = kLNetworkSelector.getText();
        } else {
            text = kLNetworkSelector.getValue();
            if (text == null) {
                text = "";
            }
        }
        return ComposerUtils.stateOf(text);
    }
}
