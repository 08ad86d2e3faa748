/*
 * Builds the buttons of the Cast media notification: rewind, play/pause toggle, forward and stop
 * casting, each a NotificationAction made from a MediaIntentReceiver action string.
 */
package de.briritra.ardplayer

import android.content.Context
import com.google.android.gms.cast.framework.media.MediaIntentReceiver
import com.google.android.gms.cast.framework.media.NotificationAction
import com.google.android.gms.cast.framework.media.NotificationActionsProvider

/** The Cast notification's actions; its compact view shows the first three. */
class ArdPlayerNotificationActionsProvider(context: Context) : NotificationActionsProvider(context) {

    override fun getNotificationActions(): List<NotificationAction> = listOf(
        MediaIntentReceiver.ACTION_REWIND,
        MediaIntentReceiver.ACTION_TOGGLE_PLAYBACK,
        MediaIntentReceiver.ACTION_FORWARD,
        MediaIntentReceiver.ACTION_STOP_CASTING,
    ).map { NotificationAction.Builder().setAction(it).build() }

    /**
     * These indices point into the list above, so reordering it changes which buttons they pick;
     * stop casting, at index 3, stays out of the compact view.
     */
    override fun getCompactViewActionIndices(): IntArray = intArrayOf(0, 1, 2)
}
