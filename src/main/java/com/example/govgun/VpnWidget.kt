/*
 * Renders every instance of the widget from one RemoteViews built from the running flag, so the
 * service's setRunning and the system's onUpdate both redraw all widgets the same way.
 */
package com.example.govgun

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.widget.RemoteViews

/**
 * Home-screen widget: shows whether the VPN runs (govgun_vpn_state's running flag); a tap opens
 * MainActivity with autostart_vpn, so the page connects.
 */
class VpnWidget : AppWidgetProvider() {

    /**
     * Ignores ids, since updateAll redraws every instance anyway.
     */
    override fun onUpdate(context: Context, manager: AppWidgetManager, ids: IntArray) = updateAll(context)

    companion object {
        fun updateAll(context: Context) {
            val running = context.getSharedPreferences("govgun_vpn_state", Context.MODE_PRIVATE).getBoolean("running", false)
            val open = Intent(context, MainActivity::class.java)
                .putExtra(MainActivity.EXTRA_AUTOSTART_VPN, true)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            val views = RemoteViews(context.packageName, R.layout.widget_vpn).apply {
                setTextViewText(R.id.widget_status, context.getString(if (running) R.string.vpn_on else R.string.vpn_off))
                // setBackgroundColor is invoked on the view by method name, since RemoteViews has
                // no direct setter for it.
                setInt(R.id.widget_status, "setBackgroundColor",
                    context.getColor(if (running) R.color.vpn_on else R.color.vpn_off))
                // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent across redraws.
                // Android 12 and later require a mutability flag such as FLAG_IMMUTABLE.
                setOnClickPendingIntent(R.id.widget_status, PendingIntent.getActivity(
                    context, 0, open, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT))
            }
            val manager = AppWidgetManager.getInstance(context)
            manager.updateAppWidget(manager.getAppWidgetIds(ComponentName(context, VpnWidget::class.java)), views)
        }
    }
}
