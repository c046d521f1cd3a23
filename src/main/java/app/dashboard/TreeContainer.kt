package app.dashboard

// Container node of the tree, with its children
data class Container(
    val path: String,
    override val id: Int,
    override val depth: Int,
    val key: String?,
    val isObject: Boolean,
    val childCount: Int,
    val children: ArrayList<*>,
) : LocalLookupTask()
