package app.proxy.editor;

import di.a_2;
import li.m_2;
import app.collections.v_2;
import app.editor.CompoundRuleDraft;
import u0.b_2;

/**
 * Supplies one field of a possibly null CompoundRuleDraft, chosen by kind: 0 type, 1 subRules, 2
 * direction, any other kind comment.
 */
public final class RuleFieldGetter implements a_2 {

    public final int kind;
    public final CompoundRuleDraft rule;

    public RuleFieldGetter(CompoundRuleDraft compoundRuleDraft, int kind) {
        this.kind = kind;
        this.rule = compoundRuleDraft;
    }

    @Override
    public final Object invoke() {
        // With no draft the defaults are "AND", v_2.a, "DIRECT" and an empty comment. A direction
        // for which m_2.I returns true also becomes "DIRECT".
        switch (this.kind) {
            case 0:
                CompoundRuleDraft compoundRuleDraft = this.rule;
                return b_2.t(compoundRuleDraft != null ? compoundRuleDraft.type : "AND");
            case 1:
                CompoundRuleDraft compoundRuleDraft2 = this.rule;
                return b_2.t(compoundRuleDraft2 != null ? compoundRuleDraft2.subRules : v_2.a);
            case 2:
                CompoundRuleDraft compoundRuleDraft3 = this.rule;
                String direction = compoundRuleDraft3 != null ? compoundRuleDraft3.direction : null;
                if (compoundRuleDraft3 == null || m_2.I(direction)) {
                    direction = "DIRECT";
                }
                return b_2.t(direction);
            default:
                CompoundRuleDraft compoundRuleDraft4 = this.rule;
                String comment = compoundRuleDraft4 != null ? compoundRuleDraft4.comment : null;
                if (comment == null) {
                    comment = "";
                }
                return b_2.t(comment);
        }
    }

}
