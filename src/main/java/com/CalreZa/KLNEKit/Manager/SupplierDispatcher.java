/*
 * Holds one of three two-object calls: delivering a downloaded payload to a callback, recording an
 * exit IP change, or running a thunk on the rule-set manager's queue. The constructor puts kind
 * between the two objects, and each branch casts them to its own types.
 */
package com.CalreZa.KLNEKit.Manager;

import functions.Function1;
import functions.Thunk;

public final class SupplierDispatcher implements Thunk {
    public final int kind;
    public final Object first, second;

    public SupplierDispatcher(Object first, int kind, Object second) {
        this.kind = kind;
        this.first = first;
        this.second = second;
    }

    @Override
    public Object invoke() {
        switch (kind) {
            case 0: return KLRuleSetManager.deliverPayload((Function1) first, (KLRuleSetManager.DownloadedPayload) second);
            case 1: return KLReportManager.recordExitIPChange((String) first, (String) second);
            default: return KLRuleSetManager.runOnQueueTask((Thunk) first, (KLRuleSetManager) second);
        }
    }
}
