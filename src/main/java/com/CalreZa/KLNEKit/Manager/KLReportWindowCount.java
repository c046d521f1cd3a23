/*
 * Each addAt maps the floored second of a time to the slot at that second mod slots. The slot
 * restarts when it held another second or was empty, and it keeps a saturating hit count plus the
 * first time seen in that second. The queries scan every slot and include nonempty ones whose
 * second lies between floor(time - window) and floor(time), then sum their counts or take the
 * earliest first time. None of the methods synchronize access to the arrays.
 */
package com.CalreZa.KLNEKit.Manager;

// Counts events per whole second in a ring of slots covering a sliding window.
public final class KLReportWindowCount {

    private final int[] count;
    private final double[] first;
    private final double windowSeconds;
    private final int slots;
    private final long[] second;

    public KLReportWindowCount(double windowSeconds) {
        this.windowSeconds = windowSeconds;
        // One slot per second the window can span, plus one. For example, a 2.5 s window gives
        // ceil 3 + 1 = 4 slots, which matches the four seconds from floor(t - 2.5) to floor(t).
        int slotCount = ((int) Math.ceil(windowSeconds)) + 1;
        this.slots = slotCount;
        this.second = new long[slotCount];
        this.count = new int[slotCount];
        this.first = new double[slotCount];
    }

    /**
     * Calls action with the index of each nonempty slot whose second falls inside the window
     * ending at time, using the same bounds as the query methods.
     */
    private final void forEachSlotInWindow(double time, kotlin.jvm.functions.Function1<? super Integer, ?> action) {
        double window = this.windowSeconds;
        long windowStart = (long) Math.floor(time - window);
        long windowEnd = (long) Math.floor(time);
        int length = this.slots;
        for (int i = 0; i < length; i++) {
            if (this.count[i] != 0) {
                long slotSecond = this.second[i];
                if (windowStart <= slotSecond && slotSecond <= windowEnd) {
                    action.invoke(Integer.valueOf(i));
                }
            }
        }
    }

    public final void addAt(double time) {
        long currentSecond = (long) Math.floor(time);
        // floorMod keeps the index within 0 to slots - 1 even for negative seconds, e.g. second -1
        // with 4 slots maps to slot 3.
        int index = (int) Math.floorMod(currentSecond, (long) this.slots);
        long[] seconds = this.second;
        // A slot still holding an older second is reused for the current one.
        if (seconds[index] != currentSecond || this.count[index] == 0) {
            seconds[index] = currentSecond;
            this.count[index] = 0;
            // Only a restarted slot records its first time, so later hits in the same second leave
            // it unchanged.
            this.first[index] = time;
        }
        int[] counts = this.count;
        int current = counts[index];
        // Stops at Integer.MAX_VALUE instead of wrapping to a negative count.
        if (current < Integer.MAX_VALUE) {
            counts[index] = current + 1;
        }
    }

    /**
     * Example with window 2 and hits at 5.1, 6.4 and 6.9: a query at 7.5 uses bounds 5 to 7 and
     * returns 3, while a query at 8.0 uses bounds 6 to 8 and returns 2.
     */
    public final int countInWindowEndingAt(double time) {
        double window = this.windowSeconds;
        long windowStart = (long) Math.floor(time - window);
        long windowEnd = (long) Math.floor(time);
        int length = this.slots;
        long value = 0;
        for (int i = 0; i < length; i++) {
            int slotHits = this.count[i];
            if (slotHits != 0) {
                long slotSecond = this.second[i];
                if (windowStart <= slotSecond && slotSecond <= windowEnd) {
                    value += slotHits;
                }
            }
        }
        // The sum is kept in a long and clamped to int range, since several slots near the count
        // cap could together exceed it.
        return (int) (value > Integer.MAX_VALUE ? Integer.MAX_VALUE : value);
    }

    public final double firstInWindowEndingAt(double time) {
        double window = this.windowSeconds;
        long windowStart = (long) Math.floor(time - window);
        long windowEnd = (long) Math.floor(time);
        // Starting from time means that with no hits in the window the result is time itself. A
        // floored bound can also let in a first time below time - window, e.g. 5.1 for a query at
        // 7.5 with window 2.
        double value = time;
        int length = this.slots;
        for (int i = 0; i < length; i++) {
            if (this.count[i] != 0) {
                long slotSecond = this.second[i];
                if (windowStart <= slotSecond && slotSecond <= windowEnd) {
                    value = Math.min(value, this.first[i]);
                }
            }
        }
        return value;
    }

    /**
     * Zeroes only the counts. The old seconds and first times remain, but the scans skip
     * zero-count slots and addAt restarts them.
     */
    public final void reset() {
        java.util.Arrays.fill(this.count, 0);
    }

}
