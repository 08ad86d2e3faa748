/*
 * Supplies the Cast framework with its options. The media notification takes its actions from
 * ArdPlayerNotificationActionsProvider and uses a 10-second skip step. The receiver app id is read
 * from manifest meta-data, and the receiver app is stopped when the session ends. No extra session
 * providers are added.
 */
package de.briritra.ardplayer

import android.content.Context
import android.content.pm.PackageManager
import com.google.android.gms.cast.CastMediaControlIntent
import com.google.android.gms.cast.framework.CastOptions
import com.google.android.gms.cast.framework.OptionsProvider
import com.google.android.gms.cast.framework.SessionProvider
import com.google.android.gms.cast.framework.media.CastMediaOptions
import com.google.android.gms.cast.framework.media.NotificationOptions
import java.util.concurrent.TimeUnit

class ArdPlayerCastOptionsProvider : OptionsProvider {

    companion object {
        const val APP_ID_DEFAULT_RECEIVER = CastMediaControlIntent.DEFAULT_MEDIA_RECEIVER_APPLICATION_ID
    }

    override fun getCastOptions(context: Context): CastOptions {
        val notificationOptions : NotificationOptions = NotificationOptions.Builder()
            .setNotificationActionsProvider(ArdPlayerNotificationActionsProvider(context))
            .setSkipStepMs(TimeUnit.SECONDS.toMillis(10)).build()
        val mediaOptions : CastMediaOptions = CastMediaOptions.Builder().setNotificationOptions(notificationOptions).build()
        // The receiver id comes from the manifest meta-data key "de.briritra.ardplayer.CC_RECEIVER_ID".
        // If that key is absent, APP_ID_DEFAULT_RECEIVER is used.
        val customCastApp =  context.packageManager.getApplicationInfo(context.packageName, PackageManager.GET_META_DATA).metaData.getString("de.briritra.ardplayer.CC_RECEIVER_ID") ?: APP_ID_DEFAULT_RECEIVER

        return CastOptions.Builder()
            .setCastMediaOptions(mediaOptions)
            .setReceiverApplicationId(customCastApp)
            .setStopReceiverApplicationWhenEndingSession(true).build()
    }

    /**
     * Returns a new empty list, so no additional session providers are registered.
     */
    override fun getAdditionalSessionProviders(context: Context): MutableList<SessionProvider> = mutableListOf()
}
