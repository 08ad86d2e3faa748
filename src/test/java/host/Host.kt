/*
 * Drives both React Native packages under Robolectric, with no JS runtime or native bridge.
 * HostContext stands in for the app's bridge context: it hands out the packages' one module and
 * one view manager, and its RCTEventEmitter records every event the views send. Each top-level
 * helper replays one part of a session: Piano init and media calls, creating the view with props,
 * detaching it, reading Cast options the way the framework does, and inflating the prompt
 * resources. HostExample runs these helpers and prints the results, and the test classes assert
 * the same paths, reading Piano output back from ShadowLog.
 */
package host

import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.drawable.GradientDrawable
import android.os.Looper
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.EditText
import androidx.core.graphics.Insets
import com.dorrara.reactnativepianoanalytics.ReactNativePianoAnalyticsModule
import com.dorrara.reactnativepianoanalytics.ReactNativePianoAnalyticsPackage
import com.facebook.react.bridge.*
import com.facebook.react.uimanager.ReactStylesDiffMap
import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.uimanager.events.RCTEventEmitter
import com.google.android.gms.cast.framework.CastOptions
import com.google.android.gms.cast.framework.OptionsProvider
import de.briritra.ardplayer.ArdPlayerAudioView
import de.briritra.ardplayer.ArdPlayerNotificationActionsProvider
import de.briritra.ardplayer.ArdPlayerPackage
import de.briritra.ardplayer.ArdPlayerViewManager
import de.briritra.ardplayer.lib.ArdPlayerLayoutState
import de.briritra.ardplayer.lib.model.Playlist
import de.briritra.ardplayer.lib.model.PlaylistItem
import im.shimo.react.prompt.R
import io.piano.android.analytics.PianoAnalytics
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowLog

// The React Native host's part under Robolectric, HostExample (the README's start), and the tests.

/** Arguments.createMap() builds a native map; the native bridge can't load on the JVM. */
@Implements(Arguments::class)
class ShadowArguments {
    /**
     * JavaOnlyMap is a plain Java WritableMap, so getString reads back what
     * ArdPlayerView.dispatchEvent put into it.
     */
    companion object {
        @JvmStatic
        @Implementation
        fun createMap(): WritableMap = JavaOnlyMap()
    }
}

/** The app's React context and packages; its RCTEventEmitter is JS: it prints and keeps each event. */
class HostContext(private val activity: Activity) : BridgeReactContext(activity.application) {
    /**
     * Holds one line per received event, "tag eventName type detail", in arrival order;
     * ArdPlayerTest compares the whole list.
     */
    val events = mutableListOf<String>()

    private val emitter = object : RCTEventEmitter {
        override fun receiveEvent(targetTag: Int, eventName: String, event: WritableMap?) {
            // A null event map renders as "null null" for type and detail through the string
            // template.
            events += "$targetTag $eventName ${event?.getString("type")} ${event?.getString("detail")}"
            println("to JS: ${events.last()}")
        }

        override fun receiveTouches(eventName: String, touches: WritableArray, changedIndices: WritableArray) {}
    }

    /**
     * Every JS module request gets the same emitter; Class.cast throws ClassCastException for any
     * interface other than RCTEventEmitter.
     */
    override fun <T : JavaScriptModule> getJSModule(jsInterface: Class<T>): T = jsInterface.cast(emitter)

    /**
     * The lookups below ask these packages again on each call, so every call builds a new module
     * or manager.
     */
    private val packages = listOf(ReactNativePianoAnalyticsPackage(), ArdPlayerPackage())

    /**
     * single() holds only because the analytics package is the sole one that supplies native
     * modules; a second module from any package would make it throw.
     */
    fun analyticsModule() = packages.flatMap { it.createNativeModules(this) }.single() as ReactNativePianoAnalyticsModule

