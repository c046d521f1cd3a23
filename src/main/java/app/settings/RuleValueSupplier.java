/*
 * Creates the starting Compose state for one field of a suspend-rule draft, chosen by kind. It
 * uses structural equality, so setting an equal value later does not count as a change.
 */
package app.settings;

import app.editor.SsidSuspendEditorDraft;

import androidx.compose.runtime.SnapshotStateKt;
import kotlin.jvm.functions.Function0;

public final class RuleValueSupplier implements Function0<Object> {
	public final SsidSuspendEditorDraft rule;
	public final int kind;
	
	public RuleValueSupplier(SsidSuspendEditorDraft rule, int kind) {
		this.kind = kind;
		this.rule = rule;
	}
	
	@Override
	public Object invoke() {
		String encryptedDnsServers = null;
		String dnsServers = null;
		Object snapshot;
		
		// 0 suspend flag, 1 whether suspend is specified, 2 DNS servers; any other kind reads the
		// encrypted DNS servers. With no draft both flags start true and both server lists start
		// empty.
		switch (kind) {
		  case 0:
			  snapshot = SnapshotStateKt.mutableStateOf(rule != null ? rule.getSuspend() : true, SnapshotStateKt.structuralEqualityPolicy());
			  break;
		    
		  case 1:
		    snapshot = SnapshotStateKt.mutableStateOf(rule != null ? rule.getSuspendSpecified() : true, SnapshotStateKt.structuralEqualityPolicy());
		    break;
		    
		  case 2:
		    if (rule != null) {
		      dnsServers = rule.getDnsServers();
		    }
		    // A null server list becomes the empty string, so the state never holds null.
		    if (dnsServers == null) {
		      dnsServers = "";
		    }
		    snapshot = SnapshotStateKt.mutableStateOf(dnsServers, SnapshotStateKt.structuralEqualityPolicy());
		    break;
		    
		  default:
		    if (rule != null) {
		      encryptedDnsServers = rule.getEncryptedDNSServers();
		    }
		    if (encryptedDnsServers == null) {
		      encryptedDnsServers = "";
		    }
		    snapshot = SnapshotStateKt.mutableStateOf(encryptedDnsServers, SnapshotStateKt.structuralEqualityPolicy());
		    break;
		}
		
		return snapshot;
	}
}
