package app.settings;

import app.editor.SsidSuspendEditorDraft;

import kotlin.jvm.functions.Function0;

/**
 * Supplies the starting value of one suspend rule field, chosen by kind. A null rule gives the
 * defaults below.
 */
public final class RuleValueSupplier implements Function0 {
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
			  snapshot = u0.b_2.u(rule != null ? rule.suspend : true);
			  break;
		    
		  case 1:
		    snapshot = u0.b_2.u(rule != null ? rule.suspendSpecified : true);
		    break;
		    
		  case 2:
		    if (rule != null) {
		      sds = rule.dnsServers;
		    }
		    if (sds == null) {
		      sds = "";
		    }
		    snapshot = u0.b_2.u(sds);
		    break;
		    
		  default:
		    // Every kind above 2 reads the encrypted DNS servers. A missing value becomes the
		    // empty string, as in kind 2.
		    if (rule != null) {
		      ndsS = rule.encryptedDNSServers;
		    }
		    if (ndsS == null) {
		      ndsS = "";
		    }
		    snapshot = u0.b_2.u(ndsS);
		    break;
		}
		
		return snapshot;
	}
}
