/*
 * Stores the arguments of one of three deferred calls in loosely typed fields, and invoke() casts
 * them back and makes that call. Each constructor fixes caseId: the one taking a
 * KLDirectUDPAdapter sets 0, the one taking a Throwable sets 1, and the one taking a ci.a_2 sets
 * 2. Field names do not describe every case, so the matching constructor is the guide to which
 * argument sits in which field.
 */
package com.CalreZa.KLNEKit.AdapterSocket.UDP;

import com.CalreZa.KLNEKit.RawSocket.UDP.KLUDPSocket;
import com.CalreZa.KLNEKit.Utils.KLEgressIPDetector;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import nh.x_2;

import u0.v0_2;

public final class UDPDeferredTask implements ci.a_2 {
    public final Object callback;
    public final int count;
    public final int caseId;
    public final Object bytesOrState;
    public final Object list;
    public final Object payload;
    public final Serializable label;

    /**
     * For case 1, callback holds the Throwable, list the endpoints, payload the ci.e_2 handler,
     * label the name and bytesOrState the bytes, all passed on to
     * KLEgressIPDetector.handleEndpointResult.
     */
    public UDPDeferredTask(int count, List list, ci.e_2 payload, String label, byte[] bytes, Throwable callback) {
        this.caseId = 1;
        this.callback = callback;
        this.bytesOrState = bytes;
        this.count = count;
        this.list = list;
        this.payload = payload;
        this.label = label;
    }

    public UDPDeferredTask(ci.a_2 callback, nh.i label, v0_2 list, v0_2 payload, v0_2 bytesOrState, int count) {
        this.caseId = 2;
        this.callback = callback;
        this.label = label;
        this.list = list;
        this.payload = payload;
        this.bytesOrState = bytesOrState;
        this.count = count;
    }

    public UDPDeferredTask(KLDirectUDPAdapter callback, String label, KLUDPSocket payload, byte[] bytes, String list, int count) {
        this.caseId = 0;
        this.callback = callback;
        this.label = label;
        this.payload = payload;
        this.bytesOrState = bytes;
        this.list = list;
        this.count = count;
    }

    @Override
    public final Object invoke() {
        switch (this.caseId) {
            case 0: return KLDirectUDPAdapter.deliverReceivedData((KLDirectUDPAdapter) this.callback, (String) this.label, (KLUDPSocket) this.payload, (byte[]) this.bytesOrState, (String) this.list, this.count);
            case 1: {
                Throwable error = (Throwable) this.callback;
                byte[] bytes = (byte[]) this.bytesOrState;
                List endpoints = (List) this.list;
                ci.e_2 handler = (ci.e_2) this.payload;
                String name = (String) this.label;
                return KLEgressIPDetector.handleEndpointResult(this.count, endpoints, handler, name, bytes, error);
            }
            // onDone runs before any state is written, so if it throws, none of the three holders
            // change.
            default: {
                ci.a_2 onDone = (ci.a_2) this.callback;
                nh.i pair = (nh.i) this.label;
                v0_2 firstState = (v0_2) this.list;
                v0_2 secondState = (v0_2) this.payload;
                v0_2 itemsState = (v0_2) this.bytesOrState;
                onDone.invoke();
                firstState.setValue((String) pair.a);
                secondState.setValue((String) pair.b);
                ArrayList items = oh.m_2.n0((List) itemsState.getValue());
                // count is an int, so ArrayList.remove(int) deletes by position, not by value; an
                // out-of-range count throws IndexOutOfBoundsException before itemsState is
                // updated.
                items.remove(this.count);
                itemsState.setValue(items);
                return x_2.a;
            }
        }
    }
}
