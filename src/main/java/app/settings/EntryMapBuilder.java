/*
 * Function0 whose mode picks one of four jobs on the stored object. Modes 0 to 2 treat it as a
 * MutableState and write TRUE (mode 0) or FALSE (modes 1 and 2), returning Unit. Any other mode
 * treats it as an f1_2 and groups the o0 entries of its list by key, returning the grouping
 * wrapped in w0.a_2.
 */
package app.settings;

import java.util.ArrayList;
import nh.Unit;
import ci.Function0;
import q.g0_2;
import q.k0_2;
import q.p0_2;
import u0.MutableState;
import u0.f1_2;
import u0.j2_2;
import u0.n0;
import u0.o0;

public final class EntryMapBuilder implements Function0 {
    public final int mode;
    public final Object state;

    public EntryMapBuilder(int i, Object obj) {
        this.mode = i;
        this.state = obj;
    }

    @Override
    public final Object invoke() {
        int mode = this.mode;
        Unit unit = Unit.a;
        Object target = this.state;
        switch (mode) {
            case 0:
                MutableState mutableState = (MutableState) target;
                j2_2 palette = FormComponents.LocalFieldColors;
                mutableState.setValue(Boolean.TRUE);
                return unit;
            case 1:
                MutableState mutableState2 = (MutableState) target;
                j2_2 palette2 = FormComponents.LocalFieldColors;
                mutableState2.setValue(Boolean.FALSE);
                return unit;
            case 2:
                MutableState mutableState3 = (MutableState) target;
                j2_2 palette3 = FormComponents.LocalFieldColors;
                mutableState3.setValue(Boolean.FALSE);
                return unit;
            default:
                // Groups the entries by key; entries sharing a key are collected into a list.
                ArrayList arrayList = ((f1_2) target).a;
                // f gives a slot index for a key, and a negative result is treated as absent. Keys
                // are written into array b and entries into array c at the same slot.
                k0_2 groups = new k0_2(arrayList.size());
                int size = arrayList.size();
                for (int i = 0; i < size; i++) {
                    o0 item = (o0) arrayList.get(i);
                    Object entry = item;
                    Object obj = item.b;
                    int i2 = item.a;
                    // The key is an n0 pairing a with b when b is non-null, else just the boxed a.
                    // For example, a=3 with b=null gives key 3, while a=3 with b="x" gives n0(3,
                    // "x").
                    Object obj2 = obj != null ? new n0(i2, item.b) : Integer.valueOf(i2);
                    int index = groups.f(obj2);
                    boolean absent = index < 0;
                    Object obj3 = absent ? null : groups.c[index];
                    // The first entry for a key is stored alone, and the second turns the slot
                    // into a g0_2 holding both in arrival order. Later entries are appended to
                    // that g0_2, so e1, e2, e3 on one key end as g0_2 [e1, e2, e3].
                    if (obj3 != null) {
                        if (obj3 instanceof g0_2) {
                            g0_2 list = (g0_2) obj3;
                            list.a(entry);
                            entry = list;
                        } else {
                            Object[] objArr = p0_2.a;
                            g0_2 list2 = new g0_2(2);
                            list2.a(obj3);
                            list2.a(entry);
                            entry = list2;
                        }
                    }
                    // ~index turns the negative result of f back into a slot number; for example,
                    // f returning -6 gives slot 5.
                    if (absent) {
                        int i3 = ~index;
                        groups.b[i3] = obj2;
                        groups.c[i3] = entry;
                    } else {
                        groups.c[index] = entry;
                    }
                }
                return new w0.a_2(groups);
        }
    }
}
