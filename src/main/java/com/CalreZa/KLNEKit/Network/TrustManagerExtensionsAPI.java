package com.CalreZa.KLNEKit.Network;

import nh.i;

/**
 * Holds one reference that is set at construction and never reassigned. getMembers returns that
 * same object.
 */
final class TrustManagerExtensionsAPI {

    private final i members;

    public TrustManagerExtensionsAPI(i members) {
        this.members = members;
    }

    public i getMembers() {
        return members;
    }
}
