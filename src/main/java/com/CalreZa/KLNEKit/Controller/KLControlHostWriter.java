package com.CalreZa.KLNEKit.Controller;

import kotlin.jvm.functions.Function1;

/**
 * Every write method is void and reports its outcome through the Function1 argument.
 */
public interface KLControlHostWriter {
    boolean getControlWritesPersist();

    void controlReplaceConfiguration(String str, Function1 function1);

    void controlSelectPolicy(String str, String str2, Function1 function1);

    void controlSetFeature(String str, boolean z, Function1 function1);

    void controlSetOutboundMode(int i, Function1 function1);
}
