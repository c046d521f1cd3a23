/*
 * One class serves three unrelated callbacks, each fed by its own constructor. The first
 * constructor supports building a proxied QUIC datagram socket for an address. The second supports
 * adding a chunked cost to a running counter for each span. The third supports handing a tunnel
 * test result to KLControllerServer.groupTestRoute2. The four fields are shared slots whose types
 * depend on the constructor, and each callback method casts them back to the types its constructor
 * stored. A method called on an instance whose stored objects are not of the types that method
 * expects fails with ClassCastException.
 */
package com.CalreZa.KLNEKit.Controller;

import com.CalreZa.KLNEKit.AdapterSocket.Factory.KLAdapterFactory;
import com.CalreZa.KLNEKit.AdapterSocket.Factory.KLAdapterTestTunnelCompletion;
import com.CalreZa.KLNEKit.AdapterSocket.Factory.KLAdapterTestTunnelResult;
import com.CalreZa.KLNEKit.RawSocket.QUIC.KLKwikQUICSocket;

import transport.TransportCallback;

import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import actions.FlushAction;

import spans.RejectionCounterFunction;
import spans.Span;

import options.OptionStringAppender;

import counters.FlushRunnable;

import sources.SpanSource;

public final class TunnelCompletionHandler implements KLAdapterTestTunnelCompletion, OptionStringAppender, RejectionCounterFunction {
    public final Object target;
    public final Object payload;
    /**
     * In the cost callback this is the chunk size; in the other two callbacks it is passed
     * straight through as an int argument.
     */
    public final int limit;
    public final Object extra;

    public TunnelCompletionHandler(KLAdapterFactory target, String payload, int limit, KLKwikQUICSocket extra) {
        this.target = target;
        this.payload = payload;
        this.limit = limit;
        this.extra = extra;
    }

    public TunnelCompletionHandler(TransportCallback transport, FlushAction action, FlushRunnable counter, int limit) {
        this.payload = transport;
        this.target = action;
        this.extra = counter;
        this.limit = limit;
    }

    public TunnelCompletionHandler(Map[] payload, int limit, KLAdapterFactory target, CountDownLatch extra) {
        this.payload = payload;
        this.limit = limit;
        this.target = target;
        this.extra = extra;
    }

    @Override
    public DatagramSocket openSocket(InetAddress address) {
        KLAdapterFactory factory = (KLAdapterFactory) this.target;
        String name = (String) this.payload;
        KLKwikQUICSocket socket = (KLKwikQUICSocket) this.extra;
        return KLKwikQUICSocket.createProxiedDatagramSocket(factory, name, this.limit, socket, address);
    }

    @Override
    public void accumulateCost(int index, Span span, SpanSource source) {
        TransportCallback transport = (TransportCallback) this.payload;
        FlushAction action = (FlushAction) this.target;
        FlushRunnable counter = (FlushRunnable) this.extra;
        // Rounds the measured cost of the span from start to end up to a whole number before the
        // int cast, so 2.1 becomes 3.
        int cost = (int) Math.ceil(transport.measure(span.start, span.end, action));
        // The division is done in double (cost * 1.0) so the fraction survives for ceil; with
        // integer division 250 / 100 would give 2 and lose the partial chunk. Worked example: cost
        // 250 with limit 100 gives ceil(2.5) = 3 added to previous, while cost 0 or any negative
        // cost still adds 1 because of the max. The sum is truncated to int on assignment.
        double previous = counter.value;
        // Adds at least one unit, or the cost split into chunks of limit.
        counter.value = (int) (Math.max(1.0, Math.ceil(cost * 1.0 / this.limit)) + previous);
    }

    @Override
    public void complete(KLAdapterTestTunnelResult result) {
        Map[] maps = (Map[]) this.payload;
        KLAdapterFactory factory = (KLAdapterFactory) this.target;
        CountDownLatch latch = (CountDownLatch) this.extra;
        // Delegates entirely, combining the result with the map array, limit, factory and latch
        // captured at construction.
        KLControllerServer.groupTestRoute2(maps, this.limit, factory, latch, result);
    }
}
