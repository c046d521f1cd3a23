/*
 * Stores up to three object arguments, one int and a mode number at construction, and makes one of
 * six calls only when invoke() runs, so the work can be passed around as a ci.a_2 value. Modes 0
 * to 3 pass the stored values to static methods of the SSR adapter, the DNS server and the policy
 * socket. Mode 4 writes the string and the int into two v0_2 holders. Any other mode removes one
 * entry from a list and hands a changed draft to a callback. The two typed constructors fix the
 * mode at 3 and 5 and put each argument in the slot that branch reads.
 */
package com.CalreZa.KLNEKit.AdapterSocket.UDP;

import com.CalreZa.KLNEKit.DNS.Service.KLDNSUDPServer;
import com.CalreZa.KLNEKit.RawSocket.UDP.KLPolicyUDPSocket;
import com.CalreZa.KLNEKit.RawSocket.UDP.KLUDPSocket;

import java.util.ArrayList;

import app.converter.StructuredConfigurationDraft;

import nh.x_2;

import u0.v0_2;

// mode selects which deferred call invoke() performs with the stored arguments
public final class DeferredInvoker implements ci.a_2 {
    public final Object firstArg;
    public final Object secondArg;
    /**
     * Serves as index, port or position depending on mode; in the default branch it is the list
     * index removed, so it must lie inside that list or ArrayList.remove throws
     * IndexOutOfBoundsException.
     */
    public final int index;
    public final Object thirdArg;
    public final int mode;

    public DeferredInvoker(Object firstArg, Object secondArg, int index, Object thirdArg, int mode) {
        this.mode = mode;
        this.firstArg = firstArg;
        this.index = index;
        this.secondArg = secondArg;
        this.thirdArg = thirdArg;
    }

    @Override
    public final Object invoke() {
        switch (this.mode) {
            case 0:
                return KLSSRUDPAdapter.sendDatagram((KLSSRUDPAdapter) this.firstArg, this.index, (byte[]) this.secondArg, (KLUDPSocket) this.thirdArg);
            case 1:
                return KLDNSUDPServer.sendRequest((String) this.firstArg, this.index, (KLDNSUDPServer) this.secondArg, (ci.c_2) this.thirdArg);
            case 2:
                return KLDNSUDPServer.handleResponse((String) this.firstArg, this.index, (KLDNSUDPServer) this.secondArg, (KLUDPSocket) this.thirdArg);
            case 3:
                // Mode 3 keeps the address string in thirdArg and the data in secondArg, which is
                // why the arguments are read in this crossed order.
                return KLPolicyUDPSocket.sendDatagramTo((KLPolicyUDPSocket) this.firstArg, (String) this.thirdArg, this.index, (byte[]) this.secondArg);
            // Mode 4 makes no outside call: the first v0_2 holder receives the string and the
            // second receives the int.
            case 4:
                ((v0_2) this.secondArg).setValue((String) this.firstArg);
                ((v0_2) this.thirdArg).setValue(this.index);
                return x_2.a;
            default: {
                ci.c_2 callback = (ci.c_2) this.firstArg;
                StructuredConfigurationDraft draft = (StructuredConfigurationDraft) this.secondArg;
                // The entry is removed from the list returned by oh.m_2.n0, not by calling remove
                // on thirdArg itself.
                ArrayList mutable = oh.m_2.n0((ArrayList) this.thirdArg);
                mutable.remove(this.index);
                // The remaining entries are joined with newline characters and passed to
                // copy$default as one field value, and the callback receives the resulting draft.
                callback.invoke(StructuredConfigurationDraft.copy$default(draft, null, false, false, false, false, false, null, null, null, false, null, null,
                        null, null, null, null, null, null, null, null, null, null, false, false, false, null,
                        false, null, null, null, null, null, null, null, null, null, null, null, null, false, false,
                        false, false, false, false, false, false, false, false, null, null, false, false, null,
                        null, null, false, null, false, null, null, null, false, false, false, null, false, null,
                        null, null, false, false, null, null, null, null, false, false, null, null, null, null,
                        null, null, null, null, null, null, null, oh.m_2.P(mutable, "\n", null, null, null, 62), null,
                        -1, -1, 201326591));
                return x_2.a;
            }
        }
    }

    /**
     * Fixes mode 3 and stores the socket, data, address and port in the slots that case 3 reads.
     */
    public DeferredInvoker(KLPolicyUDPSocket udpSocket, String from, int port, byte[] data) {
        this.mode = 3;
        this.firstArg = udpSocket;
        this.thirdArg = from;
        this.index = port;
        this.secondArg = data;
    }

    /**
     * Fixes mode 5, which reaches the default branch; position is the index that invoke() removes
     * from draftList.
     */
    public DeferredInvoker(ci.c_2 update, StructuredConfigurationDraft state, ArrayList draftList, int position) {
        this.mode = 5;
        this.firstArg = update;
        this.secondArg = state;
        this.thirdArg = draftList;
        this.index = position;
    }
}