    /** The audio view with props, put on screen; then the player's callbacks, a new screen height and a click. */
    fun showPlayer(): ArdPlayerAudioView {
        // Likewise, only ArdPlayerPackage supplies a view manager.
        val manager = packages.flatMap { it.createViewManagers(this) }.single() as ArdPlayerViewManager
        // createView with tag 7 sets the view's id to 7, which is why every recorded event starts
        // with 7; the themed context wraps this host, so the view's events reach the recording
        // emitter.
        val view = manager.createView(7, ThemedReactContext(this, activity, null, -1), null, null, null)
        // Props arrive as JS would send them. This item has no subtitle or image, and
        // ArdPlayerTest expects those to come out as null and an empty string.
        val playlist = JavaOnlyMap.of("items", JavaOnlyArray.of(hashMapOf("title" to "News", "id" to "n1")))
        // The second button has no icon; ArdPlayerTest expects it to come out as an empty string.
        val menu = JavaOnlyArray.of(hashMapOf("title" to "Share", "icon" to "share"), hashMapOf("title" to "Info"))
        // updateProperties routes each key to its @ReactProp setter on the manager.
        manager.updateProperties(view, ReactStylesDiffMap(JavaOnlyMap.of("playlist", playlist, "contextMenu", menu)))
        // setContentView attaches the view to the window, and onAttachedToWindow then creates the
        // player; the !! calls below depend on that.
        activity.setContentView(view)
        // Calls the controller that the view installed, as the player would on user action; each
        // call comes out as one audioPlayerEvent, in this order.
        view.getPlayerView()!!.controller!!.run {
            setLayoutState(ArdPlayerLayoutState.EXPANDED)
            setPlayerUnavailable(true)
            applySafeInsets(Insets.of(0, 24, 0, 0))
            setLayoutGesturesDisabled(true, "drag")
        }
        // A configuration with screenHeightDp 640 yields the event "setLayoutHeight 640".
        view.dispatchConfigurationChanged(Configuration().apply { screenHeightDp = 640 })
        // Clicking button 1 ("Info") yields the event "contextMenuEvent click 1".
        view.getPlayerView()!!.contextMenu!!.buttons[1].onClick()
        return view
    }
}

/**
 * setup() takes the activity through create, start and resume, so it can show views.
 */
fun newActivity(): Activity = Robolectric.buildActivity(Activity::class.java).setup().get()

fun initPiano(module: ReactNativePianoAnalyticsModule) {
    // site is sent as a JS number, so it arrives as the double 7.0; the logged events show site=7.
    module.initPiano(JavaOnlyMap.of("collectDomain", "https://collect.example", "site", 7.0))
    // Runs any tasks that initPiano queued on the main looper before the later calls.
    shadowOf(Looper.getMainLooper()).idle()
}

/**
 * Replays one session: a page event, then a media helper for content c1 with av_show as lasting
 * props, then cursors 0, 4 (pause, resume, seek start) and 20 (seek, stop).
 */
fun callAnalytics(module: ReactNativePianoAnalyticsModule) {
    initPiano(module)
    module.getPianoUser()
    // The null section is passed through, and the log shows section=null; the count 3.0 is logged
    // as 3.0.
    module.sendEvent("page.display", JavaOnlyMap.of("count", 3.0, "section", null))
    module.createMediaInstance("c1")
    module.setMediaProps(JavaOnlyMap.of("av_show", "news"))
    // By the expected log, this first start sends both play and playbackStart, and only these two
    // carry av_player, since props passed to one call go only with that call.
    module.mediaPlaybackStart(0, JavaOnlyMap.of("av_player", "app"))
    module.mediaPlaybackPause(4, JavaOnlyMap())
    module.mediaPlaybackResumed(4, JavaOnlyMap())
    module.mediaSeekStart(4, JavaOnlyMap())
    module.mediaSeek(4, 20, JavaOnlyMap())
    module.mediaPlaybackStop(20, JavaOnlyMap())
}

/**
 * Returns the messages logged under the Piano tag, in order; the stub's sendEvents writes one
 * message per event.
 */
fun analyticsLog(): List<String> = ShadowLog.getLogsForTag(PianoAnalytics.TAG).map { it.msg }

/**
 * Removing the view from its parent detaches it from the window, so disposePlayer drops the
 * player.
 */
fun detach(view: ArdPlayerAudioView) = (view.parent as ViewGroup).removeView(view)

