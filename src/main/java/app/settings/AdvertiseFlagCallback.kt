/*
 * Wraps a draft and a load callback into input handlers; each handler sets one flag through
 * valueFromFlag and passes the returned draft to onFlagsLoaded.
 */
package app.settings

import app.converter.StructuredConfigurationDraft
import app.flags.valueFromFlag

/**
 * An unchecked toggle sends null, not "false", as the flag value.
 */
fun advertiseExitNodeCallback(
    onFlagsLoaded: (StructuredConfigurationDraft) -> Unit,
    builder: StructuredConfigurationDraft,
): (Boolean) -> Unit = { checked ->
    onFlagsLoaded(
        valueFromFlag(builder, "advertise-exit-node", if (checked) "true" else null),
    )
}

fun advertiseRoutesCallback(
    onFlagsLoaded: (StructuredConfigurationDraft) -> Unit,
    builder: StructuredConfigurationDraft,
): (String) -> Unit = { routes ->
    onFlagsLoaded(
        valueFromFlag(builder, "advertise-routes", routes),
    )
}
