// Stand-in for the Piano Analytics Android SDK: sending logs each event (name, site, properties) as one line.
package io.piano.android.analytics

import android.content.Context
import android.util.Log
import android.util.SparseLongArray
import io.piano.android.analytics.model.Event
import io.piano.android.analytics.model.Property
import io.piano.android.analytics.model.PropertyName

class Configuration private constructor(val collectDomain: String, val site: Int) {
    class Builder(private val collectDomain: String, private val site: Int) {
        fun build() = Configuration(collectDomain, site)
    }
}

class PianoAnalytics private constructor(private val configuration: Configuration) {

    fun sendEvents(vararg events: Event) = events.forEach { event ->
        Log.i(TAG, "${event.name} site=${configuration.site} " + event.properties.joinToString(" ") { "${it.name.key}=${it.value}" })
    }

    fun mediaHelper(contentId: String) = MediaHelper(contentId, this)

    override fun toString() = "PianoAnalytics(collectDomain=${configuration.collectDomain}, site=${configuration.site})"

    companion object {
        const val TAG = "PianoAnalytics"
        private var instance: PianoAnalytics? = null

        /**
         * The context goes unused in this stub, whereas the SDK itself needs it to set up its
         * on-device storage and collection.
         */
        fun init(context: Context, configuration: Configuration) {
            instance = PianoAnalytics(configuration)
        }

        fun getInstance() = checkNotNull(instance) { "PianoAnalytics.init has not run" }
    }
}

/** Each call sends an event named after it: av_content_id, cursors, extra props, its own props. */
class MediaHelper internal constructor(private val contentId: String, private val analytics: PianoAnalytics) {
    private var extraProps: Array<out Property> = emptyArray()

    // Heartbeats pace events over time; this stand-in sends only on calls, so it takes the tables and ignores them.
    fun setHeartbeat(heartbeat: SparseLongArray) = this
    fun setBufferHeartbeat(heartbeat: SparseLongArray) = this
    fun setExtraProps(vararg props: Property) = apply { extraProps = props }

    /**
     * Event names here are the method names, unlike the SDK, whose media helper sends av-prefixed
     * events such as av.play and av.start.
     */
    fun play(cursor: Int, vararg props: Property) = send("play", props, "cursor" to cursor)
    fun playbackStart(cursor: Int, vararg props: Property) = send("playbackStart", props, "cursor" to cursor)
    fun playbackPaused(cursor: Int, vararg props: Property) = send("playbackPaused", props, "cursor" to cursor)
    fun playbackResumed(cursor: Int, vararg props: Property) = send("playbackResumed", props, "cursor" to cursor)
    fun playbackStopped(cursor: Int, vararg props: Property) = send("playbackStopped", props, "cursor" to cursor)
    fun seekStart(cursor: Int, vararg props: Property) = send("seekStart", props, "cursor" to cursor)
    fun seek(oldCursor: Int, newCursor: Int, vararg props: Property) =
        send("seek", props, "oldCursor" to oldCursor, "newCursor" to newCursor)

    private fun send(name: String, props: Array<out Property>, vararg cursors: Pair<String, Int>) {
        val media = listOf(Property(PropertyName("av_content_id"), contentId)) +
            cursors.map { (key, cursor) -> Property(PropertyName(key), "$cursor") }
        analytics.sendEvents(Event.Builder(name).properties(*media.toTypedArray(), *extraProps, *props).build())
    }
}
