/*
 * Defers one of five KLDNSManager calls until invoke() runs, holding its two arguments in plain
 * Object fields and choosing the call by mode. Each branch casts the fields to the types that call
 * takes, so the mode a caller passes must match what it stored, or the cast throws
 * ClassCastException when the task runs.
 */
package com.CalreZa.KLNEKit.DNS;

import com.CalreZa.KLNEKit.JavaScript.ScriptExecutionResult;

import ci.Thunk;

import java.io.Serializable;

public final class DnsAnswerTask implements Thunk {
    public final Object get;
    // Selects which manager call receives the two values.
    public final int mode;
    public final Object redirect;

    /**
     * Here the Serializable argument lands in redirect, so a String or byte[] fits where modes 0,
     * 3 and the default read redirect.
     */
    public DnsAnswerTask(Serializable redirect, Object get, int mode) {
        this.mode = mode;
        this.redirect = redirect;
        this.get = get;
    }

    /**
     * Takes the KLLocalRedirect first and keeps it in get, where modes 0, 1 and 2 read it.
     */
    public DnsAnswerTask(KLDNSManager.KLLocalRedirect get, Object redirect, int mode) {
        this.mode = mode;
        this.get = get;
        this.redirect = redirect;
    }

    @Override
    public final Object invoke() {
        switch (this.mode) {
            // Any mode outside 0 to 3 lands here; for example mode 7 calls describeScriptResult.
            default:
                return KLDNSManager.describeScriptResult((String)this.redirect, (ScriptExecutionResult)this.get);
            case 0:
                return KLDNSManager.describeRawAnswer((byte[])this.redirect, (KLDNSManager.KLLocalRedirect)this.get);
            case 1:
                return KLDNSManager.describeScriptAnswer((KLDNSManager.KLLocalRedirect)this.get, (KLDNSManager.DNSScriptOutcome.Answer)this.redirect);
            case 2:
                return KLDNSManager.describeRedirectObject((KLDNSManager.KLLocalRedirect)this.get, (DNSRedirectObjectSupplier)this.redirect);
            // Mode 3 breaks out and reaches the request-domain call after the switch.
            case 3:
                break;
        }
        return KLDNSManager.describeRequestDomain((String)this.redirect, (KLDNSManager.KLLocalDNSRequest)this.get);
    }
}
