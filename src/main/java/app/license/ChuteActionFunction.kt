/*
 * Packs many unrelated one-argument callbacks into one function type: the kind fixed at
 * construction picks a branch in invoke, which casts the stored target and the incoming argument
 * to the types that branch expects. The branches draw and place Compose content, handle a job's
 * completion during shutdown, post work to a handler, log, format editor text, act for
 * notification and session screens, and decode JSON lines. Branches with side effects return Unit,
 * while kinds 8, 9 and 10 and every kind outside 0 to 13 return a value.
 */
package app.license

import android.content.Intent
import android.graphics.Paint
import android.os.Build
import android.os.Handler
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.layout.Placeable
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import app.editor.ConfigReference
import app.diagnostics.DiagnosticsLog
import app.events.EventMapping
import app.json.JsonLineDecoder
import app.session.SessionEntry
import app.ui.EffectOwner
import com.CalreZa.KLNEKit.AdapterSocket.SocketTaskRunnable
import com.CalreZa.KLNEKit.Configurations.ConfigurationsAction
import com.CalreZa.KLNEKit.Configurations.Rules.KLLine
import com.google.gson.Gson
import com.calreza.chute.ConfigurationTextEditorActivity
import com.calreza.chute.NotificationSettingsActivity
import com.calreza.chute.R
import com.calreza.chute.session.SessionDetailActivity
import com.calreza.chute.session.SessionListActivity
import effects.DisposeAction
import kotlinx.coroutines.CancellationException
import java.lang.reflect.Type

/**
 * Callbacks handed to drawing, layout, coroutine and platform APIs; [kind]
 * selects which callback this instance is and [target] is what it works on.
 */
internal class ChuteActionFunction(private val kind: Int, private val target: Any?) : (Any?) -> Any? {

    /**
     * Always builds the kind 5 callback, with lock as its target.
     */
    constructor(lock: ui.c_2, owner: ui.b_2?) : this(5, lock)

    /**
     * A target or argument of the wrong type for the kind fails its cast with ClassCastException;
     * only kind 4 checks its argument's type first.
     */
    override fun invoke(arg: Any?): Any? {
        when (kind) {
            0 -> {
                // Draws a rounded rectangle with a drop shadow behind the content.
                val paint = target as Paint
                val drawScope = arg as DrawScope
                val cornerRadius = drawScope.run { ChuteDimens.cornerRadius.toPx() }
                // The shadow is blurred by 16 dp, shifted 8 dp down and drawn in the paint's own
                // colour, and it is set on the paint again on every draw.
                drawScope.run { paint.setShadowLayer(16.dp.toPx(), 0f, 8.dp.toPx(), paint.color) }
                drawScope.drawContext.canvas.nativeCanvas.drawRoundRect(
                    0f, 0f, drawScope.size.width, drawScope.size.height, cornerRadius, cornerRadius, paint,
                )
                return Unit
            }
            1 -> {
                val placeable = target as Placeable
                val placementScope = arg as Placeable.PlacementScope
                // Places the content at the parent's origin with a z-index of 0.
                with(placementScope) { placeable.place(0, 0, 0f) }
                return Unit
            }
            2 -> {
                (target as u0.v_2).y(arg)
                return Unit
            }
            3 -> {
                val recomposer = target as u0.p1_2
                val throwable = arg as Throwable?
                val cancellation = CancellationException("Recomposer effect job completed", throwable)
                // Under the lock, a present runner job moves the state to ShuttingDown and is
                // cancelled, leaving the final step to its completion handler; with no job, the
                // cancellation is stored and the state goes straight to ShutDown.
                synchronized(recomposer.b) {
                    val runnerJob = recomposer.c
                    if (runnerJob != null) {
                        recomposer.t.k(null, u0.m1_2.ShuttingDown)
                        runnerJob.cancel(cancellation)
                        recomposer.q = null
                        runnerJob.invokeOnCompletion(ConfigurationsAction(recomposer, 15, throwable))
                    } else {
                        recomposer.d = cancellation
                        recomposer.t.k(null, u0.m1_2.ShutDown)
                    }
                }
                return Unit
            }
            4 -> {
                val readSet = target as q.l0_2
                if (arg is e1.e0_2) {
                    arg.f(4)
                }
                readSet.a(arg)
                return Unit
            }
            5 -> {
                (target as ui.c_2).f(null)
                return Unit
            }
            6 -> {
                val handler = target as Handler
                val work = arg as Function0<*>
                // The wrapper is queued on the handler's looper, and this call returns at once.
                handler.post(SocketTaskRunnable(9, work))
                return Unit
            }
            7 -> {
                val log = target as DiagnosticsLog
                val message = arg as String
                log.log(message, null)
                return Unit
            }
            8 -> {
                val reference = arg as ConfigReference
                // An id with no entry in the map gives a null label, which the template prints as
                // "null".
                val label = (target as Map<*, *>)[reference.id]
                // A 300-character text is cut to its first 120 characters, and a shorter one is
                // kept whole.
                val text = reference.text.take(120)
                return "- $label: $text"
            }
            9 -> {
                val activity = target as ConfigurationTextEditorActivity
                val line = arg as KLLine
                // A line with no error message falls back to the generic configuration error
                // before being formatted with its line number.
                val error = line.error ?: activity.getString(R.string.editor_configuration_error)
                return activity.getString(R.string.editor_line_error, line.lineNum, error)
            }
            10 -> {
                return DisposeAction(12, target as EffectOwner)
            }
            11 -> {
                val activity = target as NotificationSettingsActivity
                if (arg as Boolean) {
                    // The runtime notification permission exists only from API 33, and a result
                    // other than 0 (granted) means it must be requested first: API 34 without the
                    // grant launches the request, while API 32 applies the setting at once.
                    if (Build.VERSION.SDK_INT >= 33 &&
                        ContextCompat.checkSelfPermission(activity, "android.permission.POST_NOTIFICATIONS") != 0
                    ) {
                        activity.notificationPermissionLauncher.launch("android.permission.POST_NOTIFICATIONS", null)
                    } else {
                        activity.applyNotificationSetting()
                    }
                } else {
                    // Turning notifications off never asks for the permission.
                    activity.applyNotificationSetting()
                }
                return Unit
            }
            12 -> {
                val activity = target as SessionDetailActivity
                val text = arg as String
                // Empty or whitespace-only text starts no share.
                if (!text.isBlank()) {
                    val intent = Intent("android.intent.action.SEND")
                    intent.setType("text/plain")
                    intent.putExtra("android.intent.extra.SUBJECT", "Chute Session Detail")
                    intent.putExtra("android.intent.extra.TEXT", text)
                    activity.startActivity(
                        Intent.createChooser(intent, activity.getString(R.string.sess_share_chooser_title)),
                    )
                }
                return Unit
            }
            13 -> {
                val activity = target as SessionListActivity
                val session = arg as SessionEntry
                val intent = Intent(activity, SessionDetailActivity::class.java)
                    .putExtra("com.calreza.chute.session.extra.RUN_ID", session.runId)
                b9.d0_2.g(activity, intent)
                return Unit
            }
            else -> {
                // Parses one JSON line into an event; malformed lines give null.
                val decoder = target as JsonLineDecoder
                val line = arg as String
                // A null result from fromJson fails the !!, and runCatching turns that failure
                // into null, as it does any exception from EventMapping.
                return runCatching {
                    val map = (decoder.gson as Gson).fromJson<Map<*, *>>(line, decoder.type as Type)!!
                    EventMapping.fromMap(map, "Closed", true)
                }.getOrNull()
            }
        }
    }
}
