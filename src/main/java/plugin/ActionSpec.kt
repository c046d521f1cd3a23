package plugin

/**
 * One action of the automation plug-in's configure screen: the literal stored under `chute.action`
 * in the host's bundle, and the string resources of its title, subtitle and the blurb the host shows.
 */
data class ActionSpec(
    val literal: String,
    val titleRes: Int,
    val subtitleRes: Int,
    val blurbRes: Int,
)
