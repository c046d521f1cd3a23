/*
 * Gives each subsystem its own way to create threads while sharing one ThreadFactory class. An
 * executor built with a router of a given kind calls newThread for each worker, and the router
 * forwards the runnable to that subsystem's static creator and returns its thread unchanged. Only
 * an int is stored, so two routers with the same kind create threads through the same method. Any
 * name, daemon flag or priority on the thread comes from the creator, since the router sets none.
 */
package com.CalreZa.KLNEKit.Network;

import com.CalreZa.KLNEKit.ProxySocket.KLHTTPProxySocket;
import com.CalreZa.KLNEKit.RawSocket.Mux.KLConnectionPoolManager;
import com.CalreZa.KLNEKit.RawSocket.UDP.KLPolicyUDPSocket;
import com.CalreZa.KLNEKit.SSL.KLTUNTLSMiddler;
import com.CalreZa.KLNEKit.TUN.KLTunTcpConnectionManager;
import com.CalreZa.KLNEKit.TUN.Packet.KLIPv4FragmentReassembler;
import com.CalreZa.KLNEKit.TUN.Packet.KLIPv6FragmentReassembler;
import com.CalreZa.KLNEKit.TUN.TCP.KLLwIPTUNBackend;
import com.CalreZa.KLNEKit.TUN.TCP.KLTUNPacketOutputQueue;
import com.CalreZa.KLNEKit.Utils.KLBackgroundQueue;
import com.CalreZa.KLNEKit.Utils.KLEgressIPDetector;
import com.CalreZa.KLNEKit.Utils.KLLocalProcessLookup;
import com.CalreZa.KLNEKit.Utils.KLLwIPEventLoop;
import com.CalreZa.KLNEKit.Utils.KLQueueManager;
import com.CalreZa.KLNEKit.Utils.KLSharedSerialQueue;
import com.CalreZa.KLNEKit.Utils.KLUtils;
import com.CalreZa.KLNEKit.Utils.KLVerifyState;

import app.chute.tasks.BuilderFactory;

import java.util.concurrent.ThreadFactory;

/**
 * A thread factory that delegates to the static thread-creating method selected by {@code kind}.
 */
public final class ThreadFactoryRouter implements ThreadFactory {
  /**
   * Fixed at construction, so one router always creates threads through the same method.
   */
  public final int kind;

  public ThreadFactoryRouter(int kind) {
    this.kind = kind;
  }

  /**
   * The runnable is passed on as given. If a creator returns null, the executor receives null,
   * which ThreadFactory allows as a refusal to create a thread.
   */
  @Override
  public final Thread newThread(Runnable runnable) {
    // Kinds 0 to 24 each map to exactly one creator; any other value, negatives included, reaches
    // the default case.
    switch (this.kind) {
      case 0:
        return KLMonoTimer.newTimerThread(runnable);
      case 1:
        return KLURLSessionConnectionPool.newSchedulerThread(runnable);
      case 2:
        return KLURLSessionKt.createBodyStreamCloseThread(runnable);
      case 3:
        return KLURLSessionKt.createTaskTimeoutThread(runnable);
      case 4:
        return KLWebSocket.newCloseThread(runnable);
      case 5:
        return KLXHTTPH2Link.newWatchdogThread(runnable);
      case 6:
        return KLXHTTPUploader.newFlushThread(runnable);
      case 7:
        return KLuTLSSocket.newWorkerThread(runnable);
      case 8:
        return KLHTTPProxySocket.newRelayThread(runnable);
      case 9:
        return KLConnectionPoolManager.createSchedulerThread(runnable);
      case 10:
        return KLPolicyUDPSocket.newAcquireTimerThread(runnable);
      case 11:
        return KLTUNTLSMiddler.newMiddlerThread(runnable);
      case 12:
        return KLTunTcpConnectionManager.newSnifferThread(runnable);
      case 13:
        return KLIPv4FragmentReassembler.createSweepThread(runnable);
      case 14:
        return KLIPv6FragmentReassembler.createSweepThread(runnable);
      case 15:
        return KLLwIPTUNBackend.newSniffThread(runnable);
      case 16:
        return KLTUNPacketOutputQueue.newOutputThread(runnable);
      case 17:
        return KLBackgroundQueue.newThread(runnable);
      case 18:
        return KLEgressIPDetector.newSettleThread(runnable);
      case 19:
        return KLLocalProcessLookup.newLookupThread(runnable);
      case 20:
        return KLLwIPEventLoop.runExecutorThreadFactory(runnable);
      case 21:
        return KLQueueManager.newMainQueueThread(runnable);
      case 22:
        return KLSharedSerialQueue.createWorkerThread(runnable);
      case 23:
        return KLUtils.newDeadlineThread(runnable);
      case 24:
        return KLVerifyState.newExpiryThread(runnable);
      default:
        // The default builds the thread through a shared builder with a fixed thread name and a
        // boolean flag instead of a per-subsystem creator. An out-of-range kind therefore still
        // yields a thread, but under that fixed name.
        return BuilderFactory.newThread(runnable, "ChuteLicenseVerify", true);
    }
  }
}
