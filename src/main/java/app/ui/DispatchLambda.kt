/*
 * Bundles six two-argument callbacks behind one class: each public constructor fixes a tag and
 * stores its arguments in owner, payload, label, extra and callback, and invoke casts them back
 * for that tag. Five tags render a screen or component, reading the first argument as the
 * Composer. Tag 2 instead passes two string arguments to KLDiagnosticBundle.addEntry together with
 * the stored lists and archive. The field slots hold different types per tag, and the private
 * primary constructor keeps each tag paired with the types its branch expects.
 */
package app.ui

import androidx.compose.runtime.Composer
import com.CalreZa.KLNEKit.Controller.KLDiagnosticBundle
import com.CalreZa.KLNEKit.Controller.KLZipArchive
import com.calreza.chute.AboutActivity
import com.calreza.chute.GeoIpDatabaseActivity
import app.ui3.DashboardComponents
import common.EditorSettings
import dashboard.DashboardUiState
import editor.EditorActions
import app.proxy.editor.FormComponents
import settings.EditorState
import java.util.ArrayList

@Suppress("UNCHECKED_CAST", "UNUSED_EXPRESSION")
class DispatchLambda private constructor(
    @JvmField val tag: Int,
    @JvmField val owner: Any?,
    @JvmField val payload: Any?,
    @JvmField val label: Any?,
    @JvmField val extra: Any?,
    @JvmField val callback: Any?,
) : Function2<Any?, Any?, Any?> {

    constructor(
        owner: AboutActivity,
        payload: ArrayList<*>,
        label: String,
        extra: Function0<*>,
        callback: Function1<*, *>,
        changed: Int,
    ) : this(0, owner, payload, label, extra, callback)

    /**
     * Tag 1: label is the first String and payload the second, and invoke passes them to
     * DatabaseScreen in that order.
     */
    constructor(
        owner: GeoIpDatabaseActivity,
        label: String,
        payload: String,
        extra: Function0<*>,
        callback: Function1<*, *>,
        changed: Int,
    ) : this(1, owner, payload, label, extra, callback)

    /**
     * Tag 4: the first String goes to label and the second to owner, matching the argument order
     * OptionSelector receives in invoke.
     */
    constructor(
        label: String,
        owner: String,
        payload: ArrayList<*>,
        callback: Function1<*, *>,
        extra: Function1<*, *>,
        changed: Int,
    ) : this(4, owner, payload, label, extra, callback)

    /**
     * Tag 2 takes no changed value, since its branch makes no composable call.
     */
    constructor(
        owner: kotlin.jvm.internal.w_2,
        payload: ArrayList<*>,
        label: ArrayList<*>,
        extra: KLZipArchive,
        callback: ArrayList<*>,
    ) : this(2, owner, payload, label, extra, callback)

    constructor(
        owner: EditorState,
        callback: Function1<*, *>,
        payload: EditorActions,
        label: Function1<*, *>,
        extra: List<*>,
        changed: Int,
    ) : this(3, owner, payload, label, extra, callback)

    constructor(
        owner: DashboardUiState,
        callback: Function1<*, *>,
        payload: Function1<*, *>,
        extra: Function0<*>,
        label: Function1<*, *>,
        changed: Int,
    ) : this(5, owner, payload, label, extra, callback)

    @Suppress("UNCHECKED_CAST")
    override fun invoke(arg0: Any?, arg1: Any?): Any? =
        when (tag) {
            // Composable tags read arg0 as the Composer and cast arg1 to Int, so a non-Int second
            // argument fails here.
            0 -> { (arg0 as Composer).also { (arg1 as Int) }
                val activity = owner as AboutActivity
                val urls = payload as ArrayList<*>
                val sectionTitle = label as String
                val structureVersion = extra as Function0<*>
                val intentVersion = callback as Function1<*, *>
                activity.AboutScreen(u0.b_2.A(385), structureVersion, intentVersion, sectionTitle, urls, arg0); Unit
            }
            1 -> { (arg0 as Composer).also { (arg1 as Int) }
                val activity = owner as GeoIpDatabaseActivity
                val state = label as String
                val strings = payload as String
                val actions = extra as Function0<*>
                val errorHandler = callback as Function1<*, *>
                activity.DatabaseScreen(state, strings, actions, errorHandler, arg0, u0.b_2.A(385)); Unit
            }
            2 -> {
                // Tag 2 returns whatever addEntry returns, with arg0 and arg1 supplied as its last
                // two strings.
                KLDiagnosticBundle.addEntry(
                    owner as kotlin.jvm.internal.w_2,
                    payload as ArrayList<*>,
                    label as ArrayList<*>,
                    extra as KLZipArchive, callback as ArrayList<*>, arg0 as String,
                    arg1 as String)
            }
            3 -> { (arg0 as Composer).also { (arg1 as Int) }
                EditorSettings.Content(owner as EditorState, callback as Function1<*, *>, payload as EditorActions,
                    label as Function1<*, *>, extra as List<*>, arg0, u0.b_2.A(1)); Unit }
            4 -> { (arg0 as Composer).also { (arg1 as Int) }
                FormComponents.OptionSelector(label as String, owner as String, payload as ArrayList<*>, callback as Function1<*, *>,
                    extra as Function1<*, *>, arg0, u0.b_2.A(1)); Unit }
            else -> { (arg0 as Composer).also { (arg1 as Int) }
                // The else branch serves tag 5, the only tag left after the constructors above.
                DashboardComponents.Content(owner as DashboardUiState, callback as Function1<*, *>,
                    payload as Function1<*, *>, extra as Function0<*>,
                    label as Function1<*, *>, arg0, u0.b_2.A(9)); Unit
            }
        }
}
