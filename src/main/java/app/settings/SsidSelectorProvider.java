/*
 * Creates the initial state for an SSID selector editor from an optional parsed selector and an
 * optional draft. The variant chooses whether the new holder holds the selector kind name or the
 * selector text. Both holders use structural equality, so a later write of an equal value does not
 * count as a change.
 */
package app.settings;

import app.editor.SsidSuspendEditorDraft;
import com.CalreZa.KLNEKit.Configurations.Rules.KLNetworkSelector;
import com.CalreZa.KLNEKit.Configurations.Rules.KLSSIDSelectorKind;
import androidx.compose.runtime.SnapshotStateKt;
import kotlin.jvm.functions.Function0;

public final class SsidSelectorProvider implements Function0<Object> {
    public final int variant;
    public final KLNetworkSelector selector;
    public final SsidSuspendEditorDraft editorDraft;

    public SsidSelectorProvider(KLNetworkSelector selector, SsidSuspendEditorDraft editorDraft, int variant) {
        this.variant = variant;
        this.selector = selector;
        this.editorDraft = editorDraft;
    }

    @Override
    public final Object invoke() {
        switch (this.variant) {
            case 0:
                // The kind name comes from selectorKindName, given the selector and the draft's
                // selector string; with no draft that string is null.
                return SnapshotStateKt.mutableStateOf(NetworkSelectorDialogKt.selectorKindName(this.selector, this.editorDraft != null ? this.editorDraft.getSelector() : null), SnapshotStateKt.structuralEqualityPolicy());
            default:
                String draftSelector = this.editorDraft != null ? this.editorDraft.getSelector() : null;
                KLNetworkSelector selector = this.selector;
                String text = "";
                // Text precedence: with no selector, the draft's selector is used, or "" when
                // there is none. An Unknown kind uses the raw getText. Any other kind uses
                // getValue, or "" when that is null.
                if (selector == null) {
                    if (draftSelector != null) {
                        text = draftSelector;
                    }
                } else if (selector.getKind() == KLSSIDSelectorKind.Unknown) {
                    text = selector.getText();
                } else {
                    String value = selector.getValue();
                    if (value != null) {
                        text = value;
                    }
                }
                return SnapshotStateKt.mutableStateOf(text, SnapshotStateKt.structuralEqualityPolicy());
        }
    }
}
