// Stand-in for the player library's model.
package de.briritra.ardplayer.lib.model

data class PlaylistItem(val title: String, val subtitle: String?, val image: String, val id: String)

data class Playlist(val items: List<PlaylistItem>, val moreOf: List<PlaylistItem>, val currentIndex: Int, val moreOfTitle: String)

class ContextMenuButton(val title: String, val icon: String, val onClick: () -> Unit)

class ContextMenu(val buttons: MutableList<ContextMenuButton>)
