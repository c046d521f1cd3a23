/*
 * Builds, only when invoked, the warning that a keyless persistentStore call was ignored.
 */
package com.CalreZa.KLNEKit.JavaScript

private class KLSJSEnginePersistentStoreEntryInlinedWarning1(
    private val method: String
) : () -> String {
    /**
     * The escaped dollar prints literally, so method "x" gives "$persistentStore.x".
     */
    override fun invoke(): String =
        "[JS] \$persistentStore.$method called without a key outside a script; ignored"
}
