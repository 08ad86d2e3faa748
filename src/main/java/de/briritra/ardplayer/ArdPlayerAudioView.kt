/*
 * Audio variant of the player view that forwards layout callbacks from the player to React Native
 * as audioPlayerEvent messages, and turns JS playlist and context-menu data into player models.
 * setLayoutController registers this view as the player's layout controller, which is how those
 * callbacks reach the overrides here. Playlist and menu are kept in fields so createPlayer can
 * hand them to a newly created player, and disposePlayer clears them.
 */
package de.briritra.ardplayer

import android.content.res.Configuration
import android.util.Log
import androidx.core.graphics.Insets
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.ReadableType
import com.facebook.react.uimanager.ThemedReactContext
import de.briritra.ardplayer.lib.ArdPlayerLayoutController
import de.briritra.ardplayer.lib.ArdPlayerLayoutState
import de.briritra.ardplayer.lib.impl.exoplayer.ExoArdPlayer
import de.briritra.ardplayer.lib.model.ContextMenu
import de.briritra.ardplayer.lib.model.ContextMenuButton
import de.briritra.ardplayer.lib.model.Playlist
import de.briritra.ardplayer.lib.model.PlaylistItem

class ArdPlayerAudioView(context: ThemedReactContext, manager: ArdPlayerViewManager) :
    ArdPlayerView(context, manager), ArdPlayerLayoutController {

    companion object {
        const val TAG = "[ArdPlayerAudioView]"
    }
    
    private var playlist: Playlist? = null
    private var contextMenu: ContextMenu? = null
    override var currentLayoutState: ArdPlayerLayoutState = ArdPlayerLayoutState.HIDDEN

    // From ArdPlayerLayoutController
    override fun setLayoutState(state: ArdPlayerLayoutState) {
        Log.v("[ArdPlayerView]", "setLayoutState $state")
        // HIDDEN, COLLAPSED and EXPANDED are sent by name, and any other state dispatches nothing.
        when(state) {
            ArdPlayerLayoutState.HIDDEN -> dispatchEvent("audioPlayerEvent", "setLayoutState", "HIDDEN")
            ArdPlayerLayoutState.COLLAPSED -> dispatchEvent("audioPlayerEvent", "setLayoutState", "COLLAPSED")
            ArdPlayerLayoutState.EXPANDED -> dispatchEvent("audioPlayerEvent", "setLayoutState", "EXPANDED")
            else -> {}
        }
    }
    override fun setPlayerUnavailable(unavailable: Boolean) {
        dispatchEvent("audioPlayerEvent", "setPlayerUnavailable", unavailable.toString())
    }
    override fun applySafeInsets(insets: Insets) {
        // Only signals that insets changed; the inset values are not included in the event.
        dispatchEvent("audioPlayerEvent", "applySafeInsets", "")
    }
    override fun setLayoutGesturesDisabled(disabled: Boolean, lockName: String) {
        // The value is a hand-built JSON string, e.g. disabled=true with lockName drag gives
        // {"disabled":true, "name":"drag"}.
        dispatchEvent("audioPlayerEvent", "setLayoutGesturesDisabled", "{\"disabled\":${disabled}, \"name\":\"${lockName}\"}")
    }
    override fun onConfigurationChanged(newConfig: Configuration?) {
        // A null configuration sends nothing. Otherwise the screen height in dp goes to JS as a
        // string.
        if(newConfig != null) {
            Log.v("[ArdPlayerView]", "!!! onConfigurationChanged $newConfig" + ".screenHeightDp")
            dispatchEvent("audioPlayerEvent", "setLayoutHeight", "${newConfig.screenHeightDp}")
        }
    }
    fun setContextMenu(menu: ReadableArray) {
        contextMenu = ContextMenu(menu.toArrayList().mapIndexed { i, item ->
            val map = item as HashMap<String, String>
            val title = map["title"] ?: ""
            val icon = map["icon"] ?: ""
            ContextMenuButton(title, icon) {
                Log.e(TAG, "ContextMenuButton clicked $icon")
                // The click reports the button's position, so tapping the third entry sends "2".
                dispatchEvent("contextMenuEvent", "click", "$i")
            }
        }.toMutableList())
        // The menu is stored before this call, so if no player exists yet, createPlayer applies it
        // later.
        getPlayerView()?.setAudioContextMenu(contextMenu!!)
    }
    
    fun setPlaylist(playlist: ReadableMap) {
        Log.e(TAG, "setPlaylist $playlist")
        
        // Missing or wrongly typed keys fall back to an empty list, 0 or an empty string through
        // the helpers below.
        this.playlist = Playlist(
            items = playlist.getPlaylistItems("items"),
            moreOf = playlist.getPlaylistItems("moreOf"),
            currentIndex = playlist.getSafeInt("currentIndex"),
            moreOfTitle = playlist.getSafeString("moreOfTitle"),
        )
        
        getPlayerView()?.setPlaylist(this.playlist!!)
    }
    
    fun ReadableMap.getPlaylistItems(name: String): List<PlaylistItem> {
        // Items are read only when the key exists and holds an array, and each element is cast to
        // a string map.
        if(hasKey(name) && getType(name) == ReadableType.Array) {
            return getArray(name)!!.toArrayList().map {
                getPlaylistItem(it as HashMap<String, String>)
            }
        }
        return emptyList()
    }
    
    fun ReadableMap.getSafeInt(name: String): Int {
        return if(hasKey(name) && getType(name) == ReadableType.Number) getInt(name) else 0
    }
    
    fun ReadableMap.getSafeString(name: String): String {
        return if(hasKey(name) && getType(name) == ReadableType.String) getString(name)!! else ""
    }
    
    /**
     * subtitle stays null when absent, while the other fields default to an empty string.
     */
    fun getPlaylistItem(item: HashMap<String, String>): PlaylistItem {
        return PlaylistItem(
            item["title"] ?: "",
            item["subtitle"],
            item["image"] ?: "",
            item["id"] ?: "",
        )
    }
    
    // Override from ArdPlayerView
    override fun setLayoutController(playerView: ExoArdPlayer) {
        playerView.setLayoutController(this)
        
        playerView.enableReactNativeQuirksMode()
    }

    override fun createPlayer() {
        // The base creation runs first, and then the saved playlist and menu are applied to the
        // player view.
        super.createPlayer()
        // deliver saved playlist, if available
        playlist?.let {
            getPlayerView()?.setPlaylist(it)
        }
        contextMenu?.let {
            getPlayerView()?.setAudioContextMenu(it)
        }
    }

    override fun disposePlayer() {
        // Saved state is cleared only when a player view exists. Without one, the playlist and
        // menu are kept.
        getPlayerView()?.let {
            contextMenu = null
            playlist = null
        }
        super.disposePlayer()
    }
}
