/*
 * Routes one payload to the action its integer kind selects, casting the payload to the type that
 * branch expects, so a mismatched payload throws ClassCastException. Some branches clear a
 * screen's message, set a migration flag or read text. Kinds 6 and 7 drive a work database, after
 * checking a continuation for cycles or cancelling scheduled jobs. Kinds 9 to 27 forward to
 * describe helpers. The callback stored by the State constructor is the only state beyond kind and
 * payload, and only kind 8 uses it.
 */
package app.ui

import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.os.Build
import androidx.compose.runtime.State
import androidx.core.os.bundleOf
import androidx.work.impl.WorkDatabase
import app.migration.ConfigEntry
import app.prefs.PreferenceStore
import spinner.ErrorInfo
import app.widget.EditorField
import com.CalreZa.KLNEKit.AdapterSocket.KLAdapterSocket
import com.CalreZa.KLNEKit.AdapterSocket.KLVLESSAdapterSocket
import com.CalreZa.KLNEKit.AdapterSocket.KLVMessAdapterSocket
import com.CalreZa.KLNEKit.AdapterSocket.ShadowsocksR.KLSSRProcessor
import com.CalreZa.KLNEKit.Communication.KLComConnection
import com.CalreZa.KLNEKit.Communication.KLComServerSession
import com.CalreZa.KLNEKit.Configurations.Rules.KLRuleProvider
import com.CalreZa.KLNEKit.Manager.KLReportManager
import com.CalreZa.KLNEKit.Manager.KLRuleManager
import com.CalreZa.KLNEKit.Manager.KLRuleSetManager
import com.CalreZa.KLNEKit.Manager.KLRuleTableChange
import com.CalreZa.KLNEKit.ProxySocket.KLProxySocket
import com.CalreZa.KLNEKit.RawSocket.Mux.KLConnectionPoolManager
import com.CalreZa.KLNEKit.RawSocket.Mux.KLMultiplexConnection
import com.CalreZa.KLNEKit.RawSocket.SSH.KLSSHIdleTimeoutMonitor
import com.CalreZa.KLNEKit.RawSocket.SSH.KLSSHJChannel
import com.CalreZa.KLNEKit.RawSocket.TCP.KLTCPBaseSocket
import com.CalreZa.KLNEKit.Record.KLTunnelRecord
import com.CalreZa.KLNEKit.Tunnel.KLTunnelManager
import com.calreza.chute.AppListActivity
import com.calreza.chute.GeoIpDatabaseActivity
import java.io.File
import java.net.Socket
import java.nio.channels.SocketChannel
import java.util.concurrent.CountDownLatch

