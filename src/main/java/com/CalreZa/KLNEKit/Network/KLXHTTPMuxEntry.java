/*
 * Mutable bookkeeping for one HTTP/2 link in the XHTTP multiplexer: the link, whether it is still
 * connecting, its claimed slots and served sessions, and whether it is retired or has failed.
 * Waiters hold two-argument callbacks, and earlyResult holds a success flag paired with an
 * exception. No field is synchronized or volatile, so any use across threads needs locking outside
 * this class.
 */
package com.CalreZa.KLNEKit.Network;

import java.util.ArrayList;
import java.util.List;

import kotlin.jvm.functions.Function2;
import kotlin.Pair;

final class KLXHTTPMuxEntry {

    private KLXHTTPH2Link link;
    private boolean connecting;
    private int claimedSlots;
    private int servedSessions;
    /**
     * Starts as null and holds a success flag paired with an exception once set.
     */
    private Pair<Boolean, Exception> earlyResult;
    /**
     * Final, and created empty by the constructor. getWaiters() returns this same list, so changes
     * made through it affect this entry.
     */
    private final List<Function2> waiters;
    /**
     * This and failed both start false, and only their setters change them.
     */
    private boolean retired;
    private boolean failed;

    /**
     * The constructor sets link, connecting and both counters; the flags, the early result and the
     * waiter list start at their defaults.
     */
    public KLXHTTPMuxEntry(KLXHTTPH2Link link, boolean connecting, int claimedSlots, int servedSessions) {
        this.link = link;
        this.connecting = connecting;
        this.claimedSlots = claimedSlots;
        this.servedSessions = servedSessions;
        this.waiters = new ArrayList<Function2>();
    }

    public KLXHTTPH2Link getLink() {
        return link;
    }

    public void setLink(KLXHTTPH2Link link) {
        this.link = link;
    }

    public boolean getConnecting() {
        return connecting;
    }

    public void setConnecting(boolean connecting) {
        this.connecting = connecting;
    }

    public int getClaimedSlots() {
        return claimedSlots;
    }

    public void setClaimedSlots(int claimedSlots) {
        this.claimedSlots = claimedSlots;
    }

    public int getServedSessions() {
        return servedSessions;
    }

    public void setServedSessions(int servedSessions) {
        this.servedSessions = servedSessions;
    }

    public Pair<Boolean, Exception> getEarlyResult() {
        return earlyResult;
    }

    public void setEarlyResult(Pair<Boolean, Exception> earlyResult) {
        this.earlyResult = earlyResult;
    }

    public List<Function2> getWaiters() {
        return waiters;
    }

    public boolean getRetired() {
        return retired;
    }

    public void setRetired(boolean retired) {
        this.retired = retired;
    }

    public boolean getFailed() {
        return failed;
    }

    public void setFailed(boolean failed) {
        this.failed = failed;
    }
}
