/*
 * Turns a map key into "key:value" text, reading the map on each call.
 */
package app.license

internal class MapEntryFormatter(private val map: LinkedHashMap<String, Any?>, private val index: Int) : (String) -> String {
    override fun invoke(key: String): String {
        // A missing key prints as "key:null".
        val value = map[key]
        return "$key:$value"
    }
}
