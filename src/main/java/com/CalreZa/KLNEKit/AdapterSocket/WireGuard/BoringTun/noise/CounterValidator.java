package com.CalreZa.KLNEKit.AdapterSocket.WireGuard.BoringTun.noise;

// Sliding replay window: bit i of the bitmap marks counter (highestCounter - i) as received
public final class CounterValidator {
    /** WireGuardConstants.rejectAfterMessages (2^64 - 2^13 - 1) as an unsigned long. */
    private static final long REJECT_AFTER_MESSAGES = -1L - (1L << 13);
    private boolean hasReceived;
    private long highestCounter;
    private final long[] bitmap;
    private long receiveCount;
    private final long windowSize;
    private final int wordCount;

    /**
     * The window is 1024 bits, kept in 16 longs of 64 bits. windowSize must stay wordCount * 64 or
     * getBit and setBit index past the array.
     */
    public CounterValidator() {
        this.windowSize = 1024L;
        this.wordCount = 16;
        this.bitmap = new long[16];
    }

    /**
     * Checks without recording. Counters at or above the reject limit always fail. Before the
     * first packet, any lower counter passes.
     */
    public final boolean willAccept(long j) {
        if (Long.compareUnsigned(j, REJECT_AFTER_MESSAGES) >= 0) {
            return false;
        }
        if (!this.hasReceived) {
            return true;
        }
        // Unsigned comparison keeps counters above Long.MAX_VALUE ordered correctly.
        if (Long.compareUnsigned(j, this.highestCounter) > 0) {
            return true;
        }
        // With highest 2000, counter 1000 gives offset 1000, which is in the window. Counter 976
        // gives 1024 and is too old.
        long j2 = this.highestCounter - j;
        if (Long.compareUnsigned(j2, this.windowSize) >= 0) {
            return false;
        }
        return !getBit((int) j2);
    }

    /**
     * Records a counter. Returns false for a replay, for anything 1024 or more below the highest,
     * or at the reject limit.
     */
    public final boolean markReceived(long j) {
        if (Long.compareUnsigned(j, REJECT_AFTER_MESSAGES) >= 0) {
            return false;
        }
        // The first packet clears the bitmap and anchors the window at its counter.
        if (!this.hasReceived) {
            this.hasReceived = true;
            int i = this.wordCount;
            for (int i2 = 0; i2 < i; i2++) {
                this.bitmap[i2] = 0;
            }
            this.highestCounter = j;
            setBit(0);
            this.receiveCount++;
            return true;
        }
        if (Long.compareUnsigned(j, this.highestCounter) > 0) {
            long j2 = j - this.highestCounter;
            // A jump of 1024 or more leaves no earlier counter inside the window, so the bitmap is
            // cleared instead of shifted.
            if (Long.compareUnsigned(j2, this.windowSize) >= 0) {
                int i = this.wordCount;
                for (int i2 = 0; i2 < i; i2++) {
                    this.bitmap[i2] = 0;
                }
            } else {
                // One shift per step, so a jump of 1023 makes 1023 passes over the 16 words.
                int i = (int) j2;
                for (int i2 = 0; i2 < i; i2++) {
                    shiftBitmapLeft();
                }
            }
            this.highestCounter = j;
            setBit(0);
            this.receiveCount++;
            return true;
        }
        long j3 = this.highestCounter - j;
        if (Long.compareUnsigned(j3, this.windowSize) >= 0 || getBit((int) j3)) {
            return false;
        }
        setBit((int) j3);
        this.receiveCount++;
        return true;
    }

    /**
     * Counts only accepted counters. Rejected replays leave it unchanged.
     */
    public final long getReceiveCount() {
        return this.receiveCount;
    }

    private boolean getBit(int i) {
        int i2 = i / 64;
        int i3 = i % 64;
        return ((this.bitmap[i2] >>> i3) & 1) == 1;
    }

    private void shiftBitmapLeft() {
        int i = this.wordCount;
        int i2 = 0;
        if (i2 >= i) {
            return;
        }
        long j = 0;
        while (true) {
            int i3 = i2 + 1;
            long j2 = this.bitmap[i2];
            this.bitmap[i2] = j | (j2 << 1);
            long j3 = j2 >>> 63;
            if (i3 >= i) {
                return;
            }
            j = j3;
            i2 = i3;
        }
    }

    /**
     * Returns 0 before any packet, then one past the highest counter seen, which is not the
     * receive count.
     */
    public final long getNextCounter() {
        if (this.hasReceived) {
            return this.highestCounter + 1;
        }
        return 0L;
    }

    private void setBit(int i) {
        int i2 = i / 64;
        long[] jArr = this.bitmap;
        int i3 = i % 64;
        jArr[i2] = jArr[i2] | (1L << i3);
    }
}
