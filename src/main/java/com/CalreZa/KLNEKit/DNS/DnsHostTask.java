/*
 * Captures a host rule or script server choice together with the DNS object, redirect, question,
 * name and index of one lookup, and defers one of five KLDNSManager callbacks until invoke().
 * Modes 0 to 3 cast host to KLHost and pass the arguments in the same order; any other mode casts
 * host to DNSScriptOutcome.Servers and moves the question to last place. The three constructors
 * take the same seven values in different parameter orders and store them into the same fields.
 */
package com.CalreZa.KLNEKit.DNS;

import com.CalreZa.KLNEKit.Configurations.Rules.KLHost;

import ci.Thunk;

public final class DnsHostTask implements Thunk {
    // Modes 0 to 3 take a host rule, any other value script-chosen servers.
    public final int mode;
    public final Object host;
    public final KLDNSObject value;
    public final KLDNSManager.KLLocalRedirect redirect;
    public final KLDNSQuestion question;
    public final String name;
    public final int index;

    /**
     * Always sets mode 2, so a task built here runs hostRuleResolved.
     */
    public DnsHostTask(KLHost host, KLDNSObject value, KLDNSManager.KLLocalRedirect redirect, KLDNSQuestion question, String name, int index) {
        this.mode = 2;
        this.host = host;
        this.value = value;
        this.redirect = redirect;
        this.question = question;
        this.name = name;
        this.index = index;
    }

    /**
     * Since host is typed KLHost here, mode should be 0 to 3, the branches that cast host to
     * KLHost.
     */
    public DnsHostTask(KLHost host, KLDNSQuestion question, KLDNSManager.KLLocalRedirect redirect, KLDNSObject value, String name, int index, int mode) {
        this.mode = mode;
        this.host = host;
        this.question = question;
        this.redirect = redirect;
        this.value = value;
        this.name = name;
        this.index = index;
    }

    /**
     * Takes host as Object for the script branch, which casts it to DNSScriptOutcome.Servers; with
     * mode 0 to 3 the value must instead be a KLHost.
     */
    public DnsHostTask(Object host, KLDNSObject value, KLDNSManager.KLLocalRedirect redirect, String name, int index, KLDNSQuestion question, int mode) {
        this.mode = mode;
        this.host = host;
        this.value = value;
        this.redirect = redirect;
        this.name = name;
        this.index = index;
        this.question = question;
    }

    @Override
    public final Object invoke() {
        switch (this.mode) {
            default:
                return KLDNSManager.scriptServersSelected((KLDNSManager.DNSScriptOutcome.Servers)this.host, this.value, this.redirect, this.name, this.index, this.question);
            case 0:
                return KLDNSManager.hostRuleMatched((KLHost)this.host, this.value, this.redirect, this.question, this.name, this.index);
            case 1:
                return KLDNSManager.hostRuleApplied((KLHost)this.host, this.value, this.redirect, this.question, this.name, this.index);
            case 2:
                return KLDNSManager.hostRuleResolved((KLHost)this.host, this.value, this.redirect, this.question, this.name, this.index);
            case 3:
                return KLDNSManager.hostRuleSkipped((KLHost)this.host, this.value, this.redirect, this.question, this.name, this.index);
        }
    }
}
