/*
 * Decides, when invoked, where the item at $idx should move after an edit, then clears the edit
 * state and reports the move. It averages the integer values in the snapshot map. The accumulated
 * edit sum is divided by that average plus $baseVal, rounded, added to $idx and clamped to the
 * valid indices of $userValues. Both state holders are reset before the callback, and the callback
 * runs only when the target differs from $idx.
 */
package app.proxy.editor;

import app.collections.ListFactory;
import app.crypto.mac.MapIteratorHasNext;
import app.crypto.mac.MapIteratorNext;
import app.crypto.mac.SnapshotMapView;
import app.crypto.mac.SnapshotStateMap;
import app.ui3.RangeUtils;
import core.Unit;
import functions.Function0;
import functions.Function2;
import math.FloatMath;
import runtime.ColorsKey;
import runtime.MutableState2;

import java.util.Iterator;
import java.util.List;

public final class AverageClampUpdater implements Function0 {
    public final int $idx;
    public final Function2 $value;
    public final SnapshotStateMap $values;
    public final float $baseVal;
    public final List $userValues;
    public final MutableState2 $editSum$delegate;
    public final MutableState2 $resetKey$delegate;

    public AverageClampUpdater(float f, int n, Function2 function2, SnapshotStateMap snapshotStateMap, List list, MutableState2 mutableState2, MutableState2 mutableState22) {
        this.$idx = n;
        this.$value = function2;
        this.$values = snapshotStateMap;
        this.$baseVal = f;
        this.$userValues = list;
        this.$editSum$delegate = mutableState2;
        this.$resetKey$delegate = mutableState22;
    }

    @Override
    public final Object invoke() {
        ColorsKey selectCallbackLocal = FormComponents.SelectCallbackLocal;
        SnapshotMapView valuesView = this.$values.valuesView;
        // An empty map counts as no map, so the target stays at $idx and no average is taken over
        // zero values.
        if (valuesView.map.isEmpty()) {
            valuesView = null;
        }
        MutableState2 mutableState2 = this.$editSum$delegate;
        int n = this.$idx;
        int target;
        if (valuesView != null) {
            Iterator iterator2 = valuesView.iterator();
            double d = 0.0;
            int n2 = 0;
            while (((MapIteratorHasNext) iterator2).hasNext()) {
                d += (double) ((Number) ((MapIteratorNext) iterator2).next()).intValue();
                // The counter turning negative means it wrapped past Integer.MAX_VALUE, and the
                // helper throws instead of letting a bad count reach the division.
                if (++n2 < 0) {
                    ListFactory.throwCountOverflow();
                    throw null;
                }
            }
            // Example: values 10 and 30 give f = 20. With $baseVal 4 and an edit sum of 50, 50 /
            // 24 ≈ 2.08 rounds to 2, so index 3 becomes 5, or less if that passes the last index.
            float f = (float) (n2 == 0 ? Double.NaN : d / n2);
            // Shift the index by the edit sum measured in average value widths, kept within the list
            target = RangeUtils.coerceInInt(FloatMath.roundToInt(((Number) mutableState2.getValue()).floatValue() / (f + this.$baseVal)) + n, 0, ListFactory.lastIndex(this.$userValues));
        } else {
            target = n;
        }
        // Both states are cleared on every invocation, whether or not the index changes, so the
        // next edit starts from a zero sum.
        Integer resetKey = -1;
        this.$resetKey$delegate.setValue(resetKey);
        mutableState2.setValue(0.0f);
        // The callback receives (from, to) and may be null, in which case the reset above is the
        // only effect.
        if (target != n) {
            Function2 function2 = this.$value;
            if (function2 != null) {
                function2.invoke(n, target);
            }
        }
        return Unit.INSTANCE;
    }
}
