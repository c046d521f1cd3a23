/*
 * Holds small helpers: float bit packing, a remembered Boolean state driven by a launched effect,
 * and conversion of Kotlin class references to Java classes with primitives boxed.
 */
package app.util2

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import app.interaction.EffectBlock
import app.interaction.EventSource
import kotlin.jvm.internal.e_2
import kotlin.jvm.internal.f_2
import kotlin.reflect.KClass

/**
 * Puts the float's raw bits in both halves of the Long: for example, 1.0f (0x3F800000) gives
 * 0x3F8000003F800000.
 */
internal fun packFloatBits(f: Float): Long =
    (f.toRawBits().toLong() shl 32) or (f.toRawBits().toLong() and 0xFFFFFFFFL)

/**
 * The state starts as false and is handed to effect, which runs in a LaunchedEffect. The effect is
 * restarted whenever key changes and cancelled when this call leaves composition.
 */
@Composable
fun rememberEffectState(key: EventSource): MutableState<Boolean> {
    val state = remember { mutableStateOf(false) }
    val effect = remember { EffectBlock(key, state, null, 1) }

    LaunchedEffect(key, effect)
    return state
}

internal fun f_2.getJavaClass(): Class<*> = a() as Class<*>

/**
 * Primitive classes become their wrapper types: for example, int gives java.lang.Integer and void
 * gives java.lang.Void. Non-primitive classes are returned unchanged.
 */
internal fun KClass<*>.toBoxedClass(): Class<*> {
    val java = (this as e_2).a()
    return if (java.isPrimitive) {
        when (java.name) {
            "boolean" -> Boolean::class.javaObjectType
            "char"    -> Char::class.javaObjectType
            "byte"    -> Byte::class.javaObjectType
            "short"   -> Short::class.javaObjectType
            "int"     -> Int::class.javaObjectType
            "float"   -> Float::class.javaObjectType
            "long"    -> Long::class.javaObjectType
            "double"  -> Double::class.javaObjectType
            "void"    -> Void::class.java
            else      -> java
        }
    } else {
        java
    }
}
