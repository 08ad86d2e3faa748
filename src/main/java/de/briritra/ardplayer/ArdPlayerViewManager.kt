/*
 * Exposes the audio player to React Native as ArdPlayerAudioView. It creates the views, passes the
 * playlist and contextMenu props to the view's own setters, and maps the two direct events that
 * the view dispatches to JS prop names.
 */
package de.briritra.ardplayer

import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.uimanager.SimpleViewManager
import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.uimanager.annotations.ReactProp

class ArdPlayerViewManager : SimpleViewManager<ArdPlayerAudioView>() {

    override fun getName(): String = "ArdPlayerAudioView"

    override fun createViewInstance(context: ThemedReactContext) = ArdPlayerAudioView(context, this)

    @ReactProp(name = "playlist")
    fun setPlaylist(view: ArdPlayerAudioView, playlist: ReadableMap) = view.setPlaylist(playlist)

    @ReactProp(name = "contextMenu")
    fun setContextMenu(view: ArdPlayerAudioView, menu: ReadableArray) = view.setContextMenu(menu)

    /**
     * Direct events reach only the view that sent them; for example, audioPlayerEvent arrives in
     * JS as the onAudioPlayerEvent prop.
     */
    override fun getExportedCustomDirectEventTypeConstants(): Map<String, Any> = mapOf(
        "audioPlayerEvent" to mapOf("registrationName" to "onAudioPlayerEvent"),
        "contextMenuEvent" to mapOf("registrationName" to "onContextMenuEvent"),
    )
}
