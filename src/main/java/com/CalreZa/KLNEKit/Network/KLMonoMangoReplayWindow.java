/*
 * Detects repeated sequence numbers. canAccept reports whether a sequence is new, and accept
 * records it, shifting the bitmap when a higher number arrives. accept never refuses, so a caller
 * that wants to reject repeats must call canAccept first. Anything 256 or more below the highest
 * is refused, and reset returns to the unstarted state, where any sequence passes.
 */
package com.CalreZa.KLNEKit.Network;

import java.util.Arrays;

// Sliding bitmap over the last 256 sequence numbers; bit 0 stands for the highest one seen.
public final class KLMonoMangoReplayWindow {
    /**
     * Four 64-bit words give 256 bits: word 0 bit 0 is distance 0, and word 3 bit 63 is distance
     * 255.
     */
    private final long[] bits = new long[4];
    private long highest;
    private boolean started;

    /**
     * The offset is the distance below highest; for example, offset 70 reads word 1, bit 6. It
     * must be under 256, or the array index overruns.
     */
    private final boolean bitAt(long offset) {
        return ((this.bits[(int) (offset / ((long) 64))] >>> ((int) (offset % ((long) 64)))) & 1) != 0;
    }

    /**
     * Moves every bit count places toward larger distances. For example, count 65 gives wordShift
     * 1 and bitShift 1, so new word 2 is old word 1 shifted left by 1, or'd with the top bit of
     * old word 0. Bits pushed past 255 are lost.
     */
    private final void shiftBy(long count) {
        if (count >= ((long) 256)) {
            Arrays.fill(this.bits, 0L);
            return;
        }
        int length = this.bits.length;
        int wordShift = (int) (count / ((long) 64));
        int bitShift = (int) (count % ((long) 64));
        // Writes from the top word down, so each source word is read before it is overwritten.
        for (int index = length - 1; -1 < index; index--) {
            int source = index - wordShift;
            long carry = 0;
            long shifted = source >= 0 ? this.bits[source] << bitShift : 0;
            // With bitShift 0 the carry is skipped. A Java long shifted by 64 shifts by 0, which
            // would or in the whole lower word.
            if (bitShift != 0 && (source = source - 1) >= 0) {
                carry = this.bits[source] >>> (64 - bitShift);
            }
            this.bits[index] = shifted | carry;
        }
    }

    public final void accept(long sequence) {
        // The first sequence starts the window, marked at distance 0, whatever its value.
        if (!this.started) {
            this.started = true;
            this.highest = sequence;
            Arrays.fill(this.bits, 0L);
            this.bits[0] = 1;
            return;
        }
        long highest = this.highest;
        // Example: highest 10 and sequence 13 shift the bitmap by 3, so the mark for 10 moves to
        // distance 3 and bit 0 marks 13.
        if (sequence > highest) {
            shiftBy(sequence - highest);
            this.highest = sequence;
            long[] bits = this.bits;
            bits[0] = bits[0] | 1;
            return;
        }
        long distance = highest - sequence;
        // Lower or equal sequences within range set their bit, while those 256 or more below are
        // dropped without error.
        if (distance < 256L) {
            int word = (int) (distance / ((long) 64));
            long[] bits2 = this.bits;
            bits2[word] = (1L << ((int) (distance % ((long) 64)))) | bits2[word];
        }
    }

    public final boolean canAccept(long sequence) {
        // Before the first accept, or above the highest, no repeat is possible.
        if (!this.started || sequence > this.highest) {
            return true;
        }
        long distance = this.highest - sequence;
        if (distance >= 256L) {
            return false;
        }
        // Example: highest 100 and sequence 98 give distance 2, so 98 is accepted only if bit 2 is
        // clear.
        return !bitAt(distance);
    }

    public final void reset() {
        this.started = false;
        this.highest = 0;
        Arrays.fill(this.bits, 0L);
    }
}
