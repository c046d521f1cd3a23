/*
 * Function2 that emits one row per label through f5_2.b and marks as selected the row whose
 * position equals the value in selectedIndex. Variant 0 and the default read label resource ids
 * from items. Variant 1 uses two fixed send and receive labels and reads items as the matching
 * CachedPayload list, which decides whether each row is enabled. A row's click action is an
 * IndexedAction, rebuilt only when composer.d reports a change for that index or composer.N
 * returns the l_2.a marker.
 */
package app.dashboard;

import app.ui3.TunnelDumpKt;

import app.composition.k_2;

import com.calreza.chute.R;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function2;

import app.collections.n_2;

import r0.f5_2;

import u0.a1_2;
import u0.l_2;
import u0.p_2;

import java.util.Iterator;
import java.util.List;

public final class OptionList implements Function2 {
    public final int variant;
    public final List items;
    public final a1_2 selectedIndex;

    public OptionList(List items, a1_2 selectedIndex, int variant) {
        this.variant = variant;
        this.items = items;
        this.selectedIndex = selectedIndex;
    }

    @Override
    public final Object invoke(Object p1, Object p2) {
        p_2 composer = (p_2) p1;
        // The skip rule is the same as in ContentLambda: rows are emitted unless the low two bits
        // of p2 equal 2 and composer.C() returns true.
        if ((((Number) p2).intValue() & 3) != 2 || !composer.C()) {
            switch (this.variant) {
                case 0: {
                    Iterator it = this.items.iterator();
                    int index = 0;
                    while (it.hasNext()) {
                        Object next = it.next();
                        int nextIndex = index + 1;
                        // index turns negative only after int overflow past Integer.MAX_VALUE
                        // rows. That path calls n_2.n() and then throws NullPointerException
                        // through throw null.
                        if (index < 0) {
                            n_2.n();
                            throw null;
                        }
                        // Each item must be a Number holding a string resource id. Positions are
                        // zero-based, so a selected value of -1, or one past the last row, marks
                        // no row.
                        int labelRes = ((Number) next).intValue();
                        int current = this.selectedIndex.getValue().intValue();
                        boolean selected = current == index;
                        // composer.Z with this fixed key opens, and composer.p(false) closes, the
                        // span in which the row's action is looked up with N and, when rebuilt,
                        // stored with k0.
                        composer.Z(1692816689);
                        boolean changed = composer.d(index);
                        Object remembered = composer.N();
                        if (changed || remembered == l_2.a) {
                            remembered = new IndexedAction(this.selectedIndex, index, 0);
                            composer.k0(remembered);
                        }
                        composer.p(false);
                        f5_2.b(selected, (Function0) remembered, null, false, k_2.d(1384534918, new ContentLambda(labelRes, 0), composer), 0L, 0L, composer, 24576, 492);
                        index = nextIndex;
                    }
                    break;
                }
                case 1: {
                    List list = this.items;
                    // Rows come from these two resource ids, not from items. items must therefore
                    // hold at least two CachedPayload entries in the same order, or list.get
                    // throws.
                    Iterator it = n_2.i(new Integer[]{Integer.valueOf((int) R.string.dash_dump_send), Integer.valueOf((int) R.string.dash_dump_receive)}).iterator();
                    int index = 0;
                    while (it.hasNext()) {
                        Object next = it.next();
                        int nextIndex = index + 1;
                        if (index < 0) {
                            n_2.n();
                            throw null;
                        }
                        int labelRes = ((Number) next).intValue();
                        // A row is enabled only when TunnelDumpKt.hasData accepts that payload's
                        // bytes; variant 0 and the default pass false for this argument.
                        boolean enabled = TunnelDumpKt.hasData(((CachedPayload) list.get(index)).data);
                        // This variant reads the index through g() rather than getValue(), and
                        // builds IndexedAction with the index as the first argument.
                        int current = this.selectedIndex.g();
                        boolean selected = current == index;
                        composer.Z(1766647535);
                        boolean changed = composer.d(index);
                        Object remembered = composer.N();
                        if (changed || remembered == l_2.a) {
                            remembered = new IndexedAction(index, this.selectedIndex);
                            composer.k0(remembered);
                        }
                        composer.p(false);
                        f5_2.b(selected, (Function0) remembered, null, enabled, k_2.d(-555278554, new ContentLambda(labelRes, 2), composer), 0L, 0L, composer, 24576, 484);
                        index = nextIndex;
                    }
                    break;
                }
                default: {
                    Iterator it = this.items.iterator();
                    int index = 0;
                    while (it.hasNext()) {
                        Object next = it.next();
                        int nextIndex = index + 1;
                        if (index < 0) {
                            n_2.n();
                            throw null;
                        }
                        int labelRes = ((Number) next).intValue();
                        int current = this.selectedIndex.getValue().intValue();
                        boolean selected = current == index;
                        composer.Z(-466824900);
                        boolean changed = composer.d(index);
                        Object remembered = composer.N();
                        if (changed || remembered == l_2.a) {
                            remembered = new IndexedAction(this.selectedIndex, index, 2);
                            composer.k0(remembered);
                        }
                        composer.p(false);
                        f5_2.b(selected, (Function0) remembered, null, false, k_2.d(-1922698037, new ContentLambda(labelRes, 3), composer), 0L, 0L, composer, 24576, 492);
                        index = nextIndex;
                    }
                    break;
                }
            }
        } else {
            composer.T();
        }
        return Unit.INSTANCE;
    }
}
