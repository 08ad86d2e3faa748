/*
 * Bridges React Native calls to Piano Analytics: initPiano sets the SDK up on the main thread,
 * sendEvent sends one event built from a JS map, and the media methods drive a single MediaHelper
 * kept in myMedia. Each media method other than createMediaInstance first checks myMedia. If it is
 * null, the method only creates the helper from av_content_id and returns without reporting
 * anything, so JS must repeat the call. Event and media calls go through
 * PianoAnalytics.getInstance(), so they rely on initPiano having run.
 */
package com.dorrara.reactnativepianoanalytics

import android.os.Handler
import android.util.SparseLongArray
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap
import io.piano.android.analytics.Configuration
import io.piano.android.analytics.MediaHelper
import io.piano.android.analytics.PianoAnalytics
import io.piano.android.analytics.model.Event
import io.piano.android.analytics.model.Property
import io.piano.android.analytics.model.PropertyName

class ReactNativePianoAnalyticsModule(reactContext: ReactApplicationContext) :
  ReactContextBaseJavaModule(reactContext) {

  /**
   * The one media helper, replaced each time createMediaInstance runs, so only the most recent
   * content id is tracked.
   */
  private var myMedia: MediaHelper? = null

  override fun getName(): String {
    return NAME
  }

  @ReactMethod
  fun initPiano(config: ReadableMap) {
    val collectDomain = config.getString("collectDomain")!!
    // JS numbers arrive as doubles, so site is read as a double and truncated, e.g. 12.0 becomes
    // 12. A missing collectDomain throws on the !! assertion.
    val site = config.getDouble("site").toInt()

    val configuration = Configuration.Builder(collectDomain, site).build()

    // Init is posted to the main looper, so it runs after this method returns, not during it.
    Handler(reactApplicationContext.mainLooper).post {
        PianoAnalytics.init(
          reactApplicationContext,
          configuration
        )
    }
  }

  @ReactMethod
  fun getPianoUser() {
    println(PianoAnalytics.getInstance())
  }

  private fun mapToPropertyList(map: ReadableMap): List<Property> {
    val propertyList = mutableListOf<Property>()

    // Every value is stringified, so a JS number 3 arrives as the Double 3.0 and becomes "3.0",
    // and a null value becomes the text null.
    map.toHashMap().entries.forEach { (key, value: Any?) ->
      propertyList.add(Property(PropertyName(key), value.toString()))
    }

    return propertyList
  }

  @ReactMethod
  fun sendEvent(eventName: String, params: ReadableMap) {
    val paramList = mapToPropertyList(params)

    PianoAnalytics.getInstance().sendEvents(Event.Builder(eventName)
      .properties(*paramList.toTypedArray())
      .build())
  }

  @ReactMethod
  fun createMediaInstance(contentId: String) {
    println("PianoRN - creating media instance with contentID $contentId")
    // Heartbeat tables handed to the helper: the playback one has entries at keys 0 and 5, and the
    // buffering one has a single entry at key 0.
    val heartbeat = SparseLongArray().apply {
      put(0, 10)
      put(5, 30)
    }
    val bufferHeartbeat = SparseLongArray().apply {
      put(0, 5)
    }
    myMedia = PianoAnalytics.getInstance().mediaHelper(contentId)
      .setHeartbeat(heartbeat)
      .setBufferHeartbeat(bufferHeartbeat)
  }

  @ReactMethod
  fun setMediaProps(props: ReadableMap?) {
    if (myMedia == null) {
      val contentId = props?.getString("av_content_id")
      if (contentId != null) {
        createMediaInstance(contentId)
      }
      return
    }

    val paramList = props?.let { mapToPropertyList(it) }
    if (paramList != null) {
      myMedia?.setExtraProps(*paramList.toTypedArray())
    }
  }

  @ReactMethod
  fun mediaPlaybackStart(cursor: Int?, config: ReadableMap) {
    if (myMedia == null) {
      val contentId = config.getString("av_content_id")
      if (contentId != null) {
        createMediaInstance(contentId)
      }
      return
    }

    val paramList = mapToPropertyList(config)
    // cursor must be non-null or the assertion throws. The same cursor and properties feed both
    // play and playbackStart, in that order.
    myMedia!!.play(cursor!!, *paramList.toTypedArray())
    myMedia!!.playbackStart(cursor, *paramList.toTypedArray())
  }

  @ReactMethod
  fun mediaPlaybackPause(cursor: Int?, config: ReadableMap) {
    if (myMedia == null) {
      val contentId = config.getString("av_content_id")
      if (contentId != null) {
        createMediaInstance(contentId)
      }
      return
    }

    val paramList = mapToPropertyList(config)
    myMedia!!.playbackPaused(cursor!!,*paramList.toTypedArray())
  }

  @ReactMethod
  fun mediaPlaybackResumed(cursor: Int?, config: ReadableMap) {
    if (myMedia == null) {
      val contentId = config.getString("av_content_id")
      if (contentId != null) {
        createMediaInstance(contentId)
      }
      return
    }

    val paramList = mapToPropertyList(config)
    myMedia!!.playbackResumed(cursor!!, *paramList.toTypedArray())
  }

  @ReactMethod
  fun mediaPlaybackStop(cursor: Int?, config: ReadableMap) {
    if (myMedia == null) {
      val contentId = config.getString("av_content_id")
      if (contentId != null) {
        createMediaInstance(contentId)
      }
      return
    }

    val paramList = mapToPropertyList(config)
    myMedia!!.playbackStopped(cursor!!, *paramList.toTypedArray())
  }

  @ReactMethod
  fun mediaSeek(oldCursor: Int?, newCursor: Int?, config: ReadableMap) {
    if (myMedia == null) {
      val contentId = config.getString("av_content_id")
      if (contentId != null) {
        createMediaInstance(contentId)
      }
      return
    }

    val paramList = mapToPropertyList(config)
    // Both cursors must be non-null, and the seek is reported as moving from oldCursor to
    // newCursor.
    myMedia!!.seek(oldCursor!!, newCursor!!, *paramList.toTypedArray())
  }

  @ReactMethod
  fun mediaSeekStart(cursor: Int?, config: ReadableMap) {
    if (myMedia == null) {
      val contentId = config.getString("av_content_id")
      if (contentId != null) {
        createMediaInstance(contentId)
      }
      return
    }

    val paramList = mapToPropertyList(config)
    myMedia!!.seekStart(cursor!!, *paramList.toTypedArray())
  }

  companion object {
    const val NAME = "ReactNativePianoAnalytics"
  }
}
