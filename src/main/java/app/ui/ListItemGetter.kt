package app.ui

class ListItemGetter(
    @JvmField val items: List<*>,
    @JvmField val kind: Int,
) : (Int) -> Any? {

    // Looks the item up (failing for an invalid index) and always yields null.
    override fun invoke(index: Int): Any? {
        // The kind makes no difference because every branch does the same lookup. The element is
        // read only so that an out-of-range index throws.
        when (kind) {
            0 -> items[index]
            1 -> items[index]
            2 -> items[index]
            3 -> items[index]
            4 -> items[index]
            5 -> items[index]
            6 -> items[index]
            7 -> items[index]
            8 -> items[index]
            else -> items[index]
        }
        return null
    }
}
