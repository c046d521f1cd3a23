package app.onboarding

/** A website category of the onboarding wizard: its rules for the generated configuration and its domains. */
data class RuleCategory(
    val key: String,
    val labelRes: Int,
    val label: String,
    val rules: List<String>,
    val domains: List<String>,
)
