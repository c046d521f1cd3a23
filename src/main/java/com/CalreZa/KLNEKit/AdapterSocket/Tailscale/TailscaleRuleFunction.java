/*
 * Captures three objects and an int so that a single later argument can complete one of four
 * calls. These are a DNS exchange over DoH through exit DNS, two kinds of recursive rule-file line
 * handling, and nested-read bookkeeping. Each branch casts the captured fields to the types it
 * needs, so a kind that does not match the captures throws ClassCastException.
 */
package com.CalreZa.KLNEKit.AdapterSocket.Tailscale;

import ci.c_2;

import com.CalreZa.KLNEKit.Utils.KLRuleFileReader;

import java.io.File;
import java.util.List;
import java.util.Set;

// One-argument callback over three captured values and an int; kind selects the action.
public final class TailscaleRuleFunction implements c_2 {
    public final int kind;
    public final Object first;
    public final Object second;
    public final int limit;
    public final Object third;

    /**
     * The two overloads differ in where the int sits. Here it is the third argument, and kind 0
     * passes it to exchangeViaDoH as the query timeout in milliseconds.
     */
    public TailscaleRuleFunction(Object exitDns, Object dohUrl, int queryTimeoutMs, Object routeOptions, int kindMarker) {
        this.kind = kindMarker;
        this.first = exitDns;
        this.second = dohUrl;
        this.limit = queryTimeoutMs;
        this.third = routeOptions;
    }

    /**
     * Here the int comes fourth. The rule-file branches pass it on as their int argument, and the
     * default branch uses it as the starting version.
     */
    public TailscaleRuleFunction(Object first, Object second, Object third, int limit, int kindMarker) {
        this.kind = kindMarker;
        this.first = first;
        this.second = second;
        this.third = third;
        this.limit = limit;
    }

    @Override
    public final Object invoke(Object result) {
        switch (kind) {
            case 0:
                KLTailscaleExitDNS exitDns = (KLTailscaleExitDNS) first;
                String dohUrl = (String) second;
                KLTailscaleRouteOptions options = (KLTailscaleRouteOptions) third;
                return KLTailscaleExitDNS.exchangeViaDoH(exitDns, dohUrl, limit, options, (byte[]) result);
            case 1:
                return KLRuleFileReader.handleRecursiveLine((File) first, (List) second, (Set) third, limit, (String) result);
            case 2:
                File file = (File) first;
                Set visitedUrls = (Set) second;
                c_2 policyUrlCallback = (c_2) third;
                String currentUrl = (String) result;
                return KLRuleFileReader.handleRecursiveCallbackLine(file, visitedUrls, limit, policyUrlCallback, currentUrl);
            default:
                // Records the nesting level at which a state object was read during a derived state calculation.
                u0.c0_2 parent = (u0.c0_2) first;
                c1.g_2 aggregateValue = (c1.g_2) second;
                q.e0_2 observed = (q.e0_2) third;
                int version0 = limit;
                Object value = result;
                // A read of the parent object itself is rejected before any bookkeeping happens.
                if (value == parent) {
                    throw new IllegalStateException(
                            "A derived state calculation cannot read itself");
                }
                // Only values of type e1.d0_2 are recorded; any other value goes straight to the
                // return.
                if (value instanceof e1.d0_2) {
                    // The stored level is the smaller of this distance and any earlier one.
                    // Example: aggregateValue.a at 5 and limit 3 give 2. If an entry already holds
                    // 1, min keeps 1. With no entry, Integer.MAX_VALUE lets 2 win.
                    int sequence = aggregateValue.a - version0;
                    int existing = observed.d(value);
                    int existingValue = existing >= 0 ? observed.c[existing] : Integer.MAX_VALUE;
                    observed.g(Math.min(sequence, existingValue), value);
                }
                return nh.x_2.a;
        }
    }
}
