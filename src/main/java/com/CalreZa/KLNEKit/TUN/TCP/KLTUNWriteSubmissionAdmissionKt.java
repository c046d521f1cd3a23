/*
 * Public caps for native write submissions: 409,600 bytes and 4096 writes. Pipeline sizes are
 * 131,072 bytes for MITM download and 262,144 bytes for download.
 */
package com.CalreZa.KLNEKit.TUN.TCP;

public final class KLTUNWriteSubmissionAdmissionKt {
   public static final int KLTUN_NATIVE_WRITE_SUBMISSION_BYTE_LIMIT = 160 * 2560;
   public static final int KLTUN_NATIVE_WRITE_SUBMISSION_COUNT_LIMIT = 4096;
   public static final int KLTUN_NATIVE_MITM_DOWNLOAD_PIPELINE_BYTES = 8 * 16384;
   public static final int KLTUN_NATIVE_DOWNLOAD_PIPELINE_BYTES = 16 * 16384;
}
