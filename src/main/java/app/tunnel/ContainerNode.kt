/*
 * Describes a container node by path, key, object flag, child count and child bounds, reporting
 * index as start and depth as end.
 */
package app.tunnel

data class ContainerNode(
    val path: String,
    val index: Int,
    val depth: Int,
    val key: String?,
    val isObject: Boolean,
    val childCount: Int,
    val children: ArrayList<TimingBounds>,
) : TimingBounds() {
    override fun getStart(): Int = index
    override fun getEnd(): Int = depth

    override fun toString(): String =
        "Container(path=$path$index, depth=$depth, key=$key, isObject=$isObject, childCount=$childCount, children=$children)"
}
