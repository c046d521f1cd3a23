/*
 * Contract for a domain-set lookup: it reports whether it is usable, returns the rule line matched
 * for a host, and can be closed.
 */
package com.CalreZa.KLNEKit.Manager;

public interface KLDomainSetLookup {

    void close();

    boolean isUsable();

    String matchedRuleLineForHost(String host);

}
