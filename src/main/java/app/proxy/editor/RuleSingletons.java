/*
 * Holds one shared ComposableLambda that wraps ActionButtonContent.okButton under a fixed key.
 */
package app.proxy.editor;

import app.composition.ComposableLambda;

public abstract class RuleSingletons {
    public static final ComposableLambda ruleSlot;

    static {
        ActionButtonContent actionButtonContent = ActionButtonContent.okButton;
        ruleSlot = new ComposableLambda(-1301171690, actionButtonContent, false);
    }
}
