/*
 * Filters a list of ChutePolicyOption items against a query held in a string state, recomputing
 * the result on every invoke. The query is the state's current value passed through ki.n_2.t0.
 * When ki.n_2.O is true for it, the input list itself is returned; otherwise a new ArrayList is
 * returned with the matching items in their original order. Both branch indices run the same
 * filter.
 */
package app.ui5;

import java.util.ArrayList;
import java.util.List;

import app.chute.core.ChutePolicyOption;

public final class SearchFilter implements ci.a_2 {
    public final int $switch_field;
    public final List f$0;
    public final u0.v0_2 f$1;

    public SearchFilter(int i, List list, u0.v0_2 state) {
        this.$switch_field = i;
        this.f$1 = state;
        this.f$0 = list;
    }

    @Override
    public final Object invoke() {
        Iterable iterable = this.f$0;
        switch (this.$switch_field) {
            case 0:
                u0.v0_2 mutableState = this.f$1;
                // A non-String value in the state throws ClassCastException here.
                String string = ki.n_2.t0((String) mutableState.getValue()).toString();
                if (ki.n_2.O(string)) {
                    return iterable;
                }
                // Keep items whose two text fields contain the query, ignoring case.
                ArrayList list = new ArrayList();
                for (Object item : iterable) {
                    // Every item is cast, so once a query is set, a list holding anything other
                    // than ChutePolicyOption throws ClassCastException.
                    ChutePolicyOption option = (ChutePolicyOption) item;
                    if (ki.n_2.A(option.name, string, true) || ki.n_2.A(option.description, string, true)) {
                        list.add(item);
                    }
                }
                return list;
            default:
                u0.v0_2 mutableState2 = this.f$1;
                String string2 = ki.n_2.t0((String) mutableState2.getValue()).toString();
                if (ki.n_2.O(string2)) {
                    return iterable;
                }
                ArrayList list2 = new ArrayList();
                for (Object item2 : iterable) {
                    ChutePolicyOption option2 = (ChutePolicyOption) item2;
                    if (ki.n_2.A(option2.name, string2, true) || ki.n_2.A(option2.description, string2, true)) {
                        list2.add(item2);
                    }
                }
                return list2;
        }
    }
}
