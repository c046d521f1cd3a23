/*
 * Routes a one-argument call to one of thirty helpers chosen by kind. Kinds 0 to 19 pass a Map of
 * arguments to a KLMCPTools operation and return its result. Higher kinds reach helpers in
 * controller, diagnostics, scripting and HTTP/3 classes. The instance holds only kind, so whoever
 * builds it must pass the argument type its kind casts to.
 */
package com.CalreZa.KLNEKit.Control.MCP;

import com.CalreZa.KLNEKit.Configurations.KLSJSScript;
import com.CalreZa.KLNEKit.Controller.KLControlCredentialPass;
import com.CalreZa.KLNEKit.Controller.KLControllerServer;
import com.CalreZa.KLNEKit.Controller.KLDiagnosticBundle;
import com.CalreZa.KLNEKit.JavaScript.KLSJSNetworkInfo;
import com.CalreZa.KLNEKit.JavaScript.KLSJSPersistentStore;
import com.CalreZa.KLNEKit.JavaScript.KLSJSScriptManager;
import com.CalreZa.KLNEKit.Network.HTTP3.KLURLSessionHTTP3Pool;

import java.util.Map;

public final class KLMCPServiceMapDispatcher implements ci.c_2 {
	public final int kind;

	public KLMCPServiceMapDispatcher(int i) {
		this.kind = i;
	}

	@Override
	public final Object invoke(Object arg) {
		switch (this.kind) {
			case 0:
				return KLMCPTools.selectPolicy((Map) arg);
			case 1:
				return KLMCPTools.setFeature((Map) arg);
			case 2:
				return KLMCPTools.flushDns((Map) arg);
			case 3:
				return KLMCPTools.killConnection((Map) arg);
			case 4:
				return KLMCPTools.addMitmHost((Map) arg);
			case 5:
				return KLMCPTools.removeMitmHost((Map) arg);
			case 6:
				return KLMCPTools.addRewrite((Map) arg);
			case 7:
				return KLMCPTools.getPolicy((Map) arg);
			case 8:
				return KLMCPTools.runScript((Map) arg);
			case 9:
				return KLMCPTools.listRules((Map) arg);
			case 10:
				return KLMCPTools.getLogs((Map) arg);
			case 11:
				return KLMCPTools.matchRule((Map) arg);
			case 12:
				return KLMCPTools.listUserRules((Map) arg);
			case 13:
				return KLMCPTools.listConnections((Map) arg);
			case 14:
				return KLMCPTools.getConnection((Map) arg);
			case 15:
				return KLMCPTools.getEvents((Map) arg);
			case 16:
				return KLMCPTools.listDnsCache((Map) arg);
			case 17:
				return KLMCPTools.queryDns((Map) arg);
			case 18:
				return KLMCPTools.geoipLookup((Map) arg);
			case 19:
				return KLMCPTools.getProfile((Map) arg);
			case 20:
				// Argument types vary from here: String for 20, 21, 23 and 25, Byte for 22 and 26,
				// a Map again for 24, KLSJSScript for 27 and 28, and Throwable for the rest.
				return KLControlCredentialPass.sanitizeForDiagnostics((String) arg);
			case 21:
				return KLControlCredentialPass.profileText((String) arg);
			case 22:
				// Needs a boxed Byte; an Integer fails the cast.
				return KLControllerServer.byteToHex((Byte) arg);
			case 23:
				return KLDiagnosticBundle.indentLine((String) arg);
			case 24:
				return KLDiagnosticBundle.formatLogLine((Map) arg);
			case 25:
				return ((KLSJSNetworkInfo.Companion) null).parseNameserver((String) arg);
			case 26:
				return ((KLSJSPersistentStore.Companion) null).hexByte((Byte) arg);
			case 27:
				return KLSJSScriptManager.describeScript((KLSJSScript) arg);
			case 28:
				return KLSJSScriptManager.scriptIdentifier((KLSJSScript) arg);
			// Kind 29 and any value outside 0 to 28 treat the argument as a Throwable for
			// KLURLSessionHTTP3Pool.unwrapCause.
			default:
				return KLURLSessionHTTP3Pool.unwrapCause((Throwable) arg);
		}
	}
}
