/*
 * Pairs a KLPolicyUDPSocket with a selector so that invoke() later runs its static start, rebind,
 * receive or close task and returns that task's result; only the policy socket is passed, no
 * second socket.
 */
package com.CalreZa.KLNEKit.RawSocket.UDP;

import ci.a_2;

/**
 * Runs one of the {@link KLPolicyUDPSocket} tasks, chosen by {@code selector}.
 */
public final class PolicyUDPSocketTask implements a_2 {
    public final int selector;
    public final KLPolicyUDPSocket socket;

    public PolicyUDPSocketTask(KLPolicyUDPSocket socket, int selector) {
        this.selector = selector;
        this.socket = socket;
    }

    @Override
    public final Object invoke() {
        KLPolicyUDPSocket policySocket = this.socket;
        int selfle = this.selector;
        switch(selfle) {
            case 0 -> {
                return KLPolicyUDPSocket.startTask(policySocket);
            }
            case 1 -> {
                return KLPolicyUDPSocket.rebindTask(policySocket);
            }
            case 2 -> {
                return KLPolicyUDPSocket.receiveTask(policySocket);
            }
            // Selector 3 and any value outside 0 to 2 close the socket.
            default -> {
                return KLPolicyUDPSocket.closeTask(policySocket);
            }
        }
    }
}
