/*
 * Immutable triple of a long amount, a time and an apply-now flag; deltas combine pairwise through
 * accumulate and compare on all three fields.
 */
package gestures;

import q3.j;

public final class MouseWheelScrollDelta {
    public final boolean shouldApplyImmediately;
    public final long timeMillis;
    public final long value;

    public MouseWheelScrollDelta(long value, long timeMillis, boolean shouldApplyImmediately) {
        this.value = value;
        this.timeMillis = timeMillis;
        this.shouldApplyImmediately = shouldApplyImmediately;
    }

    /**
     * The values merge through m1.b_2.e, the later time wins and only this delta's flag is kept,
     * e.g. times 100 and 250 give 250 and other's flag is ignored.
     */
    public final MouseWheelScrollDelta accumulate(MouseWheelScrollDelta other) {
        return new MouseWheelScrollDelta(m1.b_2.e(this.value, other.value), Math.max(this.timeMillis, other.timeMillis), this.shouldApplyImmediately);
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof MouseWheelScrollDelta)) {
            return false;
        }
        MouseWheelScrollDelta other = (MouseWheelScrollDelta) obj;
        // value is compared through m1.b_2.b, not ==, while time and flag must match exactly.
        if (!m1.b_2.b(this.value, other.value) || this.timeMillis != other.timeMillis || this.shouldApplyImmediately != other.shouldApplyImmediately) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        int hash = j.f(Long.hashCode(this.value) * 31, 31, this.timeMillis);
        // Boolean.hashCode adds 1231 for true or 1237 for false.
        Boolean valueOf = Boolean.valueOf(this.shouldApplyImmediately);
        return valueOf.hashCode() + hash;
    }

    @Override
    public final String toString() {
        return "MouseWheelScrollDelta(value=" + m1.b_2.g(this.value) + ", timeMillis=" + this.timeMillis + ", shouldApplyImmediately=" + this.shouldApplyImmediately + ")";
    }
}
