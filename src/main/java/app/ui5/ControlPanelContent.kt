/*
 * Builds two-argument composable bodies chosen by caseIndex, with p1 cast to u0.p_2 and p2 to
 * Number. Case 0 casts its six captured values to a ChuteConfigurationDocument and five lambdas,
 * writes the layout node, then emits five r0.t3_2.i calls in a fixed order. The middle call picks
 * alternateContent or fallbackContent through isAlternate(). Any other caseIndex casts third to
 * ConfigurationStructuredEditorActivity and the rest to state holders, and passes one
 * StructuredEditorAction as the handler. Both branches skip the body when the low two bits of p2
 * equal 2 and composer.C() is true, and both return Unit.
 */
package app.ui5

import com.calreza.chute.ConfigurationStructuredEditorActivity
import app.chute.core.ChuteConfigurationDocument

/**
 * 控制面板与结构化编辑器中使用的 Composable 内容，按 caseIndex 分派：
 * 0 为控制面板的按钮列（中间一项由 isAlternate() 二选一），
 * 其余为结构化编辑器中的操作按钮。
 */
class ControlPanelContent(
    val first: Any?,
    val second: Any?,
    val third: Any?,
    val fourth: Any?,
    val fifth: Any?,
    val sixth: Any?,
    val caseIndex: Int,
) : (Any?, Any?) -> Any? {

    override fun invoke(p1: Any?, p2: Any?): Any? {
        when (caseIndex) {
            0 -> {
                val composer = p1 as u0.p_2
                // E.g. p2 = 6 gives 6 and 3 = 2, so composer.C() decides. p2 = 1 gives 1 and the
                // body runs.
                if (((p2 as Number).toInt() and 3) == 2 && composer.C()) {
                    composer.T()
                } else {
                    // Positions are fixed: fourth is the alternate entry and fifth the fallback.
                    // Only one of the two is passed in any pass.
                    val viewModel = first as ChuteConfigurationDocument
                    val headerContent = second as () -> Unit
                    val footerContent = third as () -> Unit
                    val alternateContent = fourth as () -> Unit
                    val fallbackContent = fifth as () -> Unit
                    val optionsContent = sixth as () -> Unit

                    // 展开的 Column 布局节点：测量策略、CompositionLocal、key hash 与 Modifier
                    val measurePolicy = z.q_2.a(z.k_2.c, g1.c_2.n, composer, 0)
                    // Read before the layout writes so it can be compared against composer.N()
                    // further down.
                    val keyHash = u0.b_2.r(composer)
                    val localMap = composer.l()
                    val modifier = g1.a_2.c(g1.o_2.a, composer)
                    val factory = e2.j.b
                    composer.d0()
                    // composer.R picks k(factory) or n0(), and it also forces the key
                    // hash write below.
                    if (composer.R) {
                        composer.k(factory)
                    } else {
                        composer.n0()
                    }
                    u0.b_2.z(e2.j.f, measurePolicy, composer)
                    u0.b_2.z(e2.j.e, localMap, composer)
                    val setKeyHash = e2.j.g
                    // Besides composer.R, a difference between composer.N() and the keyHash read
                    // earlier also triggers the write through q.f0_2.v.
                    if (composer.R || composer.N() != keyHash) {
                        q.f0_2.v(keyHash, composer, keyHash, setKeyHash)
                    }
                    u0.b_2.z(e2.j.d, modifier, composer)

                    // 顶部按钮，仅在 feature 存在时可用
                    r0.t3_2.i(
                        headerContent, null, viewModel.feature != null, null, null, null,
                        ControlPanelLabels.header, composer, 805306368, 506,
                    )

                    // Passes false where the header passes its feature check, so this entry's
                    // third argument never varies.
                    r0.t3_2.i(
                        footerContent, null, false, null, null, null,
                        ControlPanelLabels.footer, composer, 805306368, 510,
                    )

                    // 二选一（由 isAlternate() 决定）
                    if (viewModel.isAlternate()) {
                        // Each branch uses its own integer key with composer.Z and closes with
                        // composer.p(false). Keep that pairing when editing either branch.
                        composer.Z(-1613010324)
                        r0.t3_2.i(
                            alternateContent, null, false, null, null, null,
                            ControlPanelLabels.alternate, composer, 805306368, 510,
                        )
                        composer.p(false)
                    } else {
                        composer.Z(-1612882697)
                        r0.t3_2.i(
                            fallbackContent, null, false, null, null, null,
                            ControlPanelLabels.fallback, composer, 805306368, 510,
                        )
                        composer.p(false)
                    }

                    r0.t3_2.i(
                        optionsContent, null, false, null, null, null,
                        ControlPanelLabels.options, composer, 805306368, 510,
                    )

                    // Last call of the non-skipped path; new entries belong before it.
                    composer.p(true)
                }
                return Unit
            }
            else -> {
                // first must be mi.u_2, third the editor activity, and second, fourth, fifth and
                // sixth u0.v0_2, or the casts throw.
                val activity = third as ConfigurationStructuredEditorActivity
                val composer = p1 as u0.p_2
                if (((p2 as Number).toInt() and 3) == 2 && composer.C()) {
                    composer.T()
                } else {
                    composer.Z(1370465628)
                    // Kotlin's Boolean or does not short-circuit, so all four composer.h and
                    // composer.f calls run on every pass. Only first, second, activity and fourth
                    // feed this check.
                    val changed = composer.h(first as mi.u_2) or composer.f(second as u0.v0_2) or
                        composer.h(activity) or composer.f(fourth as u0.v0_2)
                    val fifthState = fifth as u0.v0_2
                    val scope = first as mi.u_2
                    val sixthState = sixth as u0.v0_2
                    val secondState = second as u0.v0_2
                    val fourthState = fourth as u0.v0_2
                    // 记住点击回调，仅在捕获值变化时重新创建
                    var remembered = composer.N()
                    // A new action is built when changed is true or when composer.N() returns
                    // u0.l_2.a. Otherwise the stored action is reused.
                    if (changed || remembered === u0.l_2.a) {
                        // The constructor takes fifth, first, sixth, third, second, fourth, then
                        // 1, which differs from the captured order.
                        val action = StructuredEditorAction(
                            fifthState, scope, sixthState, activity, secondState, fourthState, 1,
                        )
                        composer.k0(action)
                        remembered = action
                    }
                    // The stored value must be a () -> Unit, or this cast throws.
                    val onClick = remembered as () -> Unit
                    composer.p(false)
                    r0.t3_2.i(
                        onClick, null, false, null, null, null,
                        StructuredEditorLabels.action, composer, 805306368, 510,
                    )
                }
                return Unit
            }
        }
    }
}
