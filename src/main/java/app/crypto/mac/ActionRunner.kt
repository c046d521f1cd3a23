/*
 * Runs one of several small actions chosen by an integer kind, with an untyped payload that each
 * branch casts to the type it needs. Callers hold an ActionRunner as a plain function value and
 * call it with no arguments, so kind and payload travel together. The branches cover draining
 * change notifications, reading a file descriptor, making a random id, reading network and cached
 * dashboard data, reloading a dashboard, creating a keystore MAC key and resuming a frame-clock
 * awaiter. A payload of the wrong type fails with ClassCastException in the branch that casts it.
 */
package app.crypto.mac

import android.net.ConnectivityManager
import android.os.ParcelFileDescriptor
import android.security.keystore.KeyGenParameterSpec
import androidx.lifecycle.lifecycleScope
import app.chute.core.NetworkAddresses
import app.dashboard.CachedPayload
import app.dashboard.HexValue
import app.dashboard.ImageBlock
import app.dashboard.JsonBlock
import app.dashboard.TextBlock
import app.dashboard.TreeContainer
import app.license.KeyStoreHelper
import app.sync.AwaitHolder
import app.util.hexDump
import com.CalreZa.KLNEKit.DNS.KLDNSManager
import com.CalreZa.KLNEKit.Network.KLSystemNetworkType
import com.calreza.chute.dashboard.RuntimeDashboardActivity
import java.util.UUID
import javax.crypto.KeyGenerator
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch

/**
 * Kinds 0 through 12 have their own branches, and every other value, negative ones included, goes
 * to the final recomposer branch.
 */
class ActionRunner(val kind: Int, val payload: Any?) : () -> Any? {
    override fun invoke(): Any? = when (kind) {
        0 -> {
            val batch = payload as PendingBatch
            // The pass repeats while drainChanges reports more changes; the notifying flag makes a
            // call that re-enters on the same thread under the lock skip the pass instead of
            // iterating the same sets twice.
            do {
                synchronized(batch.lock) {
                    if (!batch.notifying) {
                        batch.notifying = true
                        try {
                            val scopeMaps = batch.scopeMaps
                            val content = scopeMaps.a
                            val count = scopeMaps.c
                            for (i in 0 until count) {
                                val scopeMap = content[i] as ScopeMap
                                val invalidated = scopeMap.invalidated
                                val onChanged = scopeMap.onChanged
                                // visit every occupied slot of the set, eight metadata bytes per group
                                val elements = invalidated.b
                                val metadata = invalidated.a
                                // Each metadata long packs eight slot bytes; an empty set with
                                // fewer than two longs has a negative lastIndex and is skipped.
                                val lastIndex = metadata.size - 2
                                if (lastIndex >= 0) {
                                    var group = 0
                                    while (true) {
                                        var slots = metadata[group]
                                        // This test is true unless every byte in the group is
                                        // empty or deleted (high bit set), so groups that are
                                        // entirely vacant are skipped without a per-slot loop.
                                        if (slots.inv() shl 7 and slots and -0x7f7f7f7f7f7f7f80L != -0x7f7f7f7f7f7f7f80L) {
                                            // Gives 8 for every group before lastIndex and 7 for
                                            // the group at lastIndex; with lastIndex 2, group 0
                                            // gives 8 and group 2 gives 7.
                                            val slotCount = 8 - (group - lastIndex).inv().ushr(31)
                                            for (j in 0 until slotCount) {
                                                // A byte below 0x80 marks an occupied slot; its
                                                // element sits at group × 8 + j, so slot 3 of group
                                                // 2 is element 19.
                                                if (slots and 0xffL < 0x80L) {
                                                    onChanged(elements[(group shl 3) + j])
                                                }
                                                slots = slots shr 8
                                            }
                                            // Only the group at lastIndex scans fewer than 8
                                            // slots, so this ends the walk after that group.
                                            if (slotCount != 8) break
                                        }
                                        if (group == lastIndex) break
                                        group++
                                    }
                                }
                                invalidated.b()
                            }
                        } finally {
                            batch.notifying = false
                        }
                    }
                }
            } while (batch.drainChanges())
            Unit
        }
        // A negative descriptor yields null instead of the number.
        1 -> (payload as ParcelFileDescriptor).fd.takeIf { it >= 0 }
        2 -> UUID.randomUUID().toString()
        3 -> payload
        4 -> (payload as l0.v_2).a().S(l0.u_2.b)
        5 -> {
            val entry = payload as l0.z_2
            // Nothing runs unless entry.a is set, and scope.a is called only when both scope and
            // scope.a are non-null.
            if (null != entry.a) {
                ph.t_2.w(entry.b, ff.r1_2(18))
                val scope = entry.c
                if (scope != null) {
                    scope.a?.r(scope, null)
                }
            }
            Unit
        }
        6 -> {
            (payload as AwaitHolder).latch.await()
            Unit
        }
        7 -> {
            val manager = payload as ConnectivityManager
            // Any exception thrown while resolving is swallowed and reported as the Unknown
            // network type.
            runCatching { NetworkAddresses.resolve(manager) }
                .getOrDefault(KLSystemNetworkType.Unknown)
        }
        // The when has no else branch, so these four cases cover every type content can have;
        // images have no text form and give null.
        8 ->
            when (val content = (payload as CachedPayload).b) {
                is JsonBlock -> content.text
                is TextBlock -> content.text
                is HexValue -> content.bytes.hexDump()
                is ImageBlock -> null
            }
        9 -> {
            val activity = payload as RuntimeDashboardActivity
            activity.repository
            // A failed purge is reduced to false, and the reload below is launched whether or not
            // the purge succeeded.
            runCatching {
                KLDNSManager.purgeRecords()
                true
            }.getOrDefault(false)
            activity.lifecycleScope.launch { activity.launchLoad(refresh = true) }
            Unit
        }
        10 -> u0.b_2.t(ph.e0_2.j((payload as TreeContainer).id))
        11 -> {
            val owner = payload as p5.e_2
            owner.lifecycle.addObserver(p5.b_2(0, owner))
            Unit
        }
        12 -> {
            payload as KeyStoreHelper
            // The key is generated inside the Android keystore, so the returned key material stays
            // in the keystore; the payload is only type-checked.
            val generator = KeyGenerator.getInstance("HmacSHA256", "AndroidKeyStore")
            // Purpose 12 is the sign and verify purposes combined (4 | 8), with SHA-256 as the
            // only allowed digest.
            generator.init(
                KeyGenParameterSpec.Builder("chute.license.hmac.v1", 12)
                    .setDigests("SHA-256")
                    .setKeySize(256)
                    .build()
            )
            generator.generateKey()
        }
        else -> {
            val recomposer = payload as u0.q1_2
            // The next awaiter is taken and the state is checked under the same lock, so an
            // awaiter is never handed out once the recomposer is at or before ShuttingDown.
            val awaiter = synchronized(recomposer.b) {
                val next = recomposer.v()
                if (recomposer.t.value <= u0.n1_2.ShuttingDown) {
                    throw CancellationException(
                        "Recomposer shutdown; frame clock awaiter will never resume",
                        recomposer.d
                    )
                }
                next
            }
            // Resumption happens after the synchronized block ends, so the lock is not held while
            // the awaiter resumes; a null awaiter means nothing is waiting.
            awaiter?.resume(Unit)
            Unit
        }
    }
}
