package app.ui3

/** Map from classes to values that grows by returning new instances. */

abstract class ClassValueMap {

    /** Resolves the value for [type] and returns it with a map that also holds it. */

    open fun resolveAndAdd(type: b7.h_2, resolver: b7.i0_2, context: b7.c_2): j6.s_2 {

        val value = resolver.z(type, context)

        return j6.s_2(value, 17, withEntry(type.a, value))

    }

    abstract fun withEntry(type: Class<*>, value: b7.q_2): ClassValueMap

    abstract fun valueFor(type: Class<*>): b7.q_2

}
