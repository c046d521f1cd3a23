/*
 * Three unrelated helpers. One composable stacks two fixed background gradients and fades a third
 * gradient in and out. A camera lookup resolves a usable camera index. An encoding lookup maps a
 * name to a fixed object, or loads the matching class by reflection.
 */
package app.ui3

import android.hardware.Camera
import android.util.Log
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import app.crypto.HashUtils

@Composable
fun GradientFadeBox(
    modifier: Modifier = Modifier,
    fromColor: Color = Color(0x6650B7FF),
    visible: Boolean,
    colors: List<Color> = listOf(Color(0xFF50B7FF), Color(0xFF1275D8), Color(0xFF082E52)),
) {
    // The alpha eases between 0 and 1 over 300 ms whenever visible changes, so the overlay fades
    // in and out rather than snapping.
    val alpha by animateFloatAsState(if (visible) 1f else 0f, tween(300))
    val gradient = Brush.verticalGradient(listOf(Color(0xFF12333F), Color(0xFF071C27), Color(0xFF051118)))
    val border = Brush.verticalGradient(listOf(fromColor, Color.Transparent))
    Box(modifier = modifier) {
        Box(modifier = Modifier.fillMaxWidth().background(gradient))
        Box(modifier = Modifier.fillMaxWidth().background(border))
        // The overlay is only composed while alpha is above zero, so once the fade-out finishes it
        // leaves the tree entirely.
        if (alpha > 0f) {
            Box(modifier = Modifier.fillMaxWidth().graphicsLayer { this.alpha = alpha }.background(Brush.verticalGradient(colors, 1f, 0f)))
        }
    }
}

fun findCameraIndex(requested: Int): Int {
    val total = Camera.getNumberOfCameras()
    // Without any camera the result is -1 whatever was requested.
    if (total == 0) { Log.w("e9.i7", "No cameras!"); return -1 }
    val explicitIndex = requested >= 0
    // A negative request means pick automatically. It takes the first camera whose facing is 0
    // (Camera.CameraInfo.CAMERA_FACING_BACK), or index 0 if none matches.
    val index = if (explicitIndex) requested else {
        var found = 0
        for (i in 0..<total) { val info = Camera.CameraInfo(); Camera.getCameraInfo(i, info); if (info.facing == 0) { found = i; break } }
        found
    }
    // An explicit request outside the range fails with -1: with 2 cameras, requested 5 returns -1.
    // With cameras facing [1, 0], requested -1 returns 1.
    if (index in 0..<total) return index
    return if (explicitIndex) -1 else 0
}

fun jcodingsFor(name: String): yk.a_2 = when (name) {
    "ISO8859_1" -> cl.w_2.m; "ISO8859_2" -> cl.x_2.m; "ISO8859_3" -> cl.y_2.m
    "ISO8859_4" -> cl.z_2.m; "ISO8859_5" -> cl.a0_2.m; "ISO8859_6" -> cl.b0_2.m
    "ISO8859_7" -> cl.c0_2.m; "ISO8859_8" -> cl.d0_2.m; "ISO8859_9" -> cl.e0_2.m
    "ISO8859_10" -> cl.q_2.m; "ISO8859_11" -> cl.r_2.m; "ISO8859_13" -> cl.s_2.m
    "ISO8859_14" -> cl.t_2.m; "ISO8859_15" -> cl.u_2.m; "ISO8859_16" -> cl.v_2.m
    "Windows_31J" -> cl.u0_2.r; "EmacsMule" -> cl.n_2.n; "Windows_1250" -> cl.o0.m
    "Windows_1251" -> cl.p0_2.m; "Windows_1252" -> cl.q0_2.m; "Windows_1253" -> cl.r0_2.m
    "Windows_1254" -> cl.s0_2.m; "Windows_1257" -> cl.t0_2.m; "GBK" -> cl.p_2.m
    "BIG5" -> cl.b_2.q; "SJIS" -> cl.h0_2.s; "UTF8" -> cl.n0.p
    "ASCII" -> cl.a_2.j; "CESU8" -> cl.i.p; "CP949" -> cl.j.m
    "EUCJP" -> cl.k_2.p; "EUCKR" -> cl.l_2.l; "EUCTW" -> cl.m_2.l
    "KOI8R" -> cl.f0_2.m; "KOI8U" -> cl.g0_2.m; "GB18030" -> cl.o_2.m
    "USASCII" -> cl.i0_2.j; "UTF16BE" -> cl.j0_2.n; "UTF16LE" -> cl.k0_2.m
    "UTF32BE" -> cl.l0_2.n; "UTF32LE" -> cl.m0.n; "Big5UAO" -> cl.h_2.q
    "Big5HKSCS" -> cl.g_2.q
    else -> {
        // Names without a fixed entry are turned into the class name
        // org.jcodings.specific.<name>Encoding, and its static INSTANCE field is read. "Foo"
        // becomes org.jcodings.specific.FooEncoding.
        val fqcn = HashUtils.concat("org.jcodings.specific.", name, "Encoding")
        try { val encodingClass = Class.forName(fqcn); encodingClass.getField("INSTANCE").get(encodingClass) as yk.a_2 }
        catch (e: ClassNotFoundException) { throw bl.c_2("encoding class <%n> not found".replace(Regex("%n"), fqcn)) }
        catch (e: Exception) { throw bl.c_2("problem loading encoding <%n>".replace(Regex("%n"), fqcn)) }
    }
}
