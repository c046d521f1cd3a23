/*
 * Tracks which message counters have arrived, so duplicates and counters too far behind are
 * refused. willAccept() runs the checks without changing state. markReceived() applies the same
 * checks, then records the counter and moves the 1024-bit window forward when a higher counter
 * arrives. Both read highestCounter, hasReceived and the sixteen-word bitmap, and receiveCount
 * grows only when markReceived returns true.
 */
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

    public CounterValidator() {
        this.windowSize = 1024L;
        this.wordCount = 16;
        this.bitmap = new long[16];
    }

    public final boolean willAccept(long counter) {
        // The unsigned limit applies before anything else, so even a first counter at or above it
        // is refused.
        if (Long.compareUnsigned(counter, REJECT_AFTER_MESSAGES) >= 0) {
            return false;
        }
        if (!this.hasReceived) {
            // Before any counter is recorded, every counter below the limit is acceptable.
            return true;
        }
        if (Long.compareUnsigned(counter, this.highestCounter) > 0) {
            return true;
        }
        // Example: with highestCounter 2000 and counter 1000, the offset is 1000, which lies
        // inside the window, so the answer depends on bit 1000 (word 15, bit 40).
        long offset = this.highestCounter - counter;
        if (Long.compareUnsigned(offset, this.windowSize) >= 0) {
            return false;
        }
        return !getBit((int) offset);
    }

    public final boolean markReceived(long counter) {
        if (Long.compareUnsigned(counter, REJECT_AFTER_MESSAGES) >= 0) {
            return false;
        }
        // The first recorded counter clears any old bitmap contents and becomes the top of the
        // window at offset 0.
        if (!this.hasReceived) {
            this.hasReceived = true;
            int words = this.wordCount;
            for (int word = 0; word < words; word++) {
                this.bitmap[word] = 0;
            }
            this.highestCounter = counter;
            setBit(0);
            this.receiveCount++;
            return true;
        }
        if (Long.compareUnsigned(counter, this.highestCounter) > 0) {
            long jump = counter - this.highestCounter;
            // A jump of 1024 or more leaves no old mark inside the window, so the bitmap is
            // cleared instead of shifted.
            if (Long.compareUnsigned(jump, this.windowSize) >= 0) {
                int words = this.wordCount;
                for (int word = 0; word < words; word++) {
                    this.bitmap[word] = 0;
                }
            } else {
                // Shifts one bit per step, so a jump of 3 moves every earlier mark three offsets
                // further back, and marks pushed past offset 1023 are dropped.
                int steps = (int) jump;
                for (int step = 0; step < steps; step++) {
                    shiftBitmapLeft();
                }
            }
            this.highestCounter = counter;
            setBit(0);
            this.receiveCount++;
            return true;
        }
        long offset = this.highestCounter - counter;
        // Duplicates and counters 1024 or more behind are refused and leave receiveCount
        // unchanged.
        if (Long.compareUnsigned(offset, this.windowSize) >= 0 || getBit((int) offset)) {
            return false;
        }
        setBit((int) offset);
        this.receiveCount++;
        return true;
    }

    public final long getReceiveCount() {
        return this.receiveCount;
    }

    /**
     * Offsets here are always 0 to 1023, so word is 0 to 15; offset 70, for example, reads word 1,
     * bit 6.
     */
    private boolean getBit(int offset) {
        int word = offset / 64;
        int bit = offset % 64;
        return ((this.bitmap[word] >>> bit) & 1) == 1;
    }

    /**
     * Moves every bit one offset higher: each word shifts left by one and takes the top bit of the
     * word before it as its new bit 0, and the top bit of the last word is lost.
     */
    private void shiftBitmapLeft() {
        int words = this.wordCount;
        int word = 0;
        if (word >= words) {
            return;
        }
        long carry = 0;
        while (true) {
            int next = word + 1;
            long value = this.bitmap[word];
            this.bitmap[word] = carry | (value << 1);
            long nextCarry = value >>> 63;
            if (next >= words) {
                return;
            }
            carry = nextCarry;
            word = next;
        }
    }

    /**
     * Returns one past the highest recorded counter, or 0 if nothing has been recorded yet.
     */
    public final long getNextCounter() {
        if (this.hasReceived) {
            return this.highestCounter + 1;
        }
        return 0L;
    }

    private void setBit(int offset) {
        int word = offset / 64;
        int bit = offset % 64;
        this.bitmap[word] = this.bitmap[word] | (1L << bit);
    }
}
