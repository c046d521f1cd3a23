/*
 * Keeps a reflectively found constructor and method together as one Pair, so both travel as a
 * single value.
 */
package com.CalreZa.KLNEKit.Network;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

import kotlin.Pair;

final class TrustManagerExtensionsAPI {

    private final Pair<Constructor<?>, Method> members;

    public TrustManagerExtensionsAPI(Pair<Constructor<?>, Method> members) {
        this.members = members;
    }

    public Pair<Constructor<?>, Method> getMembers() {
        return members;
    }
}
