/*
 * Holds one reflective Method handle, fixed at construction and readable through getMethod.
 */
package com.CalreZa.KLNEKit.Network;

import java.lang.reflect.Method;

final class HostnameAwareServerCheck {
    private final Method method;

    public HostnameAwareServerCheck(Method method) {
        this.method = method;
    }

    public final Method getMethod() {
        return this.method;
    }
}
