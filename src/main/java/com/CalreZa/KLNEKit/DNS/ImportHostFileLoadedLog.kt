/*
 * Lazily reports how many host-file rules were loaded, using the list's size at invoke time.
 */
package com.CalreZa.KLNEKit.DNS

private class ImportHostFileLoadedLog(private val imported: List<*>) : () -> String {
    override fun invoke() = "HOST FILE Rule(${imported.size}) Loaded"
}
