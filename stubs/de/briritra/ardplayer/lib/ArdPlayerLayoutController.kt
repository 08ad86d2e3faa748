// Stand-in for the player library's layout controller interface.
package de.briritra.ardplayer.lib

import androidx.core.graphics.Insets

enum class ArdPlayerLayoutState { HIDDEN, COLLAPSED, EXPANDED }

interface ArdPlayerLayoutController {
    var currentLayoutState: ArdPlayerLayoutState
    fun setLayoutState(state: ArdPlayerLayoutState)
    fun setPlayerUnavailable(unavailable: Boolean)
    fun applySafeInsets(insets: Insets)
    fun setLayoutGesturesDisabled(disabled: Boolean, lockName: String)
}
