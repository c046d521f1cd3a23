/*
 * Holds two untyped slots, primary and secondary, whose contents depend on the integer kind fixed
 * by the constructor used. Most methods cast these slots to the types their own case expects, so a
 * method called on an instance built for a different kind throws ClassCastException.
 * getBackendFactory reads service metadata once, caches the parsed map in secondary and then
 * instantiates by reflection. notifyListeners snapshots two synchronized maps before acting on
 * their entries. findByClass and findByKey read a cache under the instance lock.
 */
package app.transport

import android.content.ComponentName
import android.content.Context
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.os.BaseBundle
import android.util.Log
import android.util.SparseIntArray
import android.view.WindowInsetsController
import androidx.work.impl.WorkDatabase_Impl
import com.google.android.datatransport.cct.CctBackendFactory
import com.google.android.datatransport.runtime.backends.TransportBackendDiscovery
import com.google.android.gms.common.api.Status
import com.google.android.gms.common.api.internal.BasePendingResult
import com.google.android.gms.measurement.api.AppMeasurementSdk
import w.j0_2
import java.io.File
import java.io.IOException
import java.lang.reflect.InvocationTargetException
import java.util.Collections
import java.util.HashMap
import java.util.HashSet
import java.util.WeakHashMap
import java.util.concurrent.atomic.AtomicReference
import kotlin.math.min

class MultiHolder : jc.b_2, j0_2 {
    /**
     * Never changes after construction; the constructors set 0, 1, 2, 4, 5, 18, 21 or 22, or take
     * the value from the caller.
     */
    @JvmField
    val kind: Int

    @JvmField
    var primary: Any? = null
    @JvmField
    var secondary: Any? = null


    /**
     * The arguments come in the order secondary then primary, which is the reverse of the
     * three-argument constructor below.
     */
    constructor(kind: Int, secondary_: Any?, primary_: Any?, flag: Boolean) {
        this.kind = kind

        primary = primary_
        secondary = secondary_
    }

    constructor(primary_: Any?, kind: Int, secondary_: Any?) {
        this.kind = kind

        primary = primary_
        secondary = secondary_
    }

    constructor(kind: Int) {
        this.kind = kind

        // 12 gives the two synchronized weak maps that notifyListeners reads, 13 gives the r7.l_2
        // cache that findByClass and findByKey read, 11 leaves both slots null, and any other
        // value gives two SparseIntArray objects for clear2.
        when (this.kind){
            11 -> {
            }
            12-> {
                primary = Collections.synchronizedMap(WeakHashMap<Any?, Any?>())
                secondary = Collections.synchronizedMap(WeakHashMap<Any?, Any?>())
            }
            13 -> {
                secondary = AtomicReference<Any?>()
                // Always evaluates to 64.
                val initialCapacity = min(64, 1000)
                primary = r7.l_2(initialCapacity, 4000)
            }
            else -> {
                primary = SparseIntArray()
                secondary = SparseIntArray()
            }
        }
    }

    constructor(primary: Context) {
        this.kind = 21

        // getBackendFactory treats a null secondary as metadata that has not been loaded yet.
        this.secondary = null
        this.primary = primary
    }

    constructor(primary: WorkDatabase_Impl) {
        this.kind = 0

        this.primary = primary
        secondary = b_2(primary, 3)
    }

    constructor(primary: e2.h0_2, secondary: c2.i0_2) {
        this.kind = 4

        this.primary = primary
        this.secondary = u0.b_2.u(secondary)
    }

    override suspend fun a(block: tf.s_2) {
        (this.secondary as p_2).b(
            u.t0_2.UserInput,
            f6.i(this, block, null, 2)
        )
    }

    fun getBackendFactory(name: String?): CctBackendFactory? {
        // The metadata is read only on the first call, and the result is cached in secondary even
        // when it is empty, so a failed lookup is not retried.
        if (secondary == null) {
            val context = primary as Context
            var bundle: BaseBundle?
            try {
                val packageManager: PackageManager? = context.packageManager
                if (packageManager == null) {
                    Log.w("BackendRegistry", "Context has no PackageManager.")
                    bundle = null
                } else {
                    // 128 is PackageManager.GET_META_DATA; without it metaData would be null.
                    val serviceInfo: ServiceInfo? = packageManager.getServiceInfo(
                        ComponentName(context, TransportBackendDiscovery::class.java), 128
                    )
                    if (serviceInfo != null) {
                        bundle = serviceInfo.metaData
                    } else {
                        Log.w("BackendRegistry", "TransportBackendDiscovery has no service info.")
                        bundle = null
                    }
                }
            } catch (e: PackageManager.NameNotFoundException) {
                Log.w("BackendRegistry", "Application info not found.")
                bundle = null
            }
            val backends: Map<String?, String?>
            if (bundle == null) {
                Log.w("BackendRegistry", "Could not retrieve metadata, returning empty list of transport backends.")
                backends = Collections.emptyMap()
            } else {
                val found = HashMap<String?, String?>()
                for (key in bundle.keySet()) {
                    val value = bundle.get(key)
                    // For key "backend:x" with value "p.A, ,p.B", the loop stores found["p.A"] =
                    // "x" and found["p.B"] = "x". substring(8) removes the 8-character "backend:"
                    // prefix, and blank entries are skipped.
                    if (value is String && key.startsWith("backend:")) {
                        val classNames = value.split(",")
                        for (entry in classNames) {
                            // The predicate strips spaces and control characters from both ends.
                            val trimmed = entry.trim { it <= ' ' }
                            if (trimmed.isNotEmpty()) {
                                // If the same entry appears under two keys, the key that keySet
                                // yields last wins.
                                found[trimmed] = key.substring(8)
                            }
                        }
                    }
                }
                backends = found
            }
            secondary = backends
        }
        @Suppress("UNCHECKED_CAST")
        val className = (secondary as Map<String?, String?>)[name] ?: return null
        try {
            // This needs a no-argument constructor; the listed reflection failures are logged and
            // fall through to return null.
            return Class.forName(className).asSubclass(CctBackendFactory::class.java)
                .getDeclaredConstructor().newInstance()
        } catch (e: ClassNotFoundException) {
            Log.w("BackendRegistry", "Class $className is not found.", e)
        } catch (e: IllegalAccessException) {
            Log.w("BackendRegistry", "Could not instantiate $className.", e)
        } catch (e: InstantiationException) {
            Log.w("BackendRegistry", "Could not instantiate $className.", e)
        } catch (e: NoSuchMethodException) {
            Log.w("BackendRegistry", "Could not instantiate $className", e)
        } catch (e: InvocationTargetException) {
            Log.w("BackendRegistry", "Could not instantiate $className", e)
        }
        return null
    }

