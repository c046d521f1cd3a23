/*
 * Merges raw preference entries into a copy of the existing settings map. Entries whose key
 * already exists in settings keep the settings value. The remaining entries are typed by their
 * runtime class and written through the builder, and types it cannot take are dropped.
 */
package app.prefs

import app.util2.qb_2
import p4.e_2
import r4.b_2
import r4.d

class PrefsSnapshotCollector {
    suspend operator fun invoke(
        prefs: e_2,
        settings: b_2
    ): b_2 {

        // These are the names of the keys already present in settings, and they are used below to
        // drop raw entries with the same name.
        val keys = settings.a().keys.map { it.a }.toSet()

        // Only the keys the view exposes (all keys when it has no key set)
        val rawInCurrentProfile =
            prefs.a.all.filterKeys { key -> prefs.b?.contains(key) ?: true }.mapValues { (_, v) ->
                when (v) {
                    is Set<*> -> v.toSet() // copy sets
                    else -> v
                }
            }

        // A settings key wins over a raw entry of the same name, because the builder starts from
        // the settings map and only the remaining raw keys are added to it.
        val nonConfigRawInCurrentProfile = rawInCurrentProfile.filterKeys { it !in keys }

        val builder = b_2(settings.a().toMutableMap(), false)

        for ((key, value) in nonConfigRawInCurrentProfile) {
            when (value) {
                is Boolean -> builder.e(d(key), value)
                is Float -> builder.e(d(key), value)
                is Int -> builder.e(d(key), value)
                is Long -> builder.e(d(key), value)
                is String -> builder.e(qb_2.j(key), value)
                is Set<*> -> {
                    @Suppress("UNCHECKED_CAST")
                    builder.e(qb_2.k(key), value as Set<String>)
                }

                else -> Unit // ignore unknown / unsupported types
            }
        }

        return b_2(builder.a().toMutableMap(), true)
    }
}
