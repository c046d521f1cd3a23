/*
 * Adapts a five-argument callback onto KLSJSEngine.dispatchHTTPDelivery, with the engine and
 * execution bound at construction.
 */
package com.CalreZa.KLNEKit.JavaScript;

import java.util.Map;

public final class EngineExecutionCaller implements functions.Lambda5 {
    public final KLSJSEngine engine;
    public final KLSJSEngine.Execution execution;

    public EngineExecutionCaller(KLSJSEngine.Execution execution, KLSJSEngine engine) {
        this.engine = engine;
        this.execution = execution;
    }

    @Override
    public final Object invoke(Object first, Object second, Object third, Object fourth, Object fifth) {
        // Arguments are cast by position: first and second to String, third to Map, fifth to
        // Thunk. fourth passes through untyped, and a wrong type throws ClassCastException.
        functions.Thunk thunk = (functions.Thunk) fifth;
        return KLSJSEngine.dispatchHTTPDelivery(this.engine, this.execution, (String) first, (String) second, (Map) third, fourth, thunk);
    }
}
