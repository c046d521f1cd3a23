/*
 * Records which rule is being edited and hands its text to one of two editor states when invoked.
 * The index goes into indexState first, then the same boxed index and the text are paired in a
 * KeyValuePair and written to logicalRuleState or ruleState, whichever
 * SurgeConfigUtils.isLogicalOperator selects.
 */
package app.proxy.editor;

import app.core.KeyValuePair;
import app.core.Unit;
import app.editor.SurgeConfigUtils;
import app.functions.Function0;
import app.state.MutableState2;

public final class IndexedRuleUpdater implements Function0 {
    public final int index;
    public final String ruleValue;
    public final MutableState2 indexState;
    public final MutableState2 logicalRuleState;
    public final MutableState2 ruleState;

    public IndexedRuleUpdater(int index, String ruleValue, MutableState2 indexState, MutableState2 logicalRuleState, MutableState2 ruleState) {
        this.index = index;
        this.ruleValue = ruleValue;
        this.indexState = indexState;
        this.logicalRuleState = logicalRuleState;
        this.ruleState = ruleState;
    }

    @Override
    public final Object invoke() {
        Integer num = Integer.valueOf(this.index);
        this.indexState.setValue(num);
        String str = this.ruleValue;
        // Logical rules are edited in a separate state from plain rules
        if (SurgeConfigUtils.isLogicalOperator(str)) {
            this.logicalRuleState.setValue(new KeyValuePair(num, str));
        } else {
            // Only one pair state is written per call; the other keeps whatever value it already
            // held.
            this.ruleState.setValue(new KeyValuePair(num, str));
        }
        return Unit.INSTANCE;
    }
}
