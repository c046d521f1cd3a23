/*
 * Binds four captured values into a two-argument function so a KLDiagnosticBundle helper can be
 * called later. Both call-time arguments are appended after the captures, and each capture is cast
 * to the type that kind's target expects.
 */
package com.CalreZa.KLNEKit.Controller

import java.io.Serializable
import kotlin.jvm.internal.x_2

// Two-argument callback that forwards its captures and arguments to KLDiagnosticBundle by kind:
// 0=populateOfflineBundle, 1=addBudgetedEntry.
class DiagnosticBundleInvoker(
    val context: Any?,
    val name: Serializable?,
    val options: Any?,
    val extras: Any?,
    val kind: Int,
) : Function2<Any?, Any?, Any?> {
    /**
     * Any kind other than 0 selects addBudgetedEntry. The same four fields are read as different
     * types per kind, so the construction values must suit the chosen kind, or the casts throw
     * ClassCastException.
     */
    override fun invoke(p1: Any?, p2: Any?): Any? =
        when (kind) {
            // For kind 0, p1 must be a KLDiagnosticAdd and p2 a list of strings.
            0 ->
                KLDiagnosticBundle.populateOfflineBundle(
                    context as List<Pair<String, Serializable?>>,
                    name as String,
                    options as Map<String, Boolean>,
                    extras as Map<String, String>,
                    p1 as KLDiagnosticAdd,
                    p2 as List<String>,
                )
            else ->
                KLDiagnosticBundle.addBudgetedEntry(
                    context as x_2,
                    name as ArrayList<Pair<String, String>>,
                    options as KLZipArchive,
                    extras as ArrayList<HashMap<String, String>>,
                    p1 as String,
                    p2 as String,
                )
        }
}
