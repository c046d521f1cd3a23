/*
 * Runs one of three bodies depending on mode, with the single invoke argument cast to whatever
 * that branch expects. Mode 0 forwards argument, payload and target to
 * KLRecordManager.isIdInRange. Mode 1 forwards them to KLMonoHTTPSocket.sendSignedRequest. Any
 * other mode treats target as a DrawScope and payload as a TrafficSample list, and draws a traffic
 * chart mirrored around the horizontal middle: download fills upward and upload fills downward. A
 * value of the wrong type in target or payload makes the cast throw ClassCastException.
 */
package com.CalreZa.KLNEKit.Manager

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import com.CalreZa.KLNEKit.Network.KLMonoHTTPSocket
import com.CalreZa.KLNEKit.Network.KLMonoKeys
import com.CalreZa.KLNEKit.Network.KLMonoSignedRequest
import app.tunnel.TrafficSample
import traffic.buildChartPath
import traffic.downloadColor
import traffic.uploadColor

// Shared function object: mode selects which captured body runs.
class DispatchFunction(
    @JvmField val argument: Long,
    @JvmField val payload: Any?,
    @JvmField val mode: Int,
) : (Any?) -> Any? {
    @Suppress("UNCHECKED_CAST")
    override fun invoke(target: Any?): Any? {
        when (mode) {
            0 -> return KLRecordManager.isIdInRange(argument, payload as Long?, target as KLDBObject)
            1 -> return KLMonoHTTPSocket.sendSignedRequest(argument, payload as KLMonoKeys, target as KLMonoSignedRequest)
            else -> {
                val drawScope = target as DrawScope
                // The list cast is unchecked, so a wrong element type only fails when a sample is
                // read.
                val samples = payload as List<TrafficSample>
                
                // The baseline sits at half the height, so a 100-pixel canvas puts it at y = 50.
                val halfH = drawScope.size.height / 2f
                val centerY = Offset(0f, halfH)
                
                // Baseline across the middle; argument holds the packed line color here.
                drawScope.drawLine(
                    color = Color(argument.toULong()),
                    start = centerY,
                    end = Offset(drawScope.size.width, halfH),
                    strokeWidth = 1f
                )
                
                // The baseline is still drawn when there are fewer than two samples, because the
                // check comes after it.
                if (samples.size < 2) return Unit
                
                // Only the newest 60 samples are kept, which matches the 60 used for stepX.
                val visible = samples.takeLast(60)
                // One maximum over both directions gives download and upload the same scale, and
                // the size check above makes maxOf non-empty. Clamping to 1 keeps the scale
                // positive when every visible speed is 0.
                var maxVal = visible.maxOf { maxOf(it.rxSpeed, it.txSpeed) }
                if (maxVal < 1L) maxVal = 1L
                val maxF = maxVal.toFloat()
                
                // The width is split into 59 gaps so that 60 samples span it exactly, so a width
                // of 590 gives stepX = 10.
                val stepX = drawScope.size.width / (60 - 1)
                // Samples are right-aligned so the newest one sits at the right edge. With 20
                // samples and width 590, startX = 590 - 19 * 10 = 400.
                val startX = drawScope.size.width - (visible.size - 1) * stepX
                // A 4-pixel margin keeps the peak inside its half.
                val maxHeight = halfH - 4f
                
                // Both paths share the same geometry and differ only in the speed selector and the
                // final flag.
                val rxPath = buildChartPath(startX, halfH, visible, stepX, maxF, maxHeight, { it.rxSpeed }, true)
                val txPath = buildChartPath(startX, halfH, visible, stepX, maxF, maxHeight, { it.txSpeed }, false)
                
                // The download fill fades from alpha 0.45 at the top to 0.05 at the baseline.
                drawScope.drawPath(
                    path = rxPath,
                    brush = Brush.verticalGradient(
                        colors = listOf(
                            downloadColor.copy(alpha = 0.45f),
                            downloadColor.copy(alpha = 0.05f)
                        ),
                        endY = halfH
                    )
                )
                // The outline is drawn after the fill so that it stays on top.
                drawScope.drawPath(
                    path = rxPath,
                    color = downloadColor,
                    style = Stroke(width = 2f)
                )
                
                // With only startY set, the upload gradient runs from faint at the baseline to
                // stronger toward the bottom edge.
                drawScope.drawPath(
                    path = txPath,
                    brush = Brush.verticalGradient(
                        colors = listOf(
                            uploadColor.copy(alpha = 0.05f),
                            uploadColor.copy(alpha = 0.45f)
                        ),
                        startY = halfH
                    )
                )
                drawScope.drawPath(
                    path = txPath,
                    color = uploadColor,
                    style = Stroke(width = 2f)
                )
                // This branch returns Unit, like a drawing lambda.
                return Unit
            }
        }
    }
}
