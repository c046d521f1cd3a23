/*
 * Captures one int and applies it, together with the argument, to the call chosen by kind. Kinds 0
 * to 3 match the int against a body rewrite, header rewrite, mock or URL rewrite through their
 * managers. Kinds 4 to 7 pass it with a KLLwIPLibrary to the lwIP abort, destroy-context, close
 * and output calls. Output also handles every kind above 6 and any negative kind.
 */
package com.CalreZa.KLNEKit.Manager;

import functions.Function1;

import com.CalreZa.KLNEKit.Configurations.Rules.KLBodyRewrite;
import com.CalreZa.KLNEKit.Configurations.Rules.KLHeaderRewrite;
import com.CalreZa.KLNEKit.Configurations.Rules.KLMock;
import com.CalreZa.KLNEKit.Configurations.Rules.KLURLRewrite;
import com.CalreZa.KLNEKit.Utils.KLLwIPLibrary;
import com.CalreZa.KLNEKit.Utils.KLLwIPNative;

/**
 * Passes the captured value and the argument to the rule or lwIP callback chosen by kind.
 */
public final class RuleRewriteDispatcher implements Function1 {
    public final int kind;
    public final int arg;

    /**
     * The value comes first and kind second, the reverse of the field order.
     */
    public RuleRewriteDispatcher(int arg, int kind) {
        this.kind = kind;
        this.arg = arg;
    }

    @Override
    public Object invoke(Object it) {
        int value = arg;
        // The argument type follows kind: a rule object for 0 to 3 and a KLLwIPLibrary for the
        // rest, with a ClassCastException on mismatch.
        switch (kind) {
            case 0: return KLBodyRewriteManager.matchesRewriteId(value, (KLBodyRewrite) it);
            case 1: return KLHeaderRewriteManager.matchesRewriteId(value, (KLHeaderRewrite) it);
            case 2: return KLMockManager.matchesIdOrLine(value, (KLMock) it);
            case 3: return KLURLRewriteManager.matchesIdOrLineNum(value, (KLURLRewrite) it);
            case 4: return KLLwIPNative.invokeTcpAbort(value, (KLLwIPLibrary) it);
            case 5: return KLLwIPNative.invokeDestroyContext(value, (KLLwIPLibrary) it);
            case 6: return KLLwIPNative.invokeTcpClose(value, (KLLwIPLibrary) it);
            default: return KLLwIPNative.invokeTcpOutput(value, (KLLwIPLibrary) it);
        }
    }
}
