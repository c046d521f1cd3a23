/*
 * Declares a persistence flag and four change operations, each of which also receives a Function1
 * alongside the requested change.
 */
package com.CalreZa.KLNEKit.Controller;

import kotlin.jvm.functions.Function1;

public interface KLControlHostWriter {
    boolean getControlWritesPersist();

    void controlReplaceConfiguration(String str, Function1 function1);

    void controlSelectPolicy(String group, String policy, Function1 function1);

    void controlSetFeature(String feature, boolean enabled, Function1 function1);

    void controlSetOutboundMode(int mode, Function1 function1);
}
