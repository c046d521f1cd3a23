/*
 * Tracks bytes and write counts queued per stream and across the whole connection, and admits a
 * write only when it fits all three caps. Callers pair each successful reserve with a later
 * release for the same stream and size, and clear drops all bookkeeping at once. Every method is
 * synchronized on the instance, so the per-stream maps and the two totals change together.
 */
package com.CalreZa.KLNEKit.RawSocket.QUIC;

import java.util.LinkedHashMap;
import java.util.Map;

public final class KLQUICWriteBudget {
    private final long perStreamLimit;
    private final long connectionLimit;
    /**
     * The same cap applies both to each stream's queued writes and to the connection total, so one
     * busy stream can use the whole count.
     */
    private final int maximumWriteCount;

    private final Map<Long, Long> queuedBytesByStream = new LinkedHashMap<>();
    private final Map<Long, Integer> queuedWriteCountByStream = new LinkedHashMap<>();

    private long totalQueuedBytes = 0L;
    private int totalQueuedWriteCount = 0;

    public KLQUICWriteBudget(long perStreamLimit, long connectionLimit, int maximumWriteCount) {
        this.perStreamLimit = perStreamLimit;
        this.connectionLimit = connectionLimit;
        this.maximumWriteCount = maximumWriteCount;
    }

    public final synchronized boolean reserve(long streamId, int bytes) {
        // Negative sizes are refused, but a zero byte request still counts as a write and takes a
        // write slot.
        if (bytes < 0) return false;

        long streamQueuedBytes = queuedBytesByStream.getOrDefault(streamId, 0L);
        int streamQueuedWrites = queuedWriteCountByStream.getOrDefault(streamId, 0);
        long requestedBytes = bytes;

        // Clamping the queued amount keeps the remaining room at zero or above; with a limit of
        // 100 and 80 queued, a 30 byte request fails because only 20 remain.
        if (requestedBytes > perStreamLimit - Math.min(streamQueuedBytes, perStreamLimit)) {
            return false;
        }
        if (requestedBytes > connectionLimit - Math.min(totalQueuedBytes, connectionLimit)) {
            return false;
        }
        if (streamQueuedWrites >= maximumWriteCount || totalQueuedWriteCount >= maximumWriteCount) {
            return false;
        }

        queuedBytesByStream.put(streamId, streamQueuedBytes + requestedBytes);
        queuedWriteCountByStream.put(streamId, streamQueuedWrites + 1);
        totalQueuedBytes += requestedBytes;
        totalQueuedWriteCount += 1;
        return true;
    }

    public final synchronized void release(long streamId, int bytes) {
        long streamQueuedBytes = queuedBytesByStream.getOrDefault(streamId, 0L);
        long releasedBytes = bytes;
        if (releasedBytes < 0L) releasedBytes = 0L;
        // Release is clamped to what the stream holds, so releasing 50 from a stream holding 20
        // frees 20 and the total drops by 20, not 50.
        if (releasedBytes > streamQueuedBytes) releasedBytes = streamQueuedBytes;

        long remainingStreamBytes = streamQueuedBytes - releasedBytes;
        if (remainingStreamBytes == 0L) {
            queuedBytesByStream.remove(streamId);
        } else {
            queuedBytesByStream.put(streamId, remainingStreamBytes);
        }

        totalQueuedBytes = Math.max(0L, totalQueuedBytes - releasedBytes);

        int streamQueuedWrites = queuedWriteCountByStream.getOrDefault(streamId, 0);
        // Each call drops one write whatever the byte count, and the entry is removed at one or
        // fewer so idle streams leave no key.
        if (streamQueuedWrites <= 1) {
            queuedWriteCountByStream.remove(streamId);
        } else {
            queuedWriteCountByStream.put(streamId, streamQueuedWrites - 1);
        }
        if (totalQueuedWriteCount > 0) {
            totalQueuedWriteCount -= 1;
        }
    }

    public final synchronized void clear() {
        queuedBytesByStream.clear();
        queuedWriteCountByStream.clear();
        totalQueuedBytes = 0L;
        totalQueuedWriteCount = 0;
    }

    public final synchronized long queuedBytes$KLNEKit_Kotlin(long streamId) {
        Long value = queuedBytesByStream.get(streamId);
        return value != null ? value : 0L;
    }

    public final synchronized long totalBytes$KLNEKit_Kotlin() {
        return totalQueuedBytes;
    }
}
