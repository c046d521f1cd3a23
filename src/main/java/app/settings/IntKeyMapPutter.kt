package app.settings

// region Stores the low 32 bits of the reported size under the given key
class IntKeyMapPutter(private val map: e1.u_2<Int, Int>, private val resultKey: Int) : (Any?) -> Unit {
    override fun invoke(input: Any?) {
        val result = input as c2.r_2
        // Keeps the low 32 bits only: 0x1_0000_0005 stores 5, and 0xFFFFFFFF stores -1.
        map.put(resultKey, (result.n() and 0xffffffffL).toInt())
    }
}
// endregion
