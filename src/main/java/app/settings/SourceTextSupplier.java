package app.settings;

import app.editor.HostDnsEditorDraft;

/**
 * Supplies the starting text for one draft field. Mode 0 reads mode, mode 1 reads domain, and any
 * other mode reads value.
 */
public final class SourceTextSupplier implements ci.Function0 {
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
                return u0.b_2.u((hostDnsEditorDraft2 == null || (hostDnsEditorDraft = hostDnsEditorDraft2.mode) == null) ? "local" : hostDnsEditorDraft);
            case 1:
                HostDnsEditorDraft hostDnsEditorDraft3 = source;
                String hostDnsEditorDraft4 = hostDnsEditorDraft3 != null ? hostDnsEditorDraft3.domain : null;
                if (hostDnsEditorDraft4 == null) {
                    hostDnsEditorDraft4 = "";
                }
                return u0.b_2.u(hostDnsEditorDraft4);
            default:
                HostDnsEditorDraft hostDnsEditorDraft5 = source;
                String hostDnsEditorDraft6 = hostDnsEditorDraft5 != null ? hostDnsEditorDraft5.value : null;
                if (hostDnsEditorDraft6 == null) {
                    hostDnsEditorDraft6 = "";
                }
                return u0.b_2.u(hostDnsEditorDraft6);
        }
    }
}
