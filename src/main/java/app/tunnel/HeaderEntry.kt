/*
 * Holds one header as a key and value pair of strings.
 */
package app.tunnel

data class HeaderEntry(val key: String, val value: String)
