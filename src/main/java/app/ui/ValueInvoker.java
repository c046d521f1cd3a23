package app.ui;

import app.config.StructuredConfigDraft;
import kotlin.jvm.functions.Function0;
import u0.v0_2;

/**
 * Removes the entry at a fixed index from the draft held in a state.
 */
public final class ValueInvoker implements Function0 {

    /** Branch selector in {@link #invoke}; both branches do the same work. */
    public final int mode;
    public final Integer index;
    public final v0_2 valueState;

    public ValueInvoker(Integer index, v0_2 state, int mode) {
        this.mode = mode;
        this.index = index;
        this.valueState = state;
    }

    @Override
    public final Object invoke() {
        switch (this.mode) {
            case 0:
            default:
                // The draft is read from valueState on every call, so the removal applies to
                // whatever draft the state holds at that moment, not one captured earlier.
                return ProfileRules.removeEntryAt((StructuredConfigDraft) this.valueState.getValue(), index);
            case 1:
                return ProfileRules.removeEntryAt((StructuredConfigDraft) this.valueState.getValue(), index);
        }
    }
}
