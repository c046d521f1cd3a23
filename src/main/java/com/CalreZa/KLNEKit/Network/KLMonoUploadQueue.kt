package com.CalreZa.KLNEKit.Network;

/**
 * Reports the upload backlog in bytes and whether the stream was accepted.
 */
public interface KLMonoUploadQueue {

    long getQueuedUploadBytes();

    boolean getStreamAccepted();
}
