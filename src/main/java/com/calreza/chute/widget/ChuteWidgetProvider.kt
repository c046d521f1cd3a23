/*
 * Draws the full-size widget through WidgetRenderer, passing true as buildWidgetViews' second
 * argument in both redraw paths. Scheduled updates read each widget's size back from the manager,
 * while resizes build it from the new options bundle. A custom broadcast cycles the policy group
 * and then refreshes.
 */
package com.calreza.chute.widget

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.content.Intent
import android.os.Bundle

import app.config.modes.WidgetSize

import app.widget.WidgetRenderer

class ChuteWidgetProvider : AppWidgetProvider() {

    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        for (appWidgetId in appWidgetIds) {
            val widgetSize = WidgetRenderer.getWidgetSize(appWidgetManager, appWidgetId)
            val views = WidgetRenderer.buildWidgetViews(context, true, widgetSize)
            // Each id is drawn with its own size, so widgets of different sizes get separate
            // views.
            appWidgetManager.updateAppWidget(appWidgetId, views)
        }
    }

    override fun onAppWidgetOptionsChanged(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int, newOptions: Bundle) {
        val widgetSize = WidgetSize(
            newOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH),
            newOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT)
        )
        // Unlike onUpdate, this path never queries the manager and relies only on newOptions.
        appWidgetManager.updateAppWidget(appWidgetId, WidgetRenderer.buildWidgetViews(context, true, widgetSize))
    }

    override fun onReceive(context: Context, intent: Intent) {
        // super must run first so standard widget broadcasts still reach onUpdate and
        // onAppWidgetOptionsChanged.
        super.onReceive(context, intent)
        // This action triggers the same group cycle and refresh as CYCLE_GROUP in
        // ChuteWidgetActionReceiver.
        if (intent.action == "com.calreza.chute.widget.CYCLE_WIDGET_GROUP") {
            // The cycle runs before the refresh so the redraw shows the newly chosen group.
            WidgetRenderer.cyclePolicyGroup(context)
            WidgetRenderer.updateAllWidgets(context)
        }
    }

    /**
     * Each list runs from largest to smallest.
     */
    companion object {
        @JvmField
        val largeSizes = listOf(26f, 24f, 22f, 20f, 18f)
        @JvmField
        val mediumSizes = listOf(20f, 18f, 16f)
        @JvmField
        val smallSizes = listOf(14f, 13f, 12f)
    }
}
