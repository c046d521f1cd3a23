/*
 * Describes a scalar node by path, key, string value and JsonValueType, exposing index as start
 * and depth as end.
 */
package app.tunnel

data class ScalarNode(
    val path: String,
    val index: Int,
    val depth: Int,
    val key: String?,
    val value: String,
    val kind: JsonValueType,
) : TimingBounds() {
    override val start: Int get() = index
    override val end: Int get() = depth

    override fun toString(): String =
        "Scalar(path=$path$index, depth=$depth, key=$key, value=$value, kind=$kind)"
}
