/*
 * Captures a KLPolicyTCPSocket and a selector so that invoke() later runs its static start or stop
 * task, returning whatever that task returns.
 */
package com.CalreZa.KLNEKit.RawSocket.TCP;

import ci.a_2;

/**
 * Runs one of the {@link KLPolicyTCPSocket} tasks, chosen by {@code selector}.
 */
public final class PolicyTCPSocketQuery implements a_2 {
    public final int selector;
    public final KLPolicyTCPSocket policySocket;

    public PolicyTCPSocketQuery(KLPolicyTCPSocket policySocket, int selector) {
        this.selector = selector;
        this.policySocket = policySocket;
    }

    @Override
    public final Object invoke() {
        int selector = this.selector;
        KLPolicyTCPSocket policySocket = this.policySocket;
        switch (selector) {
            case 0:
                return KLPolicyTCPSocket.startTask(policySocket);
            // Every selector other than 0, not only 1, runs stopTask.
            default:
                return KLPolicyTCPSocket.stopTask(policySocket);
        }
    }
}