class TaskDispatcher(
    private val kind: Int,
    private val payload: Any?,
) {

    /**
     * Set only by the State constructor; instances built with the primary constructor keep null,
     * so kind 8 then does nothing.
     */
    private var callback: (() -> Any?)? = null

    /**
     * The State form always yields kind 8; it calls callback while the state holds an ErrorInfo.
     */
    constructor(state: State<*>, callback: () -> Any?) : this(8, state) {
        this.callback = callback
    }

    operator fun invoke(): Any? {
        when (kind) {
            0 -> {
                (payload as AppListActivity).message.value = null
                return Unit
            }
            1 -> {
                val counts = payload as b0.c0_2
                // True when g() of d_2.b exceeds 0 or g() of d_2.c exceeds 24; for example, 0 and
                // 25 gives true, while 0 and 24 gives false.
                return (counts.d_2.b as u0.a1_2).g() > 0 || (counts.d_2.c as u0.a1_2).g() > 24
            }
            2 -> {
                val entry = payload as ConfigEntry
                // Writes a fixed flag, so running this again only rewrites true.
                PreferenceStore.putBoolean(entry.preferences, "trojan_tls_migrated", true)
                return Unit
            }
            3 -> {
                val field = payload as EditorField
                return field.text.toString()
            }
            4 -> {
                (payload as GeoIpDatabaseActivity).message.value = null
                return Unit
            }
            5 -> return androidx.lifecycle.q0_2.h(payload as androidx.lifecycle.b1_2)
            6 -> {
                val continuation = payload as b6.p_2
                val workManager = continuation.a
                val visited = HashSet<String>()
                // For example, ids {A} with prerequisites {B, A} intersect at A, so the check
                // below throws.
                visited.addAll(continuation.e)
                val prerequisiteIds = b6.p_2.p(continuation)
                // A continuation whose own ids appear among its prerequisites is cyclic.
                val hasCycles = visited.any { prerequisiteIds.contains(it) }
                if (!hasCycles) {
                    visited.removeAll(continuation.e)
                }
                if (hasCycles) {
                    throw IllegalStateException("WorkContinuation has cycles ($continuation)")
                }
                val database: WorkDatabase = workManager.c
                val configuration = workManager.b
                // database.k() sits in the finally block, so it follows database.c() even when the
                // calls between throw; database.p() is reached only when e9.j.a and k6.a_2.a both
                // return normally.
                database.c()
                val needsScheduling = try {
                    e9.j.a(database, configuration, continuation)
                    val added = k6.a_2.a(continuation)
                    database.p()
                    added
                } finally {
                    database.k()
                }
                // The Boolean from k6.a_2.a decides whether b6.j.b runs once the block is closed.
                if (needsScheduling) {
                    b6.j.b(configuration, workManager.c, workManager.e)
                }
                return Unit
            }
            7 -> {
                val workManager = payload as b6.s_2
                val database: WorkDatabase = workManager.c
                val context = workManager.a
                // This extra cancelAll through e6.b_2.b runs only on API level 34 and above.
                if (Build.VERSION.SDK_INT >= 34) {
                    e6.b_2.b(context).cancelAll()
                }
                val jobScheduler = context.getSystemService("jobscheduler") as JobScheduler
                // A null or empty job list skips the loop; otherwise e6.d.b is called with each
                // job's id.
                val pendingJobs = e6.d.e(context, jobScheduler)
                if (pendingJobs != null && !pendingJobs.isEmpty()) {
                    for (jobInfo in pendingJobs) {
                        e6.d.b(jobScheduler, (jobInfo as JobInfo).id)
                    }
                }
                val workSpecDao = database.u()
                val workDatabase = workSpecDao.a
                workDatabase.b()
                val statement = workSpecDao.m
                // The compiled statement is passed back to statement.f in the outer finally, even
                // if executing it or closing the inner block throws.
                val compiled = statement.a()
                try {
                    workDatabase.c()
                    try {
                        // Runs inside the same c, p, k bracket as kind 6, with p reached only if
                        // execution returns normally.
                        compiled.a()
                        workDatabase.p()
                    } finally {
                        workDatabase.k()
                    }
                } finally {
                    statement.f(compiled)
                }
                // Unlike kind 6, b6.j.b runs unconditionally here, after the jobs and the
                // statement are handled.
                b6.j.b(workManager.b, database, workManager.e)
                return Unit
            }
            8 -> {
                val stateHolder = payload as State<*>
                // The cast is nullable, so a null value skips the callback; a value of any other
                // type throws ClassCastException.
                val errorInfo = stateHolder.value as ErrorInfo?
                if (errorInfo != null) {
                    callback?.invoke()
                }
                return Unit
            }
            // Kinds 9 through 27 only cast and forward, each returning whatever its describe
            // helper returns.
            9 -> return KLAdapterSocket.describe(payload as KLAdapterSocket)
            10 -> return KLVLESSAdapterSocket.describe(payload as KLVLESSAdapterSocket)
            11 -> return KLVMessAdapterSocket.describe(payload as KLVMessAdapterSocket)
            12 -> return KLSSRProcessor.describe(payload as KLSSRProcessor)
            13 -> return KLComServerSession.describeSocket(payload as Socket)
            14 -> return KLComServerSession.describeConnection(payload as KLComConnection)
            15 -> return KLComServerSession.describeChannel(payload as SocketChannel)
            16 -> return KLReportManager.describeMap(payload as Map<*, *>)
            17 -> return KLReportManager.describeRecord(payload as KLTunnelRecord)
            18 -> return KLRuleManager.describe(payload as kotlin.jvm.internal.y_2)
            19 -> return KLRuleSetManager.describeProvider(payload as KLRuleProvider)
            20 -> return KLRuleSetManager.describeFile(payload as File)
            21 -> return KLConnectionPoolManager.describe(payload as Pair<*, *>)
            22 -> return KLMultiplexConnection.describe(payload as KLTCPBaseSocket)
            23 -> return KLSSHIdleTimeoutMonitor.describe(payload as KLSSHIdleTimeoutMonitor)
            24 -> return KLSSHJChannel.describe(payload as lj.a_2)
            25 -> return KLTunnelManager.describeSocket(payload as KLProxySocket)
            26 -> return KLTunnelManager.describeLatch(payload as CountDownLatch)
            27 -> return KLTunnelManager.describeChange(payload as KLRuleTableChange)
            28 -> {
                val holder = payload as d1.a_2
                val type = holder.a
                // A holder whose d is still null fails with IllegalArgumentException before type.b
                // is called.
                val value = holder.d ?: throw IllegalArgumentException("Value should be initialized")
                return type.b(holder, value)
            }
            else -> {
                // Reached by every kind outside 0 to 28, negatives included, so such payloads must
                // be a d1.i.
                val param = payload as d1.i
                val temporary = bundleOf()
                param.b.y(temporary)
                // Callers get null rather than an empty Bundle when param.b.y added nothing.
                return if (!temporary.isEmpty) temporary else null
            }
        }
    }
}
