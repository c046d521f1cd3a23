package app.proxy.editor

class MapEntryCallback(val heights: e1.w_2<Int, Int>, val index: Int) : (c2.r_2) -> Unit {

    // the low 32 bits of the packed size hold the height
    override fun invoke(coordinates: c2.r_2) {
        // Each call replaces the height stored under this index.
        this.heights.put(this.index, (coordinates.p() and 0xffffffffL).toInt())
    }
}
