/*
 * A modifier node that adds itself to its requester's request list while attached and removes
 * itself on detach, so the requester only reaches nodes that are attached.
 */
package relocation

import modifier.ModifierNode

class BringIntoViewRequesterNode : ModifierNode() {
    override val shouldAutoInvalidate: Boolean
        get() = false
    var requester: BringIntoViewRequester? = null

    override fun onAttach() {
        // Register once with the current requester, dropping any earlier entry first.
        requester.apply {
            this?.requests?.remove(this@BringIntoViewRequesterNode)
            // apply returns its receiver whatever the block does, so the add below targets the
            // same requester. If the requester is null, nothing is added.
            return@apply
        }?.requests?.add(this@BringIntoViewRequesterNode)
    }

    override fun onDetach() {
        requester.apply {
            this?.requests?.remove(this@BringIntoViewRequesterNode)
            return@apply
        }
    }
}
