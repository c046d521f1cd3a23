/*
 * Captures a KLSocket, a KLPolicyTCPSocket and a selector; invoke() passes the socket and policy
 * socket to the static connect, read, write or close task and returns that task's result.
 */
package com.CalreZa.KLNEKit.RawSocket.TCP;

import ci.a_2;

import com.CalreZa.KLNEKit.RawSocket.KLSocket;

/**
 * Runs one of the {@link KLPolicyTCPSocket} socket callbacks, chosen by {@code selector}.
 */
public final class PolicyTCPSocketTask implements a_2 {
    public final int selector;
    public final KLSocket socket;
    public final KLPolicyTCPSocket policySocket;

    /**
     * The two-argument form fixes the selector at 1, the read task; its argument order is the
     * reverse of the three-argument constructor.
     */
    public PolicyTCPSocketTask(KLSocket socket, KLPolicyTCPSocket policySocket) {
        this.selector = 1;
        this.socket = socket;
        this.policySocket = policySocket;
    }

    public PolicyTCPSocketTask(KLPolicyTCPSocket policySocket, KLSocket socket, int selector) {
        this.selector = selector;
        this.policySocket = policySocket;
        this.socket = socket;
    }

    @Override
    public final Object invoke() {
        switch (this.selector) {
            case 0:
                return KLPolicyTCPSocket.connectTask(this.socket, this.policySocket);
            case 1:
                return KLPolicyTCPSocket.readTask(this.socket, this.policySocket);
            case 2:
                return KLPolicyTCPSocket.writeTask(this.socket, this.policySocket);
            // Selector 3 and any value above 3 or below 0 run closeTask.
            default:
                return KLPolicyTCPSocket.closeTask(this.socket, this.policySocket);
        }
    }
}
