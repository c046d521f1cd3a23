/*
 * Bundles several callback interfaces into one small object. read() returns one configuration flag
 * value chosen by kind. The log methods keep nothing, and getLogger hands out a silent logger.
 * createSettings builds fixed defaults, and trim shortens stack traces that repeat a block of
 * frames. Ten preset instances cover kinds 0 through 9, and three static helpers build a Typeface,
 * a Settings value and a one-segment Path.
 */
package app.diagnostics2

import android.graphics.Path
import android.graphics.Typeface
import app.instances.EnabledState
import app.instances.InstanceFactory
import app.json.JsonData
import app.logging.Logger
import app.logging.LoggerFactory
import app.logstore.LogStore
import app.sessions.SessionSettings
import app.settings.FeatureFlags
import app.settings.Settings
import app.settings.SettingsFactory
import app.silent.SilentLogger
import app.stacktrace.StackTraceTrimmer
import app.typography.TextWeight
import app.widget.WidgetRenderer
import com.google.android.gms.internal.measurement.a5_2
import com.google.android.gms.internal.measurement.k5_2
import com.google.android.gms.internal.measurement.l5_2
import com.google.android.gms.internal.measurement.m5_2
import com.google.android.gms.internal.measurement.z4_2

/**
 * kind is fixed at construction and picks the branch in both read() and newInstance().
 */
