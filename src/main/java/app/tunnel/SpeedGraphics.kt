/*
 * Draws a throughput chart: a canvas whose drawing callback is a cached ChartLambda, followed by a
 * row holding a weighted element and two legend entries. buildChartPath turns a list of
 * TrafficSample into a closed area path, taking one value per sample through a caller-supplied
 * selector. The two colour fields feed the legend dots: availableHeight for download and
 * availableWidth for upload. At the end, both composable functions hand the scope returned by
 * composer.t() a callback that holds their own arguments.
 */
package app.tunnel

import androidx.compose.foundation.layout.LayoutWeightElement
import app.ui.RestartLambda
import com.CalreZa.KLNEKit.Manager.ChartLambda
import com.calreza.chute.R

/**
 * Throughput chart with a legend for the download and upload series.
 */
object SpeedGraphics {
    // Download and upload series colours
    val availableHeight = n1.d0_2.e(4280468394L)
    val availableWidth = n1.d0_2.e(4294138442L)

    /** One legend entry: a small coloured dot followed by [label]. */
    fun legendItem(label: String, color: Long, composer: u0.p_2, changed: Int) {
        composer.b0(-1765511488)
        // Bit 4 is merged into changed when composer.f(label) is true; otherwise bit 2 is merged.
        val dirty = changed or (if (composer.f(label)) 4 else 2)
        if ((dirty and 0x13) == 18 && composer.C()) {
            composer.T()
        } else {
            val verticalAlignment = g1.c_2.l
            val measurePolicy = z.d1_2.a(z.k_2.a, verticalAlignment, composer, 48)
            val compositeKeyHash = java.lang.Long.hashCode(composer.S)
            val locals = composer.l()
            val emptyModifier = g1.o_2.a
            val materialized = g1.a_2.c(emptyModifier, composer)
            val nodeFactory = e2.j.b
            composer.d0()
            if (composer.R) {
                composer.k(nodeFactory)
            } else {
                composer.n0()
            }
            u0.b_2.z(e2.j.f, measurePolicy, composer)
            u0.b_2.z(e2.j.e, locals, composer)
            val setCompositeKeyHash = e2.j.g
            // The hash is written only when R is set or when the value read by N() differs from
            // compositeKeyHash.
            if (composer.R || composer.N() != compositeKeyHash) {
                q.f0_2.v(compositeKeyHash, composer, compositeKeyHash, setCompositeKeyHash)
            }
            u0.b_2.z(e2.j.d, materialized, composer)
            // The dot is an 8f box clipped by f0.e_2.a and filled with color, followed by a 4f gap
            // before the label text.
            z.d.d(androidx.compose.foundation.a_2.b(b9.n_2.a(androidx.compose.foundation.layout.d.k(emptyModifier, 8f), f0.e_2.a), color,
                n1.d0_2.a), composer)
            z.d.d(androidx.compose.foundation.layout.d.o(emptyModifier, 4f), composer)
            r0.x5_2.b(label, null, (composer.j(r0.b1_2.a) as r0.z0_2).s, b9.a7_2.f(11), null, null, 0L, null, 0L, 0, false, 0, 0, null,
                composer, (dirty and 0xe) or 0xc00, 0, 131058)
            composer.p(true)
        }
        // When t() returns a scope, its d field gets a RestartCallback holding changed, color and
        // label.
        val restartScope = composer.t()
        if (restartScope != null) {
            restartScope.d = RestartCallback(changed, 1, color, label)
        }
    }

