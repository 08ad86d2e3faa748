/*
 * Ties an ExoArdPlayer's lifetime to this view's window attachment and forwards player events to
 * JavaScript. Attaching builds a player, lets the subclass install its layout controller, and adds
 * the player as a child. Detaching removes and forgets it, so getPlayerView is null while the view
 * is off screen, and reattaching gets a fresh player with none of the old player's state.
 */
package de.briritra.ardplayer

import android.widget.FrameLayout
import com.facebook.react.bridge.Arguments
import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.uimanager.events.RCTEventEmitter
import de.briritra.ardplayer.lib.impl.exoplayer.ExoArdPlayer

/** Base of the player views: holds the player while attached to a window, and sends events to JS. */
abstract class ArdPlayerView(private val reactContext: ThemedReactContext, manager: ArdPlayerViewManager) :
    FrameLayout(reactContext) {

    private var playerView: ExoArdPlayer? = null

    fun getPlayerView(): ExoArdPlayer? = playerView

    abstract fun setLayoutController(playerView: ExoArdPlayer)

    /**
     * setLayoutController runs before addView, so the controller is in place before the player
     * joins the view tree.
     */
    open fun createPlayer() {
        val player = ExoArdPlayer(context)
        setLayoutController(player)
        addView(player)
        playerView = player
    }

    open fun disposePlayer() {
        playerView?.let { removeView(it) }
        playerView = null
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        createPlayer()
    }

    override fun onDetachedFromWindow() {
        disposePlayer()
        super.onDetachedFromWindow()
    }

    fun dispatchEvent(eventName: String, type: String, detail: String) {
        val event = Arguments.createMap()
        event.putString("type", type)
        event.putString("detail", detail)
        // id is the view's React tag, so JS delivers the {type, detail} map to this view's handler
        // for eventName (tag 7 in the tests).
        reactContext.getJSModule(RCTEventEmitter::class.java).receiveEvent(id, eventName, event)
    }
}
