package app.settings;

import androidx.compose.runtime.SnapshotStateKt;
import app.editor.HostDnsEditorDraft;
import kotlin.jvm.functions.Function0;

/**
 * Supplies the starting text for one draft field. Mode 0 reads mode, mode 1 reads domain, and any
 * other mode reads value.
 */
public final class SourceTextSupplier implements Function0<Object> {
    public final int mode;
    public final HostDnsEditorDraft source;

    public SourceTextSupplier(HostDnsEditorDraft hostDnsEditorDraft, int i) {
        mode = i;
        source = hostDnsEditorDraft;
    }

    @Override
    public final Object invoke() {
        String hostDnsEditorDraft;
        switch (this.mode) {
            case 0:
                HostDnsEditorDraft hostDnsEditorDraft2 = source;
                // A null draft or a null mode yields "local". The other two fields fall back to an
                // empty string instead.
                return SnapshotStateKt.mutableStateOf((hostDnsEditorDraft2 == null || (hostDnsEditorDraft = hostDnsEditorDraft2.getMode()) == null) ? "local" : hostDnsEditorDraft, SnapshotStateKt.structuralEqualityPolicy());
            case 1:
                HostDnsEditorDraft hostDnsEditorDraft3 = source;
                String hostDnsEditorDraft4 = hostDnsEditorDraft3 != null ? hostDnsEditorDraft3.getDomain() : null;
                if (hostDnsEditorDraft4 == null) {
                    hostDnsEditorDraft4 = "";
                }
                return SnapshotStateKt.mutableStateOf(hostDnsEditorDraft4, SnapshotStateKt.structuralEqualityPolicy());
            default:
                HostDnsEditorDraft hostDnsEditorDraft5 = source;
                String hostDnsEditorDraft6 = hostDnsEditorDraft5 != null ? hostDnsEditorDraft5.getValue() : null;
                if (hostDnsEditorDraft6 == null) {
                    hostDnsEditorDraft6 = "";
                }
                return SnapshotStateKt.mutableStateOf(hostDnsEditorDraft6, SnapshotStateKt.structuralEqualityPolicy());
        }
    }
}
