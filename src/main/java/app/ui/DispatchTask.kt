/*
 * Bundles many unrelated deferred actions into one Runnable: the constructor stores a receiver, a
 * numeric selector and one argument, and run() casts target and arg to the types that selector
 * expects before acting on them. The actions include updating upload screen state, notifying work
 * listeners under a lock, serving sockets, pumping TUN packets in a blocking read loop, and
 * recording Crashlytics user ids and non-fatal errors. The three stored values are the only state,
 * and a kind paired with the wrong objects fails with ClassCastException only when run() executes.
 * Any kind outside 0 to 28 takes the last branch.
 */
package app.ui

import android.app.job.JobParameters
import android.app.job.JobService
import android.os.StrictMode
import android.system.OsConstants
import android.util.Log
import android.util.LongSparseArray
import com.CalreZa.KLNEKit.Communication.KLComPacket
import com.CalreZa.KLNEKit.Communication.KLComServerManager
import com.CalreZa.KLNEKit.Communication.KLComServerSession
import com.CalreZa.KLNEKit.TUN.Platform.KLTUNStreamPacketIO
import com.CalreZa.KLNEKit.Tunnel.KLTunnel
import com.CalreZa.KLNEKit.Utils.KLLocalProcessLookup
import com.CalreZa.KLNEKit.Utils.KLSerialExecutor
import com.google.android.datatransport.runtime.scheduling.jobscheduling.JobInfoSchedulerService
import com.calreza.chute.R
import com.calreza.chute.WifiUploadActivity
import app.ui3.qb_2
import java.io.IOException
import java.lang.ref.WeakReference
import java.net.ServerSocket
import java.nio.channels.ServerSocketChannel
import java.util.Collections
import java.util.UUID
import java.util.concurrent.Callable
import java.util.concurrent.CompletableFuture
import java.util.concurrent.atomic.AtomicMarkableReference

