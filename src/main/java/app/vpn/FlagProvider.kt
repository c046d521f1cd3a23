package app.vpn

import android.content.Context
import android.os.Looper
import android.util.Log

import app.diagnostics2.FlagSupplier
import app.diagnostics2.MeasurementFlags
import errors.FormattedException
import errors.StringException
import app.ui3.TaskResults

import com.google.android.gms.internal.measurement.dd_2
import com.google.android.gms.internal.measurement.g3_2
import com.google.android.gms.internal.measurement.gd_2
import com.google.android.gms.internal.measurement.h6_2
import com.google.android.gms.internal.measurement.i3_2
import com.google.android.gms.internal.measurement.mb_2
import com.google.android.gms.internal.measurement.q6_2
import com.google.android.gms.internal.measurement.s4_2
import com.google.android.gms.internal.measurement.t3_2
import com.google.android.gms.internal.measurement.u3_2
import com.google.android.gms.internal.measurement.u4_2
import com.google.android.gms.internal.measurement.v3_2
import com.google.android.gms.internal.measurement.w3
import com.google.android.gms.internal.measurement.x3_2
import com.google.android.gms.internal.measurement.y3_2
import com.google.firebase.analytics.connector.internal.AnalyticsConnectorRegistrar

import components.InstanceFactory

import evaluation.StringOps
import evaluation.Values

import flags.FlagSource

import modules.ModuleVersions
import modules.VersionSource

import operators.Operator

import script.ScriptContext
import script.Value

import tasks.AsyncResult
import tasks.ResultContinuation

import values.StringValue

import variables.VariableNames

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.atomic.AtomicReferenceArray

