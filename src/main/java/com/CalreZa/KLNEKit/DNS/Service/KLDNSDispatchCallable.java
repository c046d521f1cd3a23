/*
 * Packs one deferred task into a Thunk. The constructors store an integer kind, a long time and
 * three objects. invoke switches on the kind, casts the objects to the types that branch expects,
 * and passes them with the time to a static task method. Kinds 0 to 5 cover QUIC server reads,
 * rule-set downloads, HTTP/3 reads, TCP and UDP adapter adoption and resolved UDP relays; any
 * other kind runs a timed license request. Every throwable from a branch leaves invoke unchanged,
 * including a ClassCastException from a mismatched kind.
 */
package com.CalreZa.KLNEKit.DNS.Service;

import androidx.datastore.preferences.protobuf.l_2;

import callbacks.Thunk;

import com.CalreZa.KLNEKit.AdapterSocket.Factory.KLAdapterFactory;
import com.CalreZa.KLNEKit.AdapterSocket.KLAdapterSocket;
import com.CalreZa.KLNEKit.AdapterSocket.UDP.KLBaseUDPAdapter;
import com.CalreZa.KLNEKit.Configurations.Rules.KLRule;
import com.CalreZa.KLNEKit.Manager.KLRuleSetManager;
import com.CalreZa.KLNEKit.Network.HTTP3.KLHTTP3Client;
import com.CalreZa.KLNEKit.RawSocket.QUIC.KLQUICSocket;
import com.CalreZa.KLNEKit.RawSocket.TCP.KLPolicyTCPSocket;
import com.CalreZa.KLNEKit.RawSocket.UDP.KLPolicyUDPSocket;

import java.util.Map;

import app.license.LicenseClient;

import text.StringUtils;

public final class KLDNSDispatchCallable implements Thunk {
    /**
     * Selects the branch in invoke; it must match the runtime types of target, first and second,
     * or the casts there throw.
     */
    public final int kind;
    public final long time;
    public final Object target;
    public final Object first;
    public final Object second;

    /**
     * Fixes kind to 5, whose branch reads target as the UDP socket and first and second as
     * strings, matching these parameter types.
     */
    public KLDNSDispatchCallable(long time, KLPolicyUDPSocket target, String first, String second) {
        this.kind = 5;
        this.time = time;
        this.target = target;
        this.first = first;
        this.second = second;
    }

    public KLDNSDispatchCallable(Object target, long time, Object first, Object second, int kind) {
        this.kind = kind;
        this.target = target;
        this.time = time;
        this.first = first;
        this.second = second;
    }

    /**
     * Sets the same fields as the constructor above; only the parameter order differs, so both
     * build identical objects from the same values.
     */
    public KLDNSDispatchCallable(Object target, Object first, long time, Object second, int kind) {
        this.kind = kind;
        this.target = target;
        this.first = first;
        this.time = time;
        this.second = second;
    }

    @Override
    public final Object invoke() {
        try {
            switch (this.kind) {
                case 0: {
                    return KLDNSQUICServer.handleSocketRead((KLDNSQUICServer) this.target, (KLQUICSocket) this.first, this.time, (byte[]) this.second);
                }
                case 1: {
                    KLRuleSetManager manager = (KLRuleSetManager) this.target;
                    KLRule rule = (KLRule) this.first;
                    String value = (String) this.second;
                    return KLRuleSetManager.runDownloadRuleSetTask(manager, this.time, rule, value);
                }
                case 2: {
                    return KLHTTP3Client.quicSocketDidReadStep$lambda$5((KLHTTP3Client) this.target, (KLQUICSocket) this.first, this.time, (byte[]) this.second);
                }
                case 3: {
                    KLPolicyTCPSocket socket = (KLPolicyTCPSocket) this.target;
                    KLAdapterSocket adapter = (KLAdapterSocket) this.first;
                    KLAdapterFactory factory = (KLAdapterFactory) this.second;
                    // The factory held in second is passed before the adapter held in first, so
                    // the argument order differs from the field order.
                    return KLPolicyTCPSocket.adoptAdapter(socket, this.time, factory, adapter);
                }
                case 4: {
                    KLPolicyUDPSocket socket = (KLPolicyUDPSocket) this.target;
                    KLBaseUDPAdapter adapter = (KLBaseUDPAdapter) this.first;
                    Map attributes = (Map) this.second;
                    return KLPolicyUDPSocket.adoptRelay(socket, this.time, attributes, adapter);
                }
                case 5: {
                    KLPolicyUDPSocket socket = (KLPolicyUDPSocket) this.target;
                    String host = (String) this.first;
                    String value = (String) this.second;
                    // Unlike the other branches, this one passes the time first.
                    return KLPolicyUDPSocket.adoptRelayResolved(this.time, socket, host, value);
                }
                default: {
                    LicenseClient client = (LicenseClient) this.target;
                    String token = (String) this.first;
                    Map params = (Map) this.second;
                    // Time elapsed since this task was built, read from the client's clock; the
                    // error message divides it by 1000 to report seconds.
                    long waited = ((Number) client.clock.invoke()).longValue() - this.time;
                    String response = null;
                    // Below 3000 the result stays null. At or above it, a non-blank token sends
                    // nothing and throws once the wait passes 25000; for example, waited 30000
                    // throws with 30 s. A null or blank token sends the encoded params and returns
                    // the reply.
                    if (waited >= 3000L) {
                        if (token != null && !StringUtils.isBlank(token)) {
                            if (waited > 25000L) {
                                throw new l_2("The license request waited " + waited / 1000
                                        + " s for its connection and was not sent");
                            }
                        } else {
                            response = client.send(null, client.encodeParams(params));
                        }
                    }
                    return response;
                }
            }
        } catch (Throwable thrown) {
            // sneakyThrow never returns; the throw statement only tells the compiler this path
            // ends, so invoke needs no throws clause.
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows checked exceptions of the called tasks unchanged.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased at runtime, so no ClassCastException occurs and the original
        // throwable propagates.
        throw (T) thrown;
    }
}
