/*
 * Suspend function that returns the archive of a KLDiagnosticBundle built from e9.pa_2.a().
 */
package app.ui

import com.CalreZa.KLNEKit.Controller.KLDiagnosticBundle

class ArchiveBuildCoroutine : suspend () -> Any? {
    override suspend fun invoke(): Any? =
        KLDiagnosticBundle.build(e9.pa_2.a()).archive
}
