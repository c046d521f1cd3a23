/*
 * Redraws the small home-screen widget through WidgetRenderer, once for each widget id on a
 * periodic update, and again for a single widget whenever its host reports new size options.
 */
package com.calreza.chute.widget

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.os.Bundle

import app.config.modes.WidgetSize

import app.widget.WidgetRenderer

class ChuteSmallWidgetProvider : AppWidgetProvider() {

    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        for (appWidgetId in appWidgetIds) {
            // The size is read for each id separately, so each widget instance is rendered for its
            // own current dimensions.
            val widgetSize = WidgetRenderer.getWidgetSize(appWidgetManager, appWidgetId)
            val views = WidgetRenderer.buildWidgetViews(context, false, widgetSize)
            appWidgetManager.updateAppWidget(appWidgetId, views)
        }
    }

    override fun onAppWidgetOptionsChanged(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int, newOptions: Bundle) {
        // The size pairs the minimum width with the maximum height from the new options bundle.
        val widgetSize = WidgetSize(
            newOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH),
            newOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT)
        )
        appWidgetManager.updateAppWidget(appWidgetId, WidgetRenderer.buildWidgetViews(context, false, widgetSize))
    }
}
