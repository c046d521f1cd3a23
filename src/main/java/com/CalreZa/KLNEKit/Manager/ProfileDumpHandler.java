/*
 * Defers one of three manager calls behind a no-argument invoke, holding both arguments until
 * then. Kind 0 calls deliverPayload with a di.c_2 and a DownloadedPayload, 1 calls postReport with
 * two strings, and any other kind calls runWithManager.
 */
package com.CalreZa.KLNEKit.Manager;

public final class ProfileDumpHandler implements di.a_2 {
    public final int kind;
    public final Object first;
    public final Object second;

    /**
     * Argument order is first, kind, second; both objects must match the types the chosen kind
     * casts them to.
     */
    public ProfileDumpHandler(Object first, int kind, Object second) {
        this.kind = kind;
        this.first = first;
        this.second = second;
    }

    @Override
    public final Object invoke() {
        switch (this.kind) {
            case 0: {
                return KLRuleSetManager.deliverPayload((di.c_2)this.first, (KLRuleSetManager.DownloadedPayload)this.second);
            }
            case 1: {
                return KLReportManager.postReport((String)this.first, (String)this.second);
            }
        }
        return KLRuleSetManager.runWithManager((di.a_2)this.first, (KLRuleSetManager)this.second);
    }
}