/** As the Cast framework does: the provider's class from the manifest's meta-data, then getCastOptions. */
fun castOptions(context: Context): CastOptions {
    // Without GET_META_DATA, metaData comes back null.
    val metaData = context.packageManager.getApplicationInfo(context.packageName, PackageManager.GET_META_DATA).metaData
    // The !! throws if the manifest names no provider class.
    val provider = Class.forName(metaData.getString("com.google.android.gms.cast.framework.OPTIONS_PROVIDER_CLASS_NAME")!!)
    // getDeclaredConstructor() looks only for a no-argument constructor and throws
    // NoSuchMethodException if the provider has none.
    return (provider.getDeclaredConstructor().newInstance() as OptionsProvider).getCastOptions(context)
}

/**
 * Inflating without a parent means the root's layout params are not applied; the cast fails if the
 * root is not an EditText.
 */
fun promptEditText(context: Context) = LayoutInflater.from(context).inflate(R.layout.edit_text, null) as EditText

/** Plays a React Native app's part for each job and prints what comes back. */
@RunWith(RobolectricTestRunner::class)
class HostExample {
    @Test
    fun run() {
        // Sends Log output, Piano's lines included, to stdout so that the run prints it.
        ShadowLog.stream = System.out
        val activity = newActivity()
        val host = HostContext(activity)
        callAnalytics(host.analyticsModule())
        val view = host.showPlayer()
        detach(view)
        val options = castOptions(activity)
        // substringAfterLast('.') keeps only the last segment of each action string, the same form
        // that castOptionsFromTheManifestsProvider asserts.
        val actions = ArdPlayerNotificationActionsProvider(activity).notificationActions.map { it.action.substringAfterLast('.') }
        println("Cast: ${options.receiverApplicationId} ${options.stopReceiverApplicationWhenEndingSession} " +
            "${options.castMediaOptions!!.notificationOptions!!.skipStepMs} ms $actions")
        // Integer.toHexString prints the ARGB int as hex, without leading zeros.
        println("prompt: ${promptEditText(activity).textCursorDrawable} #${Integer.toHexString(activity.getColor(R.color.prompt_color))} " +
            activity.resources.getResourceEntryName(R.style.ShimoAlertDialogStyle))
    }
}

@RunWith(RobolectricTestRunner::class)
class ReactNativePianoAnalyticsModuleTest {
    /**
     * JUnit creates a new instance for each test, so each test gets its own activity, host and
     * module.
     */
    private val module = HostContext(newActivity()).analyticsModule()

    @Test
    fun eachCallSendsItsEvent() {
        callAnalytics(module)
        // site comes from init. av_content_id and av_show, from createMediaInstance and
        // setMediaProps, go with every media event, while av_player goes only with the call that
        // passed it. page.display carries no media props.
        assertEquals("""
            page.display site=7 count=3.0 section=null
            play site=7 av_content_id=c1 cursor=0 av_show=news av_player=app
            playbackStart site=7 av_content_id=c1 cursor=0 av_show=news av_player=app
            playbackPaused site=7 av_content_id=c1 cursor=4 av_show=news
            playbackResumed site=7 av_content_id=c1 cursor=4 av_show=news
            seekStart site=7 av_content_id=c1 cursor=4 av_show=news
            seek site=7 av_content_id=c1 oldCursor=4 newCursor=20 av_show=news
            playbackStopped site=7 av_content_id=c1 cursor=20 av_show=news
            """.trimIndent(), analyticsLog().joinToString("\n"))
    }

    @Test
    fun firstMediaCallOnlyCreatesTheHelper() {
        initPiano(module)
        module.mediaPlaybackStart(1, JavaOnlyMap())
        module.mediaPlaybackStart(1, JavaOnlyMap.of("av_content_id", "c2"))
        assertEquals(emptyList<String>(), analyticsLog())
        module.mediaSeekStart(2, JavaOnlyMap())
        assertEquals(listOf("seekStart site=7 av_content_id=c2 cursor=2"), analyticsLog())
    }

    @Test(expected = NullPointerException::class)
    fun nullCursorThrows() {
        initPiano(module)
        module.createMediaInstance("c1")
        // A null cursor from JS makes this call throw NullPointerException, which the test
        // requires.
        module.mediaPlaybackStop(null, JavaOnlyMap())
    }
}

@RunWith(RobolectricTestRunner::class)
class ArdPlayerTest {
    private val activity = newActivity()
    private val host = HostContext(activity)

