package app.proxy.editor

class MapEntryCallback(val heights: MutableMap<Int, Int>, val index: Int) : (androidx.compose.ui.layout.LayoutCoordinates) -> Unit {

    // the low 32 bits of the packed size hold the height
    override fun invoke(coordinates: androidx.compose.ui.layout.LayoutCoordinates) {
        // Each call replaces the height stored under this index.
        this.heights.put(this.index, coordinates.size.height)
    }
}
