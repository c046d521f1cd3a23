/*
 * Each numbered case casts op to c2.u0_2 and makes one static call per list element, passing the
 * element cast to c2.v0_2 and two zeros. Case 1 calls h, cases 2, 3 and 5 call g, and cases 6 and
 * 7 call e.
 */
package app.ui

/**
 * Place chaque élément de la liste selon [caseIndex] ; les autres cas lisent l'élément à l'index reçu et renvoient null.
 */
class ItemListAction(
    private val caseIndex: Int,
    private val item0: java.util.ArrayList<*>,
) : Function1<Any?, Any?> {

    /**
     * Case 4 and any unlisted index take the else branch, where op must be a Number. The element
     * read there is discarded, and an index outside 0 until size throws IndexOutOfBoundsException.
     */
    override fun invoke(op: Any?): Any? = when (caseIndex) {
        1 -> { val canvas = op as c2.u0_2; for (i in 0 until item0.size) c2.u0_2.h(canvas, item0[i] as c2.v0_2, 0, 0); Unit }
        2 -> { val canvas = op as c2.u0_2; for (i in 0 until item0.size) c2.u0_2.g(canvas, item0[i] as c2.v0_2, 0, 0); Unit }
        // The range 0..lastIndex covers the same indices as 0 until size, so an empty list makes
        // no calls here either.
        3 -> { val canvas = op as c2.u0_2; for (i in 0..item0.lastIndex) c2.u0_2.g(canvas, item0[i] as c2.v0_2, 0, 0); Unit }
        5 -> { val canvas = op as c2.u0_2; for (i in 0 until item0.size) c2.u0_2.g(canvas, item0[i] as c2.v0_2, 0, 0); Unit }
        6 -> { val canvas = op as c2.u0_2; for (i in 0 until item0.size) c2.u0_2.e(canvas, item0[i] as c2.v0_2, 0, 0); Unit }
        7 -> { val canvas = op as c2.u0_2; for (i in 0 until item0.size) c2.u0_2.e(canvas, item0[i] as c2.v0_2, 0, 0); Unit }
        else -> { item0[(op as Number).toInt()]; null }
    }
}
