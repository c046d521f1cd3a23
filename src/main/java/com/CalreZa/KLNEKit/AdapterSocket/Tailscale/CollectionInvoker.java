/*
 * One-argument c_2 callback whose constructor fixes its behaviour. The Collection constructor sets
 * kind 1, which inserts that collection into the List argument at position and returns addAll's
 * boolean. The KLTailscaleMagicSock constructor sets kind 0, which passes the sock, position and
 * the String argument to handleLine.
 */
package com.CalreZa.KLNEKit.AdapterSocket.Tailscale;

import di.c_2;

import java.util.Collection;
import java.util.List;

public final class CollectionInvoker
implements c_2 {
    public final int kind;
    public final Object target;
    public final int position;

    public CollectionInvoker(int position, Collection collection) {
        this.kind = 1;
        this.position = position;
        this.target = collection;
    }

    public CollectionInvoker(int position, KLTailscaleMagicSock sock) {
        this.kind = 0;
        this.target = sock;
        this.position = position;
    }

    @Override
    public final Object invoke(Object input) {
        switch (this.kind) {
            default: {
                int position = this.position;
                Collection collection = (Collection)this.target;
                // An indexed addAll throws IndexOutOfBoundsException when position is negative or
                // beyond the list size; position 0 on a three-element list puts the collection in
                // front.
                return ((List)input).addAll(position, collection);
            }
            case 0: 
        }
        KLTailscaleMagicSock sock = (KLTailscaleMagicSock)this.target;
        return KLTailscaleMagicSock.handleLine(sock, this.position, (String)input);
    }
}
