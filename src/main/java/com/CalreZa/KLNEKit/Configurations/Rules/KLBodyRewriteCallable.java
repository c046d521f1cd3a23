/*
 * Binds a KLBodyRewrite and a selector into one Function0, so a single class can supply three
 * values computed from that rewrite; invoke returns the value the selector names.
 */
package com.CalreZa.KLNEKit.Configurations.Rules;

import kotlin.jvm.functions.Function0;

// Selects one of the lazily computed KLBodyRewrite values by index.
public final class KLBodyRewriteCallable implements Function0 {
    public final int selector;
    public final KLBodyRewrite rewrite;

    public KLBodyRewriteCallable(int selector, KLBodyRewrite rewrite) {
        this.selector = selector;
        this.rewrite = rewrite;
    }

    @Override
    public Object invoke() {
        // Only 0 and 1 are named; every other selector returns additionalRegexesOf.
        switch (selector) {
            case 0:
                return KLBodyRewrite.urlRegexObjOf(rewrite);
            case 1:
                return KLBodyRewrite.bodyRegexOf(rewrite);
            default:
                return KLBodyRewrite.additionalRegexesOf(rewrite);
        }
    }
}
