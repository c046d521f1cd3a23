/*
 * This is a plain value holder for a rule-set line's content, direction and comment.
 */
package app.editor

data class ProviderRuleSetLine(
    val content: String,
    val direction: String,
    val comment: String,
)
