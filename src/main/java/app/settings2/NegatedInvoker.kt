/*
 * Calling the instance runs block with the inverse of negate and returns Unit.
 */
package app.settings2

class NegatedInvoker(
    val block: (Boolean) -> Unit,
    val negate: Boolean,
    val kind: Int,
) : () -> Any {
    override fun invoke(): Any {
        block(!negate)
        return Unit
    }
}
