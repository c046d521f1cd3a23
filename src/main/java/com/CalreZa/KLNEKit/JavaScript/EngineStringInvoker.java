/*
 * Binds an engine and a string so that a KLSJSEngine diagnostics global lookup or evaluation can
 * run later as a Thunk and return that task's result.
 */
package com.CalreZa.KLNEKit.JavaScript;

// Calls one of two engine tasks taking a string, chosen by kind.
public final class EngineStringInvoker implements functions.Thunk {
    public final int kind;
    public final KLSJSEngine engine;
    public final String input;

    public EngineStringInvoker(KLSJSEngine engine, String input, int kind) {
        this.kind = kind;
        this.engine = engine;
        this.input = input;
    }

    @Override
    public final Object invoke() {
        switch (this.kind) {
            case 0:
                return KLSJSEngine.globalForDiagnosticsTask(this.engine, this.input);
            // Every kind other than 0 evaluates the input, so no kind value is rejected.
            default:
                return KLSJSEngine.evaluateDiagnosticsTask(this.engine, this.input);
        }
    }
}