class ConfigFlags(@JvmField val kind: Int) :
    FlagReader, LogStore, LoggerFactory, SettingsFactory, InstanceFactory, StackTraceTrimmer {

    companion object {

        @JvmField
        val UriPathFlag: ConfigFlags = ConfigFlags(0)

        @JvmField
        val QueryParamsFlag: ConfigFlags = ConfigFlags(1)

        @JvmField
        val MaxTriggerUrisFlag: ConfigFlags = ConfigFlags(2)

        @JvmField
        val DefaultFlagValuesFlag: ConfigFlags = ConfigFlags(3)

        @JvmField
        val ConversionFlag: ConfigFlags = ConfigFlags(4)

        @JvmField
        val FlagSource: ConfigFlags = ConfigFlags(5)

        @JvmField
        val ServiceFlag: ConfigFlags = ConfigFlags(6)

        @JvmField
        val DefaultBooleanFlag: ConfigFlags = ConfigFlags(7)

        @JvmField
        val AdIdCacheTimeFlag: ConfigFlags = ConfigFlags(8)

        @JvmField
        val FallbackFlag: ConfigFlags = ConfigFlags(9)

        @JvmStatic
        fun createTypeface(
            sansSerifName: String?,
            baseFamily: TextWeight,
            displayStyleId: Int
        ): android.graphics.Typeface {
            val isEmptySansSerif = (sansSerifName == null || sansSerifName.isEmpty())
            // Typeface.DEFAULT comes back untouched only for style id 0, weight DEFAULT and a null
            // or empty name; e.g. (null, DEFAULT, 0) returns here while (null, DEFAULT, 1) goes
            // on.
            if (displayStyleId == 0) {
                if (baseFamily == TextWeight.DEFAULT && isEmptySansSerif) {
                    return android.graphics.Typeface.DEFAULT
                }
            }

            // Any non-null name, even an empty one, goes to Typeface.create(name, 0), the normal
            // style; only null falls back to the default face.
            val baseTypeface: android.graphics.Typeface = sansSerifName?.let {
                android.graphics.Typeface.create(it, 0)
            } ?: android.graphics.Typeface.DEFAULT

            // This Typeface.create overload takes a weight and an italic flag, so only style id 1
            // gives italic; an id such as 2 gives upright text at the given weight.
            val win = (displayStyleId == 1)
            return android.graphics.Typeface.create(baseTypeface, baseFamily.weight, win)
        }

        /**
         * The renderer argument is never read, so each call differs only in the current time.
         */
        @JvmStatic
        fun createBackoffPolicy(
            value: app.widget.WidgetRenderer
        ): Settings {
            var sessionSettings = SessionSettings(8)
            var featureFlags = FeatureFlags(true, false, false)

            var baseDelayMillis = System.currentTimeMillis()
            // This value is a wall-clock timestamp, not a delay: now plus 3,600,000 ms, so a call
            // at 1,000 ms stores 3,601,000.
            baseDelayMillis += 60L * 60L * 1000L // 1 hour
            var maxDelayMillis = 10.0
            var backoffMultiplier = 1.2
            var initialDelayMillis = 60

            var option = Settings(
                baseDelayMillis,
                sessionSettings,
                featureFlags,
                maxDelayMillis,
                backoffMultiplier,
                initialDelayMillis,
            )
            return option
        }

        @JvmStatic
        fun createLinePath(
            x1: Float,
            y1: Float,
            x2: Float,
            y2: Float
        ): android.graphics.Path {
            var path = android.graphics.Path()
            path.moveTo(x1, y1)
            path.lineTo(x2, y2)
            return path
        }
    }

    /**
     * Each preset kind returns one flag value: String for 0 and 1, Int for 2, Long for 8 and
     * Boolean otherwise. The statements before each read run first and their results are
     * discarded, so a failure in them stops the read.
     */
    override fun read(): Any? {
        return when (kind) {
            0 -> {
                FlagRegistry.FLAGS
                com.google.android.gms.internal.measurement.g3_2.b.get()
                com.google.android.gms.internal.measurement.i3_2.a.i(
                    58,
                    "measurement.rb.attribution.uri_path", "privacy-sandbox/register-app-conversion"
                ).get() as String
            }
            1 -> {
                FlagRegistry.FLAGS
                com.google.android.gms.internal.measurement.g3_2.b.get()
                com.google.android.gms.internal.measurement.i3_2.a.i(
                    59,
                    "measurement.rb.attribution.query_parameters_to_remove", ""
                ).get() as String
            }
            // The stored Long is narrowed with toInt(), so a value outside the Int range wraps
            // instead of failing.
            2 -> {
                FlagRegistry.FLAGS
                com.google.android.gms.internal.measurement.g3_2.b.get()
                (com.google.android.gms.internal.measurement.i3_2.a.f(
                    25,
                    "measurement.rb.attribution.max_trigger_uris_queried_at_once", 0L
                ).get() as Long).toInt()
            }
            3 -> {
                FlagRegistry.FLAGS
                com.google.android.gms.internal.measurement.g3_2.b.get()
                com.google.android.gms.internal.measurement.i3_2.a.b(
                    10,
                    "measurement.config.default_flag_values", true
                ).get() as Boolean
            }
            4 -> {
                FlagRegistry.FLAGS
                com.google.android.gms.internal.measurement.c4_2.b.a.a as com.google.android.gms.internal.measurement.d4_2
                com.google.android.gms.internal.measurement.e4_2.c.get() as Boolean
            }
            5 -> {
                FlagRegistry.FLAGS
                com.google.android.gms.internal.measurement.z3_2.b.a.a as com.google.android.gms.internal.measurement.a4_2
                com.google.android.gms.internal.measurement.b4_2.a.get() as Boolean
            }
            6 -> {
                FlagRegistry.FLAGS
                com.google.android.gms.internal.measurement.v4_2.b.get()
                com.google.android.gms.internal.measurement.x4_2.a.b(
                    6,
                    "measurement.rb.attribution.service", true
                ).get() as Boolean
            }
            7 -> {
                FlagRegistry.FLAGS
                com.google.android.gms.internal.measurement.y4_2.b.a.a as z4_2
                a5_2.a.get() as Boolean
            }
            8 -> {
                FlagRegistry.FLAGS
                com.google.android.gms.internal.measurement.g3_2.b.get()
                com.google.android.gms.internal.measurement.i3_2.a.f(
                    0,
                    "measurement.ad_id_cache_time", 10000L
                ).get() as Long
            }
            else -> {
                // Kind 9 and any kind outside 0 to 8 land here, and this branch skips
                // FlagRegistry.FLAGS.
                k5_2.b.a.a as l5_2
                val booleanValue = m5_2.a.get() as Boolean
                booleanValue
            }
        }
    }

    /**
     * The LogStore side keeps nothing: writes, closes and deletes do nothing and both reads return
     * null.
     */
    override fun closeLog() {}

    /**
     * json is ignored and source is passed on unread.
     */
    override fun createSettings(source: WidgetRenderer, json: JsonData): Settings {
        return createBackoffPolicy(source)
    }

    override fun readLogAsString(): String? {
        return null
    }

    override fun readLogAsBytes(): ByteArray? {
        return null
    }

    override fun deleteLog() {}

    // Keeps at most ten consecutive copies of a repeated run of frames.
    override fun trim(elements: Array<StackTraceElement>): Array<StackTraceElement> {
        // lastSeen maps each frame to the latest index where a step began with it; buffer collects
        // kept frames up to count.
        val lastSeen = HashMap<StackTraceElement, Int>()
        val buffer = arrayOfNulls<StackTraceElement>(elements.size)
        var count = 0
        var repeats = 1
        var next: Int
        var index = 0
        while (index < elements.size) {
            val element = elements[index]
            val previous = lastSeen[element]
            next = index
            var skipped = false
            // A frame seen before at distance d may start a repeat of the d frames from its
            // earlier index; in [A, B, A, B, A, B], A at index 2 has previous 0 and d 2, and the
            // bounds check keeps the comparison inside the array.
            if (previous != null) {
                val distance = index - previous
                if (index + distance <= elements.size) {
                    var offset = 0
                    while (offset < distance && elements[previous + offset] == elements[index + offset]) {
                        offset++
                    }
                    // repeats starts at 1 for the block's first showing and rises with each kept
                    // copy, so after nine kept repeats further ones are skipped while the scan
                    // still jumps over them.
                    if (offset >= distance) {
                        val length = index - previous
                        if (repeats < 10) {
                            System.arraycopy(elements, index, buffer, count, length)
                            count += length
                            repeats++
                        }
                        // next points at the block's last frame so the loop's +1 resumes after it:
                        // index 2 with length 2 gives next 3, then A at 4 matches again and the
                        // copy ends at count 6.
                        next = length - 1 + index
                        skipped = true
                    }
                }
            }
            // A frame that starts no repeat is copied alone and resets repeats, so a later block
            // counts afresh.
            if (!skipped) {
                buffer[count] = elements[index]
                count++
                repeats = 1
                next = index
            }
            lastSeen[element] = index
            index = next + 1
        }
        val trimmed = arrayOfNulls<StackTraceElement>(count)
        System.arraycopy(buffer, 0, trimmed, 0, count)
        // When nothing was dropped, as in the six-frame example, the input array itself is
        // returned.
        if (count < elements.size) {
            @Suppress("UNCHECKED_CAST")
            return trimmed as Array<StackTraceElement>
        }
        return elements
    }

    override fun getLogger(name: String): Logger {
        return SilentLogger.INSTANCE
    }

    override fun writeLog(timestamp: Long, message: String) {}

    /**
     * Each call returns a new object: an empty ArrayList for kind 15 and EnabledState(true) for
     * every other kind, including all presets.
     */
    override fun newInstance(): Any {
        return when (kind) {
            15 -> ArrayList<Any?>()
            else -> EnabledState(true)
        }
    }
}
