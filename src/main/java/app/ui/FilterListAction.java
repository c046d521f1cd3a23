/*
 * Filters a list of PolicyOption entries by a query string read from a v0_2 holder on every
 * invocation, so the result follows the holder's current value. Both kinds run the same code.
 */
package app.ui;

import app.chute.core.PolicyOption;
import di.Function0;
import java.util.ArrayList;
import java.util.List;
import li.m_2;
import u0.v0_2;

public final class FilterListAction implements Function0 {
    public final int kind;
    public final v0_2 query;
    public final List items;

    public FilterListAction(v0_2 mutableState, List list, int i) {
        this.kind = i;
        this.query = mutableState;
        this.items = list;
    }

    @Override // di.Function0
    public final Object invoke() {
        boolean blank;
        switch (this.kind) {
            case 0:
                // The query is passed through m_2.l0 and converted to a string before use. If
                // m_2.I reports true for it, the original list object itself is returned, not a
                // copy.
                String obj = m_2.l0((String) this.query.getValue()).toString();
                blank = m_2.I(obj);
                List list = this.items;
                if (blank) {
                    return list;
                }
                ArrayList arrayList = new ArrayList();
                for (Object obj2 : list) {
                    PolicyOption policyOption = (PolicyOption) obj2;
                    // An item is kept when m_2.u matches the query against its name or, failing
                    // that, its endpointName, with true as the third argument in both calls. Kept
                    // items go into a new ArrayList in the list's original order.
                    if (m_2.u(policyOption.name, obj, true) || m_2.u(policyOption.endpointName, obj, true)) {
                        arrayList.add(obj2);
                    }
                }
                return arrayList;
            default:
                String obj3 = m_2.l0((String) this.query.getValue()).toString();
                blank = m_2.I(obj3);
                List list2 = this.items;
                if (blank) {
                    return list2;
                }
                ArrayList arrayList2 = new ArrayList();
                for (Object obj4 : list2) {
                    PolicyOption policyOption2 = (PolicyOption) obj4;
                    if (m_2.u(policyOption2.name, obj3, true) || m_2.u(policyOption2.endpointName, obj3, true)) {
                        arrayList2.add(obj4);
                    }
                }
                return arrayList2;
        }
    }
}
