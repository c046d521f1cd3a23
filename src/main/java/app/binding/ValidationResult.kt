package app.binding

data class ValidationResult(
    val fatal: List<String>,
    val advisory: List<String>,
    val parseError: String?,
) {
    /**
     * Prints under the name ConfigurationValidationResult, not the class name.
     */
    override fun toString(): String =
        "ConfigurationValidationResult(fatal=$fatal, advisory=$advisory, parseError=$parseError)"
}
