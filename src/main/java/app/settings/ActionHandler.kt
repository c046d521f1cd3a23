/*
 * Wraps four actions behind one function type, with the action picked by kind at construction.
 * Each invoke casts the value to the type that kind expects, so a mismatched value throws
 * ClassCastException before any action runs.
 */
package app.settings

import android.content.Context
import android.util.Log
import app.diagnostics.LoadIdentityCoroutine
import app.license.LossEvent
import app.license.NoticeKind
import app.license.NoticeStore
import app.scripts.ScriptContent
import app.scripts.ScriptNotifier
import app.util2.GroupValidator
import app.util2.LicenseCheckPrefs
import com.CalreZa.KLNEKit.Configurations.Rules.KLPolicyGroup
import com.calreza.chute.R

class ActionHandler(val context: Context, val kind: Int) : (Any) -> Any {
    override fun invoke(value: Any): Any {
        when (kind) {
            0 -> {
                val line = value as String
                // Any exception from building the group from the line or validating it becomes the
                // localized invalid-group text, so failures here come back as a value rather than
                // an exception.
                return runCatching { GroupValidator.validateGroup(KLPolicyGroup(line), context) }
                    .getOrElse { context.getString(R.string.el_invalid_group) }
            }
            1 -> {
                val loss = value as LossEvent
                NoticeStore.recordNotice(LicenseCheckPrefs.getLicensePrefs(context), NoticeKind.UNREADABLE, loss.identity)
            }
            2 -> {
                val content = value as ScriptContent
                // A failure while preparing the notification is logged as a warning and swallowed,
                // and the call still returns Unit.
                runCatching { ScriptNotifier.show(context, content) }.onFailure { Log.w("ScriptNotifications", "Script notification could not be prepared", it) }
            }
            else -> {
                val token = value as String
                // Launches the token handling in a new scope built from a fresh job
                val job = mi.w_2.e()
                mi.w_2.w(mi.w_2.c(va.b_2.e(job, ti.d.c)), null, null, LoadIdentityCoroutine(context, token, null), 3)
            }
        }
        return Unit
    }
}
