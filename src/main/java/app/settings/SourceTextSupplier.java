/*
 * Function0 that creates a fresh MutableState with structural equality, seeded from the draft.
 * Mode 0 uses its mode text, mode 1 its domain, and any other mode its value. A null draft or a
 * null field gives the default: "local" for mode 0 and an empty string otherwise.
 */
package app.settings;

import androidx.compose.runtime.SnapshotStateKt;
import app.editor.HostDnsEditorDraft;
import kotlin.jvm.functions.Function0;

public final class SourceTextSupplier implements Function0<Object> {
    public final int mode;
    public final HostDnsEditorDraft source;

    public SourceTextSupplier(HostDnsEditorDraft source, int mode) {
        this.mode = mode;
        this.source = source;
    }

    @Override
    public final Object invoke() {
        String draftMode;
        switch (this.mode) {
            case 0:
                // For example, a draft whose getMode() returns null still yields "local", the same
                // as a null draft.
                return SnapshotStateKt.mutableStateOf((source == null || (draftMode = source.getMode()) == null) ? "local" : draftMode, SnapshotStateKt.structuralEqualityPolicy());
            case 1:
                String domain = source != null ? source.getDomain() : null;
                if (domain == null) {
                    domain = "";
                }
                return SnapshotStateKt.mutableStateOf(domain, SnapshotStateKt.structuralEqualityPolicy());
            default:
                String value = source != null ? source.getValue() : null;
                if (value == null) {
                    value = "";
                }
                return SnapshotStateKt.mutableStateOf(value, SnapshotStateKt.structuralEqualityPolicy());
        }
    }
}
