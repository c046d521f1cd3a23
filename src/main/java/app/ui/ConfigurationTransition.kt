/*
 * Supplies the content for one editor page transition entry. It builds or reuses a result handler
 * and a close handler, both depending on whether p2 equals current. These handlers are provided
 * through EditorLocals together with that screen's list state and page cache, and then PageContent
 * runs. listStates and pageCaches persist across calls and gain one entry per EditorScreen the
 * first time it appears.
 */
package app.ui

import editor.EditorLocals
import editor.EditorPageCache
import editor.EditorScreen

class ConfigurationTransition(
    val current: EditorPageTransitionState,
    val listStates: MutableMap<EditorScreen, b0.c0_2>,
    val pageCaches: MutableMap<EditorScreen, EditorPageCache>,
    val pageResultState: u0.v0_2,
    val closingState: u0.v0_2,
    val pages: Map<*, *>,
    val stateHolder: c1.f_2
) : Function4<s.i, EditorPageTransitionState, u0.p_2, Int, Unit> {

    override fun invoke(p1: s.i, p2: EditorPageTransitionState, p3: u0.p_2, p4: Int) {
        val destination = p2.destination
        val screen = destination.screen
        val editIndex = destination.editIndex
        val isCurrent = p2 == current
        p3.Z(685888808)
        // For example, p4 = 0x20 gives 0x20 xor 0x30 = 16, which is not above 32, so p3.f(p2) is
        // skipped and (p4 and 0x30) == 32 alone makes the test true.
        val changedBits = (p4 and 0x70) xor 0x30
        // p3.g(isCurrent) is joined with a non-short-circuit or, so it is called even when the p2
        // test is already true.
        val resultChanged = ((changedBits > 32 && p3.f(p2)) || (p4 and 0x30) == 32) or p3.g(isCurrent)
        var resultHandler = p3.N()
        val empty = u0.l_2.a
        if (resultChanged || resultHandler == empty) {
            resultHandler = PageResultUpdate(pageResultState, isCurrent)
            p3.k0(resultHandler)
        }
        val onResult = resultHandler as Function1<*, *>
        p3.p(false)
        p3.Z(685895547)
        // The p2 test is evaluated again for this second group, so p3.f(p2) may be called a second
        // time.
        val presentedChanged = (changedBits > 32 && p3.f(p2)) || (p4 and 0x30) == 32
        val closeChanged = p3.g(isCurrent) or presentedChanged
        var closeHandler = p3.N()
        if (closeChanged || closeHandler == empty) {
            // The close action captures screen, closingState and isCurrent, so a stored handler is
            // replaced whenever the isCurrent check reports a change.
            closeHandler = PageCloseAction(0, screen, closingState, isCurrent)
            p3.k0(closeHandler)
        }
        val onClose = closeHandler as Function0<*>
        p3.p(false)
        val resultValue = EditorLocals.LocalPageResultHandler.a(onResult)
        val closeValue = EditorLocals.LocalPageCloseHandler.a(onClose)
        // Each screen keeps its own list state and cache across transitions.
        val listStateValue = EditorLocals.LocalPageListState.a(listStates.getOrPut(screen) { b0.c0_2(0, 0) })
        val provided = arrayOf(
            resultValue,
            closeValue,
            listStateValue,
            EditorLocals.LocalPageCache.a(pageCaches.getOrPut(screen) { EditorPageCache() })
        )
        u0.b_2.b(provided, c1.k_2.d(1813847168, PageContent(screen, pages, stateHolder, editIndex, 0), p3), p3, 56)
    }
}
