/*
 * Base for filters that test and map d2.g_2 inputs; kind 3 makes hashCode and toString depend only
 * on the subclass's simple name.
 */
package app.ui3

abstract class FilterBase(val kind: Int) {
    companion object { var filterIconVector: s1.f_2? = null }
    abstract fun matches(input: d2.g_2): Boolean
    abstract fun valueFor(input: d2.g_2): Any?
    override fun hashCode(): Int = when(kind){ 3 -> toString().hashCode() else -> super.hashCode() }
    override fun toString(): String = when(kind){ 3 -> this::class.simpleName!! else -> super.toString() }
}