    /** Chart canvas for [samples] followed by a row with the download and upload legend. */
    fun trafficChart(samples: List<TrafficSample>, modifier: g1.r_2, composer: u0.p_2, changed: Int) {
        var currentModifier = modifier
        composer.b0(-1404606490)
        // Or-ing in 0x30 always supplies bit 0x10, so the skip test needs bit 0x02 set and bit
        // 0x01 clear. A false h(samples) contributes the 2.
        if ((((if (composer.h(samples)) 4 else 2) or changed or 0x30) and 0x13) == 18 && composer.C()) {
            composer.T()
        } else {
            val lineColor = n1.n_2.b((composer.j(r0.b1_2.a) as r0.z0_2).B, 0.5f)
            currentModifier = g1.o_2.a
            val canvasModifier = androidx.compose.foundation.layout.d.e(androidx.compose.foundation.layout.d.c(currentModifier, 1.0f), 120f)
            composer.Z(123517265)
            // The draw callback is rebuilt only when e(lineColor) or h(samples) reports a change,
            // or when the stored value is u0.l_2.a. ChartLambda kind 2 receives both values.
            val drawChanged = composer.e(lineColor) or composer.h(samples)
            var onDraw = composer.N()
            if (drawChanged || onDraw === u0.l_2.a) {
                onDraw = ChartLambda(lineColor, samples, 2)
                composer.k0(onDraw)
            }
            composer.p(false)
            b9.r_2.a(canvasModifier, onDraw as Function1<*, *>, composer, 0)
            val rowModifier = androidx.compose.foundation.layout.d.c(currentModifier, 1.0f)
            val measurePolicy = z.d1_2.a(z.h_2(12f), g1.c_2.l, composer, 54)
            val compositeKeyHash = java.lang.Long.hashCode(composer.S)
            val locals = composer.l()
            val materialized = g1.a_2.c(rowModifier, composer)
            val nodeFactory = e2.j.b
            composer.d0()
            if (composer.R) {
                composer.k(nodeFactory)
            } else {
                composer.n0()
            }
            u0.b_2.z(e2.j.f, measurePolicy, composer)
            u0.b_2.z(e2.j.e, locals, composer)
            val setCompositeKeyHash = e2.j.g
            if (composer.R || composer.N() != compositeKeyHash) {
                q.f0_2.v(compositeKeyHash, composer, compositeKeyHash, setCompositeKeyHash)
            }
            u0.b_2.z(e2.j.d, materialized, composer)
            if (!(1.0f > 0.0)) {
                a0.a_2.a("invalid weight; must be greater than zero")
            }
            // LayoutWeightElement(1.0f, true) takes the row width left over by the legend entries,
            // which are placed after it.
            z.d.d(LayoutWeightElement(1.0f, true), composer)
            // Download uses the availableHeight colour and upload uses availableWidth. Both are
            // passed with changed set to 48.
            legendItem(b9.r_2.b(R.string.dash_label_download, composer), availableHeight, composer, 48)
            legendItem(b9.r_2.b(R.string.dash_label_upload, composer), availableWidth, composer, 48)
            composer.p(true)
        }
        val restartScope = composer.t()
        if (restartScope != null) {
            restartScope.d = RestartLambda(samples, currentModifier, changed, 7)
        }
    }

    /**
     * Builds a closed path that starts at ([marginLeft], [baseY]), runs through every sample
     * scaled by [yScale] / [maxY] at steps of [xStep], and returns to [baseY] at the last sample.
     */
    fun buildChartPath(
        marginLeft: Float,
        baseY: Float,
        samples: List<TrafficSample>,
        xStep: Float,
        maxY: Float,
        yScale: Float,
        valueSelector: (TrafficSample) -> Float,
        invertY: Boolean,
    ): n1.f_2 {
        val path = n1.h_2.a()
        val androidPath = path.a
        // Example: with marginLeft 10, baseY 100, xStep 5, maxY 50, yScale 80, invertY true and
        // values [25, 50], the points run (10,100), (10,60), (15,20), then (15,100) before
        // closing.
        androidPath.moveTo(marginLeft, baseY)
        samples.forEachIndexed { index, sample ->
            val scaled = valueSelector(sample) / maxY * yScale
            path.c(index * xStep + marginLeft, if (invertY) baseY - scaled else scaled + baseY)
        }
        // Drops back to baseY under the last sample so close() seals the area along the baseline.
        // With an empty list, this point lands at marginLeft - xStep.
        path.c((samples.size - 1) * xStep + marginLeft, baseY)
        androidPath.close()
        return path
    }
}
