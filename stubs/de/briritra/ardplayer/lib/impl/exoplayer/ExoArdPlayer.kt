// Stand-in for the player library's player view: plays nothing, keeps what it is given for a run to see.
package de.briritra.ardplayer.lib.impl.exoplayer

import android.content.Context
import android.view.View
import de.briritra.ardplayer.lib.ArdPlayerLayoutController
import de.briritra.ardplayer.lib.model.ContextMenu
import de.briritra.ardplayer.lib.model.Playlist

class ExoArdPlayer(context: Context) : View(context) {
    var controller: ArdPlayerLayoutController? = null; private set
    var reactNativeQuirks = false; private set
    var currentPlaylist: Playlist? = null; private set
    var contextMenu: ContextMenu? = null; private set

    fun setLayoutController(controller: ArdPlayerLayoutController) { this.controller = controller }
    fun enableReactNativeQuirksMode() { reactNativeQuirks = true }
    fun setPlaylist(playlist: Playlist) { currentPlaylist = playlist }
    fun setAudioContextMenu(menu: ContextMenu) { contextMenu = menu }
}