    @Test
    fun propsReachThePlayerItsCallbacksReachJsAndDetachingDropsThem() {
        val view = host.showPlayer()
        val player = view.getPlayerView()!!
        assertTrue(player.reactNativeQuirks)
        // A playlist prop that has only items gives an empty moreOf, currentIndex 0 and an empty
        // moreOfTitle.
        assertEquals(Playlist(listOf(PlaylistItem("News", null, "", "n1")), emptyList(), 0, ""), player.currentPlaylist)
        assertEquals(listOf("Share share", "Info "), player.contextMenu!!.buttons.map { "${it.title} ${it.icon}" })
        assertEquals(listOf(
            "7 audioPlayerEvent setLayoutState EXPANDED",
            "7 audioPlayerEvent setPlayerUnavailable true",
            "7 audioPlayerEvent applySafeInsets ",
            "7 audioPlayerEvent setLayoutGesturesDisabled {\"disabled\":true, \"name\":\"drag\"}",
            "7 audioPlayerEvent setLayoutHeight 640",
            "7 contextMenuEvent click 1",
        ), host.events)

        val item = hashMapOf("title" to "B", "subtitle" to "s", "image" to "i", "id" to "2")
        // A later playlist replaces the whole Playlist: items is now empty, and currentIndex 2.0
        // arrives as the Int 2.
        view.setPlaylist(JavaOnlyMap.of("moreOf", JavaOnlyArray.of(item), "currentIndex", 2.0, "moreOfTitle", "More"))
        assertEquals(Playlist(emptyList(), listOf(PlaylistItem("B", "s", "i", "2")), 2, "More"), player.currentPlaylist)

        // Detaching drops the player; reattaching builds a fresh one that has no playlist or menu,
        // because props set earlier are not replayed.
        detach(view)
        assertNull(view.getPlayerView())
        activity.setContentView(view)
        assertNull(view.getPlayerView()!!.currentPlaylist)
        assertNull(view.getPlayerView()!!.contextMenu)
    }

    @Test
    fun castOptionsFromTheManifestsProvider() {
        val options = castOptions(activity)
        assertEquals("CC1AD845", options.receiverApplicationId)
        assertTrue(options.stopReceiverApplicationWhenEndingSession)
        assertEquals(10_000L, options.castMediaOptions!!.notificationOptions!!.skipStepMs)
        val actions = ArdPlayerNotificationActionsProvider(activity)
        assertEquals(listOf("REWIND", "TOGGLE_PLAYBACK", "FORWARD", "STOP_CASTING"),
            actions.notificationActions.map { it.action.substringAfterLast('.') })
        assertArrayEquals(intArrayOf(0, 1, 2), actions.compactViewActionIndices)

        // Edits the installed app's meta-data in place; the provider reads this key, so the next
        // castOptions call returns the new receiver id.
        shadowOf(activity.packageManager).getInternalMutablePackageInfo(activity.packageName)
            .applicationInfo!!.metaData.putString("de.briritra.ardplayer.CC_RECEIVER_ID", "ABCD1234")
        assertEquals("ABCD1234", castOptions(activity).receiverApplicationId)
    }
}

@RunWith(RobolectricTestRunner::class)
class PromptResourcesTest {
    @Test
    fun resourcesResolveByRsIds() {
        val context = newActivity()
        // The inflated EditText's cursor drawable is a GradientDrawable in the same color as
        // prompt_color.
        assertEquals(0xFF1565C0.toInt(), (promptEditText(context).textCursorDrawable as GradientDrawable).color!!.defaultColor)
        assertEquals(0xFF1565C0.toInt(), context.getColor(R.color.prompt_color))
        // getBoolean defaults to false, so true here means the style sets windowIsFloating.
        val dialog = context.obtainStyledAttributes(R.style.ShimoAlertDialogStyle, intArrayOf(android.R.attr.windowIsFloating))
        assertTrue(dialog.getBoolean(0, false))
        val edit = context.obtainStyledAttributes(R.style.ShimoEditTextStyle, intArrayOf(android.R.attr.textCursorDrawable))
        assertEquals(R.drawable.edit_text_cursor, edit.getResourceId(0, 0))
    }
}
