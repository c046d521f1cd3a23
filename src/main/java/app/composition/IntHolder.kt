/*
 * A mutable boxed Int whose toString shows the value and its hex hash code.
 */
package app.composition

class IntHolder {

    @JvmField var element: Int = 0

    override fun toString(): String {
        return "IntRef(element = " + element + ")@" +
                hashCode().toString(16)
    }
}
