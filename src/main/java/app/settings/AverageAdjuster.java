/*
 * Finishes a drag on a list by turning the accumulated drag distance into a count of item
 * positions. Each position is measured as the average of the tracker's values plus a fixed offset.
 * The start index moves by that many positions within the list bounds, both drag states are
 * cleared, and the move is reported only when the index actually changed.
 */
package app.settings;

import androidx.compose.runtime.MutableState;
import app.state.ListIterator2;
import app.state.ListState;
import app.state.ValueIterator;
import app.state.ValueList;
import app.util2.Clamp;

import java.util.Iterator;
import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function2;

public final class AverageAdjuster implements Function0 {
	public final int startIndex;
	public final Function2 onChanged;
	public final ListState tracker;
	public final float offset;
	public final List items;
	public final MutableState valueState;
	public final MutableState resetState;

	public AverageAdjuster(float offset,
			                   int startIndex,
			                   Function2 onChanged,
			                   ListState tracker,
                         List items,
                         MutableState valueState,
			                   MutableState resetState) {
		this.startIndex = startIndex;
		this.onChanged = onChanged;
		this.tracker = tracker;
		this.offset = offset;
		this.items = items;
		this.valueState = valueState;
		this.resetState = resetState;
	}

	@Override
	public Object invoke() {
		u0.j2_2 palette = Defaults.palette;
    ValueList screenValues = this.tracker.values;

    // With no tracked values there is nothing to average, so the index stays at startIndex and
    // onChanged is not called.
    if (screenValues.items.isEmpty()) {
     screenValues = null;
    }

    int finalIndex;

    if (screenValues != null) {
      // average of the tracked values, NaN when there are none
      double valueSum = 0.0;
      int count = 0;

      Iterator iterator = screenValues.iterator();
      // The iterator must implement both ListIterator2 and ValueIterator, because hasNext and next
      // are reached through casts to each of them.
      while (((ListIterator2) iterator).hasNext()) {
        valueSum += (double) ((Number) ((ValueIterator) iterator).next()).intValue();

        count++;

        // Guards against the counter wrapping past Integer.MAX_VALUE; a negative count ends in
        // throw null, which raises NullPointerException.
        if (count < 0) {
          oh.n_2.l();
          throw null;
        }
      }

      float avIntensity = (float) (count == 0 ? Double.NaN : valueSum / count);

      // shift the start index by the dragged distance measured in average item sizes
      float totalIntensity = ((Number) this.valueState.getValue()).floatValue();
      // Example: values 40 and 60 average 50, and offset 10 makes 60; a drag of 125 gives 125 / 60
      // ≈ 2.08, which passes through ei.a_2.c, is added to startIndex, and is clamped between 0
      // and the bound from oh.n_2.g(items).
      finalIndex = Clamp.clamp(ei.a_2.c(totalIntensity / (avIntensity + this.offset)) + startIndex,
                                       0,
                                       oh.n_2.g(this.items));
    } else {
      finalIndex = this.startIndex;
    }

		// Both resets run before onChanged, so the callback already sees the cleared drag state.
		this.resetState.setValue(Integer.valueOf(-1));
    this.valueState.setValue(Float.valueOf(0.0F));
		if (finalIndex != startIndex) {
			Function2 onChanged = this.onChanged;

			if (onChanged != null) {
				onChanged.invoke(Integer.valueOf(startIndex), Integer.valueOf(finalIndex));
			}
		}

		return Unit.INSTANCE;
	}
}