class FlagProvider(@JvmField val type: Int) :
    VersionSource,
    Operator,
    InstanceFactory,
    ResultContinuation<Void?, Boolean>,
    VariableNames,
    FlagSupplier {

    // Reads the measurement flag selected by this provider's type.
    override fun value(): Any? {
        // Any type without its own branch, including 2, 5 and 29, falls through to the attribution
        // cache TTL flag.
        when (type) {
            17 -> {
                w3.b.a.a as x3_2
                // The registry value is cast and then discarded, so a different type there fails
                // with ClassCastException before the flag is read.
                return y3_2.a.get() as Boolean
            }
            18 -> {
                MeasurementFlags.all
                t3_2.b.a.a as u3_2
                return v3_2.a.get() as String
            }
            19 -> {
                MeasurementFlags.all
                g3_2.b.get()
                // The Long flag is narrowed with toInt(), so a value outside the Int range wraps
                // instead of failing.
                return (i3_2.a.f(68, "measurement.upload.max_conversions_per_day", 10000L).get() as Long).toInt()
            }
            20 -> {
                MeasurementFlags.all
                g3_2.b.get()
                return i3_2.a.i(44, "measurement.sgtm.service_upload_apps_list", "").get() as String
            }
            21 -> {
                MeasurementFlags.all
                g3_2.b.get()
                return i3_2.a.f(41, "measurement.sgtm.batch.retry_interval", 1800000L).get() as Long
            }
            22 -> {
                MeasurementFlags.all
                g3_2.b.get()
                return i3_2.a.f(50, "measurement.sgtm.upload.min_delay_after_startup", 5000L).get() as Long
            }
            23 -> {
                MeasurementFlags.all
                g3_2.b.get()
                return i3_2.a.f(63, "measurement.upload.backoff_period", 43200000L).get() as Long
            }
            24 -> {
                MeasurementFlags.all
                g3_2.b.get()
                return i3_2.a.f(28, "measurement.upload.minimum_delay", 500L).get() as Long
            }
            25 -> {
                MeasurementFlags.all
                g3_2.b.get()
                return i3_2.a.i(8, "measurement.config.url_scheme", "https").get() as String
            }
            26 -> {
                MeasurementFlags.all
                g3_2.b.get()
                // As with type 19, the Long flag is narrowed to Int and wraps if it is out of
                // range.
                return (i3_2.a.f(17, "measurement.lifetimevalue.max_currency_tracked", 4L).get() as Long).toInt()
            }
            27 -> {
                MeasurementFlags.all
                s4_2.b.get()
                return u4_2.a.i(5, "measurement.test.string_flag", "---").get() as String
            }
            28 -> {
                MeasurementFlags.all
                s4_2.b.get()
                val registry: h6_2 = u4_2.a
                val cache = registry.b as AtomicReferenceArray<Any?>
                // Slot 2 caches the double flag lazily, so every caller shares the first instance
                // that gets stored.
                var flag = cache.get(2) as gd_2?
                if (flag == null) {
                    val source = (registry.c as q6_2).b as FlagSource
                    val created: gd_2 = dd_2("measurement.test.double_flag", source)
                    // Publish the new flag unless another thread stored one first
                    do {
                        // A thread that loses the race drops its own instance and reads the
                        // winner's from the slot.
                        if (cache.compareAndSet(2, null, created)) {
                            return created.get() as Double
                        }
                    } while (cache.get(2) == null)
                    flag = cache.get(2) as gd_2
                }
                return flag.get() as Double
            }
            else -> {
                MeasurementFlags.all
                g3_2.b.get()
                return i3_2.a.f(61, "measurement.sdk.attribution.cache.ttl", 604800000L).get() as Long
            }
        }
    }

    /**
     * Delegates to ModuleVersions; the type has no effect here.
     */
    override fun remoteVersion(context: Context, name: String, option: Boolean): Int {
        return ModuleVersions.remoteVersion(context, name, option)
    }

    @Throws(IOException::class)
    fun download(url: String): String {
        // A malformed URL throws MalformedURLException, which is an IOException, before any
        // connection is opened.
        val connection = URL(url).openConnection() as HttpURLConnection
        try {
            connection.requestMethod = "GET"
            // Timeouts are in milliseconds: 15 s to connect and 30 s for each read.
            connection.connectTimeout = 15000
            connection.readTimeout = 30000
            // HttpURLConnection follows redirects only within the same protocol, so an
            // https-to-http redirect reaches the status check as a 3xx and fails.
            connection.instanceFollowRedirects = true
            val responseCode = connection.responseCode
            // Only 2xx counts as success; every other status, including 3xx, becomes an
            // IOException.
            if (200 > responseCode || responseCode >= 300) {
                throw IOException("Managed configuration download failed: HTTP $responseCode")
            }
            // The whole body is read into memory and decoded as UTF-8.
            return connection.inputStream.bufferedReader().use { it.readText() }
        } finally {
            // Runs on every path, including the non-2xx throw, so the connection is always
            // released.
            connection.disconnect()
        }
    }

    override fun localVersion(context: Context, name: String): Int {
        return ModuleVersions.localVersion(context, name)
    }

    /**
     * Ignores the input and always completes with true.
     */
    override fun next(input: Void?): AsyncResult<Boolean> {
        return TaskResults.completed(true)
    }

    override fun create(container: mb_2): Any? {
        return AnalyticsConnectorRegistrar.zza(container)
    }

    override fun evaluate(context: ScriptContext, left: Value, right: Value): Value {
        if (left.isNumber() && right.isNumber()) {
            val divisor = right.numberValue()
            val dividend = left.numberValue()
            // This check turns a zero divisor into an error instead of Infinity or NaN; -0.0 also
            // matches because it equals 0.0.
            if (divisor == 0.0) {
                throw FormattedException("%s and %s cannot be divided because the divisor is zero", left, right)
            }
            return Values.number(dividend / divisor)
        }
        // A number paired with a string, or any other non-numeric pair, is rejected here.
        if (!left.isString() || !right.isString()) {
            throw StringException("%s and %s cannot be divided", left, right)
        }
        // Dividing two strings yields an array of the resulting string parts
        val result = context.newArray()
        for (part in StringOps.divide(left.stringValue(), right.stringValue())) {
            result.add(StringValue(part))
        }
        return result
    }

    override fun symbol(): String {
        return "/"
    }

    /**
     * The same 12 names are returned on every call, in this order.
     */
    override fun names(): Array<String> {
        return arrayOf(
            "CURRENT_YEAR", "CURRENT_YEAR_SHORT", "CURRENT_MONTH", "CURRENT_DATE", "CURRENT_HOUR",
            "CURRENT_MINUTE", "CURRENT_SECOND", "CURRENT_DAY_NAME", "CURRENT_DAY_NAME_SHORT", "CURRENT_MONTH_NAME",
            "CURRENT_MONTH_NAME_SHORT", "CURRENT_SECONDS_UNIX"
        )
    }

    companion object {
        @JvmField
        var instance: FlagProvider? = null

        @JvmField
        val TYPE_2: FlagProvider = FlagProvider(2)

        @JvmField
        val TYPE_5: FlagProvider = FlagProvider(5)

        @JvmField
        val TYPE_17: FlagProvider = FlagProvider(17)

        @JvmField
        val TYPE_18: FlagProvider = FlagProvider(18)

        @JvmField
        val TYPE_19: FlagProvider = FlagProvider(19)

        @JvmField
        val TYPE_20: FlagProvider = FlagProvider(20)

        @JvmField
        val TYPE_21: FlagProvider = FlagProvider(21)

        @JvmField
        val TYPE_22: FlagProvider = FlagProvider(22)

        @JvmField
        val TYPE_23: FlagProvider = FlagProvider(23)

        @JvmField
        val TYPE_24: FlagProvider = FlagProvider(24)

        @JvmField
        val TYPE_25: FlagProvider = FlagProvider(25)

        @JvmField
        val TYPE_26: FlagProvider = FlagProvider(26)

        @JvmField
        val TYPE_27: FlagProvider = FlagProvider(27)

        @JvmField
        val TYPE_28: FlagProvider = FlagProvider(28)

        @JvmField
        val TYPE_29: FlagProvider = FlagProvider(29)

        @JvmStatic
        fun warnIfNotProtected(socketName: String, protectResult: Boolean) {
            if (!protectResult) {
                val message = "VpnService.protect returned false for $socketName" +
                    " socket; continuing because Conduit excludes its own UID from VPN"
                // Any exception from logging is swallowed, so the caller always goes on after a
                // failed protect.
                runCatching {
                    Log.w("VpnSocketProtector", message)
                }
            }
        }

        @JvmStatic
        fun isMainThread(): Boolean {
            // A thread without a Looper gets null from myLooper() and is reported as not the main
            // thread.
            return Looper.myLooper() == Looper.getMainLooper()
        }
    }
}
