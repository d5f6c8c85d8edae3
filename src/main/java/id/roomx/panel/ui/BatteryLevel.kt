/*
 * Forwards to batteryPercent, returning its nullable percentage to UI callers unchanged.
 */
package id.roomx.panel.ui

import android.content.Context

import id.roomx.panel.data.batteryPercent

internal suspend fun batteryLevel(context: Context): Int? = batteryPercent(context)
