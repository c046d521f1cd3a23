package app.settings;

import app.editor.SsidSuspendEditorDraft;

import androidx.compose.runtime.SnapshotStateKt;
import kotlin.jvm.functions.Function0;

/**
 * Supplies the starting value of one suspend rule field, chosen by kind. A null rule gives the
 * defaults below.
 */
public final class RuleValueSupplier implements Function0<Object> {
	public final SsidSuspendEditorDraft rule;
	public final int kind;
	
	public RuleValueSupplier(SsidSuspendEditorDraft rule, int kind) {
		this.kind = kind;
		this.rule = rule;
	}
	
	@Override
	public Object invoke() {
		String ndsS = null;
		String sds = null;
		Object snapshot;
		
		switch (kind) {
		  case 0:
			  // With no rule, both suspend flags default to true.
			  snapshot = SnapshotStateKt.mutableStateOf(rule != null ? rule.getSuspend() : true, SnapshotStateKt.structuralEqualityPolicy());
			  break;
		    
		  case 1:
		    snapshot = SnapshotStateKt.mutableStateOf(rule != null ? rule.getSuspendSpecified() : true, SnapshotStateKt.structuralEqualityPolicy());
		    break;
		    
		  case 2:
		    if (rule != null) {
		      sds = rule.getDnsServers();
		    }
		    if (sds == null) {
		      sds = "";
		    }
		    snapshot = SnapshotStateKt.mutableStateOf(sds, SnapshotStateKt.structuralEqualityPolicy());
		    break;
		    
		  default:
		    // Every kind above 2 reads the encrypted DNS servers. A missing value becomes the
		    // empty string, as in kind 2.
		    if (rule != null) {
		      ndsS = rule.getEncryptedDNSServers();
		    }
		    if (ndsS == null) {
		      ndsS = "";
		    }
		    snapshot = SnapshotStateKt.mutableStateOf(ndsS, SnapshotStateKt.structuralEqualityPolicy());
		    break;
		}
		
		return snapshot;
	}
}
