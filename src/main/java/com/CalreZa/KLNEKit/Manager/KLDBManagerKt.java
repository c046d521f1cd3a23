/*
 * Fixed database limits: at most 1000 records per fetch or per pending TCP or UDP queue, and at
 * most 4194304 bytes (4 MiB) per page or per pending queue.
 */
package com.CalreZa.KLNEKit.Manager;

public final class KLDBManagerKt {

    public static final int KLDBMaximumFetchCount = 1000;
    public static final int KLDBMaximumPageRecordBytes = 4194304;
    public static final int KLDBMaximumPendingTCPRecordBytes = 4194304;
    public static final int KLDBMaximumPendingTCPRecordCount = 1000;
    public static final int KLDBMaximumPendingUDPRecordBytes = 4194304;
    public static final int KLDBMaximumPendingUDPRecordCount = 1000;
    /**
     * Per-record overhead of 128 bytes, private to this class.
     */
    private static final long KLDBRecordOverheadBytes = 128;

}
