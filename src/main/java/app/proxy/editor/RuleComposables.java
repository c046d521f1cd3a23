/*
 * Holds twelve shared ComposableLambda wrappers, each pairing a fixed numeric key with content
 * from ActionButtonContent or RuleDialogContent. The static block builds all of them when
 * RuleComposables is first used, and building them initialises those two content classes as well.
 * After that, callers only read the static fields.
 */
package app.proxy.editor;

import app.composition.ComposableLambda;

public abstract class RuleComposables {
    public static final ComposableLambda RuleSlot1;
    public static final ComposableLambda RuleSlot2;
    public static final ComposableLambda RuleSlot3;
    public static final ComposableLambda RuleSlot4;
    public static final ComposableLambda RuleSlot5;
    public static final ComposableLambda RuleSlot6;
    public static final ComposableLambda RuleSlot7;
    public static final ComposableLambda RuleSlot8;
    public static final ComposableLambda RuleSlot9;
    public static final ComposableLambda RuleSlot10;
    public static final ComposableLambda RuleSlot11;
    public static final ComposableLambda RuleSlot12;

    static {
        // Slots 1 to 5 wrap button contents: delete, add sub-rule, simple rule, logical rule
        // option and cancel action.
        ActionButtonContent actionButtonContent = ActionButtonContent.deleteButton;
        // Each key is unique among the twelve slots.
        RuleSlot1 = new ComposableLambda(886839308, actionButtonContent, false);
        ActionButtonContent actionButtonContent2 = ActionButtonContent.addSubRuleButton;
        RuleSlot2 = new ComposableLambda(-685662828, actionButtonContent2, false);
        ActionButtonContent actionButtonContent3 = ActionButtonContent.simpleRuleButton;
        RuleSlot3 = new ComposableLambda(1549964573, actionButtonContent3, false);
        ActionButtonContent actionButtonContent4 = ActionButtonContent.logicalRuleOptionButton;
        RuleSlot4 = new ComposableLambda(383900884, actionButtonContent4, false);
        ActionButtonContent actionButtonContent5 = ActionButtonContent.cancelActionButton;
        RuleSlot5 = new ComposableLambda(-1605938263, actionButtonContent5, false);
        // Slots 6 to 9 wrap dialog contents; slot 8 uses EmptyContentA, which emits no UI.
        RuleDialogContent ruleDialogContent = RuleDialogContent.AddSubRule;
        RuleSlot6 = new ComposableLambda(551320750, ruleDialogContent, false);
        RuleDialogContent ruleDialogContent2 = RuleDialogContent.SelectSubRuleType;
        RuleSlot7 = new ComposableLambda(815017775, ruleDialogContent2, false);
        RuleDialogContent ruleDialogContent3 = RuleDialogContent.EmptyContentA;
        RuleSlot8 = new ComposableLambda(1790746771, ruleDialogContent3, false);
        RuleDialogContent ruleDialogContent4 = RuleDialogContent.LogicalSubRule;
        RuleSlot9 = new ComposableLambda(1677016079, ruleDialogContent4, false);
        // Slots 10 and 11 go back to button contents, and slot 12 wraps SimpleSubRule, which is
        // index 0 of RuleDialogContent even though it is wrapped last.
        ActionButtonContent actionButtonContent6 = ActionButtonContent.doneButton;
        RuleSlot10 = new ComposableLambda(-1237258197, actionButtonContent6, false);
        ActionButtonContent actionButtonContent7 = ActionButtonContent.cancelButton;
        RuleSlot11 = new ComposableLambda(-1501905687, actionButtonContent7, false);
        RuleDialogContent ruleDialogContent5 = RuleDialogContent.SimpleSubRule;
        RuleSlot12 = new ComposableLambda(1006075972, ruleDialogContent5, false);
    }
}
