/*
 * Pairs one header key with its value, both as plain strings.
 */
package app.dashboard

data class HeaderEntry(val key: String, val value: String)
