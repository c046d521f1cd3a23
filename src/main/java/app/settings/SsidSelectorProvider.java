package app.settings;

import app.editor.SsidSuspendEditorDraft;
import com.CalreZa.KLNEKit.Configurations.Rules.KLNetworkSelector;
import com.CalreZa.KLNEKit.Configurations.Rules.KLSSIDSelectorKind;
import androidx.compose.runtime.SnapshotStateKt;
import kotlin.jvm.functions.Function0;

/**
 * Seeds the SSID editor's kind and text. A selector, when present, wins over the draft's selector
 * string.
 */
public final class SsidSelectorProvider implements Function0<Object> {
    public final int variant;
    public final KLNetworkSelector selector;
    public final SsidSuspendEditorDraft editorDraft;

    public SsidSelectorProvider(KLNetworkSelector kLNetworkSelector, SsidSuspendEditorDraft ssidSuspendEditorDraft, int i) {
        this.variant = i;
        this.selector = kLNetworkSelector;
        this.editorDraft = ssidSuspendEditorDraft;
    }

    @Override
    public final Object invoke() {
        switch (this.variant) {
            case 0:
                SsidSuspendEditorDraft ssidSuspendEditorDraft = this.editorDraft;
                // The draft string is null when there is no draft and is passed on as is.
                return SnapshotStateKt.mutableStateOf(NetworkSelectorDialogKt.selectorKindName(this.selector, ssidSuspendEditorDraft != null ? ssidSuspendEditorDraft.getSelector() : null), SnapshotStateKt.structuralEqualityPolicy());
            default:
                SsidSuspendEditorDraft ssidSuspendEditorDraft2 = this.editorDraft;
                String str = ssidSuspendEditorDraft2 != null ? ssidSuspendEditorDraft2.getSelector() : null;
                KLNetworkSelector kLNetworkSelector = this.selector;
                String strText = "";
                // Without a selector the draft string is used, or "" when both are absent.
                if (kLNetworkSelector == null) {
                    if (str != null) {
                        strText = str;
                    }
                } else if (kLNetworkSelector.getKind() == KLSSIDSelectorKind.Unknown) {
                    strText = kLNetworkSelector.getText();
                } else {
                    String value = kLNetworkSelector.getValue();
                    if (value != null) {
                        strText = value;
                    }
                }
                return SnapshotStateKt.mutableStateOf(strText, SnapshotStateKt.structuralEqualityPolicy());
        }
    }
}
