/*
 * Applies a finished Tailscale probe result to the structured editor's observable state. run
 * returns at once if the activity is destroyed; otherwise it clears the loading state and branches
 * on the result type. A Success stores its node list and, when the editor is in Tailscale mode,
 * moves it to the node-list page through RuleFormScreen.pushPageHistory. A Failure stores an error
 * message, and any other result type throws.
 */
package app.ui;

import com.CalreZa.KLNEKit.AdapterSocket.Tailscale.KLTailscaleNodeSummary;
import com.CalreZa.KLNEKit.AdapterSocket.Tailscale.KLTailscaleProbeResult;
import com.calreza.chute.ConfigurationStructuredEditorActivity;

import app.crypto.mac.EntryList;
import app.proxy.editor.EditorMode;
import b7.ComposerException;
import u0.v0_2;

import java.util.List;

public final class TailscaleProbeRunnable implements Runnable {
    public final ConfigurationStructuredEditorActivity activity;
    public final KLTailscaleProbeResult probeResult;
    public final v0_2 loadingState;
    public final v0_2 nodesState;
    public final v0_2 modeState;
    /**
     * Passed through to pushPageHistory as its first argument; run itself does not branch on it.
     */
    public final boolean forceRefresh;
    public final ConfigurationStructuredEditorActivity editorActivity;
    public final EntryList scope;
    public final v0_2 selectedNodeState;
    public final v0_2 statusState;
    public final v0_2 errorState;
    public final v0_2 loadingFlag;
    public final v0_2 errorMessageState;

    public TailscaleProbeRunnable(ConfigurationStructuredEditorActivity activity, KLTailscaleProbeResult probeResult, v0_2 loadingState, v0_2 nodesState, v0_2 modeState, boolean forceRefresh, ConfigurationStructuredEditorActivity editorActivity, EntryList scope, v0_2 selectedNodeState, v0_2 statusState, v0_2 errorState, v0_2 loadingFlag, v0_2 errorMessageState) {
        this.activity = activity;
        this.probeResult = probeResult;
        this.loadingState = loadingState;
        this.nodesState = nodesState;
        this.modeState = modeState;
        this.forceRefresh = forceRefresh;
        this.editorActivity = editorActivity;
        this.scope = scope;
        this.selectedNodeState = selectedNodeState;
        this.statusState = statusState;
        this.errorState = errorState;
        this.loadingFlag = loadingFlag;
        this.errorMessageState = errorMessageState;
    }

    @Override // java.lang.Runnable
    public final void run() {
        // A destroyed activity leaves every state untouched, loadingState included, so nothing is
        // written once the screen is gone.
        if (this.activity.isDestroyed()) {
            return;
        }
        this.loadingState.setValue(Boolean.FALSE);
        KLTailscaleProbeResult result = this.probeResult;
        if (result instanceof KLTailscaleProbeResult.Success) {
            KLTailscaleProbeResult.Success success = (KLTailscaleProbeResult.Success) result;
            List<KLTailscaleNodeSummary> nodes = success.getNodes();
            // Nodes are stored before the mode check, so the list is updated even when the editor
            // is no longer in Tailscale mode.
            this.nodesState.setValue(nodes);
            // Compares by identity with the enum constant; in any other mode run stops after
            // storing the nodes.
            if (this.modeState.getValue() == EditorMode.Tailscale) {
                EditorMode mode = EditorMode.TailscaleNodes;
                boolean refresh = this.forceRefresh;
                ConfigurationStructuredEditorActivity editor = this.editorActivity;
                EntryList entryList = this.scope;
                v0_2 selectedNode = this.selectedNodeState;
                v0_2 currentMode = this.modeState;
                v0_2 status = this.statusState;
                v0_2 error = this.errorState;
                v0_2 loading = this.loadingFlag;
                KLTailscaleNodeSummary node = null;
                RuleFormScreen.pushPageHistory(refresh, editor, entryList, selectedNode, currentMode, status, error, loading, mode, node);
                return;
            }
            return;
        }
        if (result instanceof KLTailscaleProbeResult.Failure) {
            KLTailscaleProbeResult.Failure failure = (KLTailscaleProbeResult.Failure) result;
            String message = failure.getError().getMessage();
            // An exception without a message falls back to toString(), which includes the class
            // name, so this path never writes null to errorMessageState.
            if (message == null) {
                message = failure.getError().toString();
            }
            this.errorMessageState.setValue(message);
            return;
        }
        // Reached only when the result is neither Success nor Failure, including a null result,
        // since instanceof is false for null.
        throw new ComposerException(false, 10);
    }
}
