/*
 * Defers one of five KLDNSManager calls that each take two arguments, held in value and subject
 * and cast back in invoke() according to kind.
 */
package com.CalreZa.KLNEKit.DNS;

import com.CalreZa.KLNEKit.JavaScript.ScriptExecutionResult;

import di.a_2;

import java.io.Serializable;

public final class DnsResultDispatch implements a_2 {
    // Selects which KLDNSManager call invoke() makes.
    public final int kind;
    public final Object value;
    public final Object subject;

    /**
     * value must still match the cast for the chosen kind, for example a byte[] for kind 0 and a
     * String for kinds 3 and 4.
     */
    public DnsResultDispatch(int kind, Serializable value, Object subject) {
        this.kind = kind;
        this.value = value;
        this.subject = subject;
    }

    /**
     * kind is supplied by the caller, and subject here is always a KLLocalRedirect, which only
     * kinds 0 to 2 expect.
     */
    public DnsResultDispatch(KLDNSManager.KLLocalRedirect redirect, Object value, int kind) {
        this.kind = kind;
        this.subject = redirect;
        this.value = value;
    }

    @Override
    public final Object invoke() {
        switch (this.kind) {
            case 0:
                return KLDNSManager.processDNSResponseBytes((byte[]) this.value, (KLDNSManager.KLLocalRedirect) this.subject);
            case 1:
                return KLDNSManager.queryDNSRequestAnswer((KLDNSManager.KLLocalRedirect) this.subject, (KLDNSManager.DNSScriptOutcome.Answer) this.value);
            case 2:
                return KLDNSManager.dispatchRedirectOutcome((KLDNSManager.KLLocalRedirect) this.subject, (RedirectOutcome) this.value);
            case 3:
                return KLDNSManager.sendDataToRequest((String) this.value, (KLDNSManager.KLLocalDNSRequest) this.subject);
            // Kind 4 and any other unmatched value.
            default:
                return KLDNSManager.dnsScriptRunFor2((String) this.value, (ScriptExecutionResult) this.subject);
        }
    }
}