    fun resolveInstance(): c2.i0_2 {
        val state = this.secondary as u0.d1_2
        return state.value as c2.i0_2
    }

    fun clear2() {
        // Only primary is cleared; secondary keeps its entries.
        val keyValueMap = this.primary as SparseIntArray
        keyValueMap.clear()
    }

    fun findByClass(c: Class<*>): a7.t_2? {
        // Both lookups lock this instance, so they are serialized against each other on the same
        // holder.
        synchronized(this) {
            val cache: r7.l_2 = this.primary as r7.l_2
            return (cache.a as s7.p_2).get(r7.a0_2(c, false)) as a7.t_2?
        }
    }

    fun findByKey(type: a7.j): a7.t_2? {
        synchronized(this) {
            val cache: r7.l_2 = this.primary as r7.l_2
            return (cache.a as s7.p_2).get(r7.a0_2(type, false)) as a7.t_2?
        }
    }

    override fun get(): Any {
        val applicationContext: Context = (this.primary as ha.f_2).b as Context
        // Each call builds a new hc.b0_2 object and reads secondary's get() again.
        return hc.b0_2(applicationContext, (this.secondary as jc.c_2).get() as hc.e1_2)
    }

    fun createMarker() {
        val sessionId: String = this.primary as String
        try {
            val markerFile: File = (this.secondary as mb.c_2).d_2 as File
            // createNewFile returns false if the marker already exists, so repeated calls are
            // harmless; an IOException is logged, not thrown.
            File(markerFile, sessionId).createNewFile()
        } catch (tr: IOException) {
            Log.e("FirebaseCrashlytics", "Error creating marker: $sessionId", tr)
        }
    }

    fun notifyListeners(z: Boolean, status: Status) {
        val listenersToNotify = HashMap<Any?, Any?>()
        // Each map is copied while holding only its own lock, and the callbacks below run after
        // the locks are released. Weak-map entries whose keys have been collected do not appear in
        // the copy.
        synchronized(this.primary as MutableMap<*, *>) {
            listenersToNotify.putAll(primary as MutableMap<*, *>)
        }
        val taskIdsToNotify = HashMap<Any?, Any?>()
        synchronized(this.secondary as MutableMap<*, *>) {
            taskIdsToNotify.putAll(secondary as MutableMap<*, *>)
        }

        for (entry in listenersToNotify.entries) {
            // When z is true every entry is failed; otherwise only entries whose Boolean value is
            // true are. For example, with z false, entries {r1=true, r2=false} fail only r1.
            if (z || (entry.value as Boolean))  {
                (entry.key as BasePendingResult<*>).forceFailureUnlessReady(status)
            }
        }
        for (entry in taskIdsToNotify.entries) {
            if (z || (entry.value as Boolean)) {
                (entry.key as k9.j).a(
                    l8.d(
                        status
                    )
                )
            }
        }
    }

    constructor(secondary: p_2) {
        this.kind = 18

        this.secondary = secondary
        primary = l0.k_2(1, secondary)
    }

    constructor(primary: WindowInsetsController, iogInsetsController: ab.f_2) {
        this.kind = 1

        // secondary stays null.
        this.primary = primary
    }

    constructor(primary: String, settings: zf.e_2) {
        this.kind = 5

        this.primary = primary
        secondary = settings
    }

    constructor(sdk: AppMeasurementSdk, nextChunk: c_2) {
        this.kind = 22
        // secondary is assigned before this object is passed to sdk.a; primary is assigned after
        // that call.
        secondary = nextChunk

        sdk.a(ya.b_2(0, this))
        val listenersToNotify = HashSet<Any?>()
        this.primary = listenersToNotify
    }

    constructor(owner: m_2) {
        this.kind = 2

        secondary = b9.bb_2()
        primary = owner
        b9.lc.b()
    }

    override fun toString(): String {
        // Only kind 9 prints "primary|secondary"; every other kind uses the default Object string.
        if(this.kind == 9){
            return String.format("%s|%s", this.primary as im.q_2, this.secondary as List<*>)
        }
        return super.toString()
    }

    companion object {
        @JvmStatic
        fun countChunks(i1: Int, i2: Int): Int {
            var i3: Int = 0
            var i4: Int = 0
            for (i5 in 0 until i1) {
                i3 += 1
                if (i3 == i2) {
                    i4++
                    i3 = 0
                } else if (i3 > i2) {
                    i3 = 1
                    i4 += 1
                }
            }
            return if (i3 + 1 > i2) {
                i4 + 1
            } else i4
        }
    }
}
