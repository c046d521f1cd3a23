/*
 * Produces the initial state for one rule editor field from an optional rule. The variant fixed at
 * construction chooses the field, and each field falls back to its own default when no rule is
 * given.
 */
package app.settings;

import app.editor.RuleModel;
import collections.EmptyLists;
import functions.Thunk;
import runtime.ComposeUtils;
import text.StringUtils;

public final class RuleFieldProvider implements Thunk {
    public final int variant;
    public final RuleModel model;

    public RuleFieldProvider(RuleModel ruleModel, int i) {
        this.variant = i;
        this.model = ruleModel;
    }

    @Override
    public final Object invoke() {
        switch (this.variant) {
            case 0:
                RuleModel ruleModel = this.model;
                // With no rule, the type starts as "AND".
                return ComposeUtils.stateOf(ruleModel != null ? ruleModel.type : "AND");
            case 1:
                RuleModel ruleModel2 = this.model;
                // With no rule, the options start as the shared EmptyLists.EMPTY list.
                return ComposeUtils.stateOf(ruleModel2 != null ? ruleModel2.options : EmptyLists.EMPTY);
            case 2:
                RuleModel ruleModel3 = this.model;
                String str = "DIRECT";
                if (ruleModel3 != null) {
                    String str2 = ruleModel3.policy;
                    // A blank policy such as "  " counts as missing and falls back to "DIRECT",
                    // the same as a null rule.
                    if (!StringUtils.isBlank(str2)) {
                        str = str2;
                    }
                }
                return ComposeUtils.stateOf(str);
            default:
                RuleModel ruleModel4 = this.model;
                // Variant 3 and any other number read the rule's value. A null rule or a null
                // value both become an empty string.
                String str3 = ruleModel4 != null ? ruleModel4.value : null;
                return ComposeUtils.stateOf(str3 == null ? "" : str3);
        }
    }
}
