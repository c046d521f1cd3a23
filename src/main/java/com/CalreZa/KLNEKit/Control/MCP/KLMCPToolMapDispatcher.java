/*
 * Routes a one-argument call to one of thirty KLMCPTools operations chosen by kind, passing the
 * argument as a Map and returning the tool's result as is. KLMCPServiceMapDispatcher covers other
 * tools with the same kind-indexed pattern. Each instance serves the one tool chosen when it is
 * built.
 */
package com.CalreZa.KLNEKit.Control.MCP;

import java.util.Map;

public final class KLMCPToolMapDispatcher implements ci.c_2 {
	/**
	 * Values 0 to 28 select their own tool; any other value, negatives included, runs getStatus,
	 * so an unmatched kind does not fail but reports status.
	 */
	public final int kind;

	public KLMCPToolMapDispatcher(int i) {
		this.kind = i;
	}

	@Override
	public final Object invoke(Object arg) {
		switch (this.kind) {
			// Every branch casts the argument to Map, so a non-Map argument throws
			// ClassCastException before the tool runs, while null reaches the tool as is.
			case 0:
				return KLMCPTools.getProfileSection((Map) arg);
			case 1:
				return KLMCPTools.replaceProfileSection((Map) arg);
			case 2:
				return KLMCPTools.listModules((Map) arg);
			case 3:
				return KLMCPTools.updateModule((Map) arg);
			case 4:
				return KLMCPTools.getModule((Map) arg);
			case 5:
				return KLMCPTools.setModulesEnabled((Map) arg);
			case 6:
				return KLMCPTools.testPolicy((Map) arg);
			case 7:
				return KLMCPTools.testPolicies((Map) arg);
			case 8:
				return KLMCPTools.pingHost((Map) arg);
			case 9:
				return KLMCPTools.egressProbe((Map) arg);
			case 10:
				return KLMCPTools.internetTest((Map) arg);
			case 11:
				return KLMCPTools.runDiagnostics((Map) arg);
			case 12:
				return KLMCPTools.watchEvents((Map) arg);
			case 13:
				return KLMCPTools.editUserRules((Map) arg);
			case 14:
				return KLMCPTools.getTraffic((Map) arg);
			case 15:
				return KLMCPTools.removeRewrite((Map) arg);
			case 16:
				return KLMCPTools.listExternalResources((Map) arg);
			case 17:
				return KLMCPTools.updateExternalResource((Map) arg);
			case 18:
				return KLMCPTools.reloadProfile((Map) arg);
			case 19:
				return KLMCPTools.replaceProfile((Map) arg);
			case 20:
				return KLMCPTools.validateProfile((Map) arg);
			case 21:
				return KLMCPTools.getLogLevel((Map) arg);
			case 22:
				return KLMCPTools.listScripts((Map) arg);
			case 23:
				return KLMCPTools.listRewrites((Map) arg);
			case 24:
				return KLMCPTools.listMitmHosts((Map) arg);
			case 25:
				return KLMCPTools.listPolicies((Map) arg);
			case 26:
				return KLMCPTools.getTailscale((Map) arg);
			case 27:
				return KLMCPTools.setLogLevel((Map) arg);
			case 28:
				return KLMCPTools.setOutboundMode((Map) arg);
			default:
				return KLMCPTools.getStatus((Map) arg);
		}
	}
}
