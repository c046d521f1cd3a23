/*
 * Adapts KLPolicyManager.startPolicyDownload to a four-argument callback. It moves completion to
 * the front and unboxes isProxy, so a null isProxy throws NullPointerException.
 */
package com.CalreZa.KLNEKit.Manager;

import functions.AnimatedContentCallback;
import functions.Function2;

public final class QuadFunction implements AnimatedContentCallback {
    @Override
    public Object invoke(Object path, Object md5, Object isProxy, Object completion) {
        return KLPolicyManager.startPolicyDownload((Function2) completion, (String) path,
            (String) md5, ((Integer) isProxy).intValue());
    }
}
