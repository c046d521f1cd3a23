package app.proxy.editor;

import di.a_2;
import li.m_2;
import app.editor.RuleEditorDraft;
import u0.b_2;

/**
 * Supplies one field of a possibly null RuleEditorDraft, chosen by kind. Kinds 0 to 9 give type,
 * dnsFailed, notificationText, notificationInterval, content, direction, comment, forceRemoteDns,
 * noResolve and updateInterval. Any other kind gives preMatching.
 */
public final class RuleAttributeGetter implements a_2 {

    public final int kind;
    public final RuleEditorDraft rule;

    public RuleAttributeGetter(RuleEditorDraft ruleEditorDraft, int kind) {
        this.kind = kind;
        this.rule = ruleEditorDraft;
    }

    @Override
    public final Object invoke() {
        // Without a draft, booleans default to false and strings to empty, except type, which
        // becomes "DOMAIN-SUFFIX", and direction, which becomes "DIRECT". Reordering cases changes
        // which field a given kind returns.
        switch (this.kind) {
            case 0:
                RuleEditorDraft ruleEditorDraft = this.rule;
                String type = ruleEditorDraft != null ? ruleEditorDraft.type : null;
                if (type == null) {
                    type = "DOMAIN-SUFFIX";
                }
                return b_2.t(type);
            case 1:
                RuleEditorDraft ruleEditorDraft2 = this.rule;
                return b_2.t(ruleEditorDraft2 != null ? ruleEditorDraft2.dnsFailed : false);
            case 2:
                RuleEditorDraft ruleEditorDraft3 = this.rule;
                String notificationText = ruleEditorDraft3 != null ? ruleEditorDraft3.notificationText : null;
                if (notificationText == null) {
                    notificationText = "";
                }
                return b_2.t(notificationText);
            case 3:
                RuleEditorDraft ruleEditorDraft4 = this.rule;
                String notificationInterval = ruleEditorDraft4 != null ? ruleEditorDraft4.notificationInterval : null;
                if (notificationInterval == null) {
                    notificationInterval = "";
                }
                return b_2.t(notificationInterval);
            case 4:
                RuleEditorDraft ruleEditorDraft5 = this.rule;
                String content = ruleEditorDraft5 != null ? ruleEditorDraft5.content : null;
                if (content == null) {
                    content = "";
                }
                return b_2.t(content);
            case 5:
                RuleEditorDraft ruleEditorDraft6 = this.rule;
                String direction = ruleEditorDraft6 != null ? ruleEditorDraft6.direction : null;
                // Unlike the other strings, direction also falls back when m_2.I returns true for
                // it, not only when it is null.
                if (direction == null || m_2.I(direction)) {
                    direction = "DIRECT";
                }
                return b_2.t(direction);
            case 6:
                RuleEditorDraft ruleEditorDraft7 = this.rule;
                String comment = ruleEditorDraft7 != null ? ruleEditorDraft7.comment : null;
                if (comment == null) {
                    comment = "";
                }
                return b_2.t(comment);
            case 7:
                RuleEditorDraft ruleEditorDraft8 = this.rule;
                return b_2.t(ruleEditorDraft8 != null ? ruleEditorDraft8.forceRemoteDns : false);
            case 8:
                RuleEditorDraft ruleEditorDraft9 = this.rule;
                return b_2.t(ruleEditorDraft9 != null ? ruleEditorDraft9.noResolve : false);
            case 9:
                RuleEditorDraft ruleEditorDraft10 = this.rule;
                String updateInterval = ruleEditorDraft10 != null ? ruleEditorDraft10.updateInterval : null;
                if (updateInterval == null) {
                    updateInterval = "";
                }
                return b_2.t(updateInterval);
            default:
                RuleEditorDraft ruleEditorDraft11 = this.rule;
                return b_2.t(ruleEditorDraft11 != null ? ruleEditorDraft11.preMatching : false);
        }
    }

}