/** Runs one of several small tasks, selected by [kind], on [target] with [arg]. */
class DispatchTask(
    val target: Any?,
    val kind: Int,
    val arg: Any?
) : Runnable {

    /**
     * Fixes kind to 26, so running the task records error as a non-fatal event.
     */
    constructor(crashlytics: jb.t_2, error: Throwable) : this(crashlytics, 26, error)

public override fun run() {
      when (kind) {
        0 -> {
          val activity = target as WifiUploadActivity
		  
          val file = arg as app.chute.core.UploadedFile
          val uploaded = activity.uploadedFiles
          uploaded.value = ph.m_2.a0(uploaded.value as Collection<*>, file.name)
          val message = activity.message
          val text = activity.getString(R.string.wifi_uploaded_file, file.name)
          message.value = spinner.Message(spinner.MessageType.SUCCESS, text, 2.0f)
        }
		1 -> {
          val activity = target as WifiUploadActivity
		  
          val info = arg as app.convert.ServerState
          activity.serverState.value = info
        }
        2 -> {
          val owner = target as b.o_2
          val request = arg as b.g0_2
          owner.a.a(b.h_2(request, 0, owner))
        }
        3 -> {
          val processor = target as b6.e_2
          val workId = arg as j6.j
          // Listeners are called while holding processor.k, so code locking the same object cannot
          // change the list mid-loop; each receives workId with false.
          synchronized(processor.k) {
            val listeners = processor.j
            val size = listeners.size
            var i = 0
            while (i < size) {
              val listener = listeners[i]
              i++
              (listener as b6.b_2).e(workId, false)
            }
          }
        }
        4 -> {
          val item = target as c6.d
          
          val packet = arg as b6.k_2
          (item.c as j6.e_2).J(packet, 3)
        }
        // Kinds 5 to 11 only cast target and arg and hand them to a static helper.
        5 -> KLComServerManager.serveSocket(target as ServerSocket, arg as di.a_2)
        6 -> KLComServerManager.serveChannel(target as ServerSocketChannel, arg as di.a_2)
        7 -> KLComServerSession.sendPacket(target as KLComServerSession, arg as KLComPacket)
        8 -> KLTUNStreamPacketIO.readPackets(target as KLTUNStreamPacketIO, arg as di.c_2)
        9 -> KLTunnel.handleWeakReference(target as KLTunnel, arg as WeakReference<*>)
        10 -> KLLocalProcessLookup.completeWithProcess(target as CompletableFuture<*>, arg as Process)
        11 -> KLSerialExecutor.runTask(target as Runnable, arg as KLSerialExecutor)
        12 -> {
          val provider = target as db.r_2
          val newProvider = arg as cc.b_2
          // provide() may succeed only once: provider.b must still be the shared value db.r_2.d,
          // else this throws before any state changes.
          if (provider.b !== db.r_2.d) {
            throw IllegalStateException("provide() can be called only once.")
          }
          // The pending handler is taken and newProvider installed under the provider lock; the
          // old handler is then called outside that lock.
          val handler = synchronized(provider) {
            val current = provider.a
            provider.a = null
            provider.b = newProvider
            current
          }
          handler.f(newProvider)
        }
        13 -> {
          val set = target as db.q_2
          val provider = arg as cc.b_2
          synchronized(set) {
            // While set.b is null providers are kept in set.a; once set.b exists each provider's
            // get() result is added there instead.
            if (set.b == null) {
              set.a.add(provider)
            } else {
              set.b.add(provider.get())
            }
          }
        }
        14 -> {
          val factory = target as eb.a_2
          val runnable = arg as Runnable
          // The factory's thread priority, and its StrictMode policy when present, apply to the
          // current thread before runnable runs.
          android.os.Process.setThreadPriority(factory.c)
          val policy = factory.d
          if (policy != null) {
            StrictMode.setThreadPolicy(policy)
          }
          runnable.run()
        }
        15 -> {
          val call = target as Callable<*>
          val future: g3.h_2 = (arg as ic.c_2).b as eb.h_2
          try {
                    // A value from call() goes to future.l; an Exception thrown by call() goes to
                    // future.m.
                    future.l(call.call())
                } catch (e: Exception) {
                    future.m(e)
                }
        }
        16 -> {
          val service: JobService = target as JobInfoSchedulerService
          val params = arg as JobParameters
          // Reports the job done with no reschedule request.
          service.jobFinished(params, false)
        }
        17 -> {
          val packetIO = target as app.vpn2.TunPacketIO
          val onPacket = arg as di.c_2
          val device = packetIO.device
          val running = packetIO.running
          // Each read allows the MTU plus 64 bytes, e.g. mtu 1500 gives a 1564-byte buffer.
          val bufferSize = packetIO.mtu + 64
          val buffer = ByteArray(bufferSize)
          try {
            while (running.get()) {
              val length = try {
                device.read(bufferSize, buffer)
              } catch (e: app.vpn2.WouldBlockException) {
                // Nothing to read yet: wait until the device becomes readable.
                device.poll(OsConstants.POLLIN.toShort())
                continue
              }
              // Zero or negative length is treated as end of input; the throw leaves the loop,
              // reaches the outer catch and is reported as a read failure.
              if (length <= 0) {
                throw IOException("TUN input reached EOF")
              }
              // Rechecked after the read so data arriving after stop is neither counted nor
              // delivered; the return still runs finally.
              if (!running.get()) {
                return
              }
              packetIO.packetCount.incrementAndGet()
              packetIO.byteCount.addAndGet(length.toLong())
              try {
                // Delivers a copy cut to length because buffer is overwritten by the next read.
                onPacket.invoke(buffer.copyOf(length))
              } catch (e: Exception) {
                // Handler errors never end the loop; they are logged only while running, and
                // runCatching drops any failure of the log call.
                if (running.get()) {
                  val message = "TUN packet handler failed (continuing): " + e.message
                  runCatching { Log.w("AndroidTunPacketIO", message) }
                }
              }
            }
          } catch (e: Exception) {
            // Catching InterruptedException clears the thread's interrupt flag, so it is set again
            // before reporting.
            if (e is InterruptedException) {
              Thread.currentThread().interrupt()
            }
            packetIO.reportFailure("read", e)
          } finally {
            // Runs on every exit: stop, end of input or any failure.
            packetIO.closeReader()
          }
        }
        18 -> {
          val action = target as di.a_2
          val dispatcher = (arg as app.vpn2.IoWorker).dispatcher
          try {
            action.invoke()
          } finally {
            // Closed even if action throws.
            dispatcher.close()
          }
        }
        19 -> {
          val connection = target as gn.l_2
          (connection).t.disconnected(arg as xm.c_2)
        }
        20 -> {
          val connection = target as gn.l_2
          connection.t.connected(arg as xm.a_2)
        }
        21 -> {
          val connection = target as gn.l_2
          val event = arg as en.g_2
          connection.x.accept(event.a)
        }
        22 -> {
          val controllers = target as List<*>
          val tracker = arg as h6.e_2
          for (controller in controllers) {
            (controller as g6.a_2).a(tracker.e)
          }
        }
        23 -> qb_2.a(target as i1.c_2, arg as LongSparseArray<*>)
        24 -> (target as jb.o_2).c(arg as String, false)
        25 -> {
          val crashlytics = target as jb.t_2
          val userId = arg as String
          val metadata = crashlytics.h.d_2
          // The id is first passed through lb.e_2.a with 1024, and that result is what gets
          // compared and stored.
          val sanitized = lb.e_2.a(1024, userId)
          val lock = metadata.h as AtomicMarkableReference<*>
          // Compare and set share one lock, so the stored id changes only when it differs; an
          // equal id returns early and queues no follow-up task.
          synchronized(lock) {
            val current = (metadata.h as AtomicMarkableReference<*>).reference as String?
            if (sanitized == current) {
              return
            }
            @Suppress("UNCHECKED_CAST")
            (metadata.h as AtomicMarkableReference<String?>).set(sanitized, true)
          }
          (metadata.d as kb.d).b.a(a6.q_2(28, metadata))
        }
        26 -> {
          val crashlytics = target as jb.t_2
          val error = arg as Throwable
          val map = Collections.emptyMap<String, String>()
          val controller = crashlytics.h
          val thread = Thread.currentThread()
          val currentTimeMillis = System.currentTimeMillis()
          val handler = controller.n
          // Nothing is written when handler exists and its e flag is set; otherwise the error
          // needs an open session id.
          if (handler == null || !handler.e.get()) {
            // Seconds are whole, e.g. 5500 ms becomes 5.
            val timestampSeconds = currentTimeMillis / 1000L
            val sessionId = controller.g()
            if (sessionId == null) {
              Log.w("FirebaseCrashlytics",
                  "Tried to write a non-fatal exception while no session was open.", null)
            } else {
              val eventMetadata = lb.c_2(sessionId, timestampSeconds, map)
              val coordinator = controller.m
              Log.isLoggable("FirebaseCrashlytics", 2)
              // Recorded with type "error", the current thread and an empty map of custom keys.
              coordinator.m(error, thread, "error", eventMetadata, false)
            }
          }
        }
        27 -> {
          val workManager = target as b6.s_2
          val id = (arg as UUID).toString()
          e9.i.n(workManager, id)
        }
        28 -> {
          val session = target as kn.j
          val callback = arg as bn.a_2
          session.f.i(java.util.List.of(en.p_2(), en.m_2(2)), callback)
        }
        else -> {
          // command runs first and executor.a() always follows, even when command throws.
          val command = target as Runnable
          val executor = arg as k6.g_2
          try {
            command.run()
          } finally {
            executor.a()
          }
        }
      }
    }

}
