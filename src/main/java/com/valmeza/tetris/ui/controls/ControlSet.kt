/*
 * Lists the selectable on-screen button layouts, each with a display name and a description split
 * into lines by \n. The companion adds a settings key, a default chosen by platform, and a lookup
 * by ordinal that falls back to that default.
 */
package com.valmeza.tetris.ui.controls

import com.jme3.system.JmeSystem
import com.jme3.system.Platform

enum class ControlSet(val displayName: String, val description: String) {
    NONE("No Controls", "No control buttons displayed (default for desktop)\n• Glass uses full screen space"),
    STANDARD("Standard", "Default button layout:\n• Rotate: Large button at top-right\n• Left/Right: Medium buttons in middle row\n• Down: Medium button at bottom-center\n• Drop: Medium button at very bottom"),
    ROTATED_SWAP("Rotated Swap", "Rotate and drop buttons swapped:\n• Rotate: At bottom (was drop position)\n• Left/Right: Medium buttons in middle row\n• Down: Medium button at bottom-center\n• Drop: Large button at top-right (was rotate)"),
    VERTICAL_COMPACT("Vertical Compact", "Compact vertical layout:\n• Rotate: Large button at top-right\n• Left/Right: At bottom row\n• Down: In middle row (moved up)\n• Drop: Horizontally between down and rotate buttons"),
    VERTICAL_COMPACT_2("Vertical Compact 2", "Vertical compact with swapped rotate/drop:\n• Rotate: Horizontally between down and drop buttons\n• Left/Right: At bottom row\n• Down: In middle row (moved up)\n• Drop: Large button at top-right");

    companion object {
        const val SETTINGS_CONTROL_SET_KEY = "tetris_control_set"

        /**
         * This is a getter, so the platform is checked on every read: STANDARD on Android, NONE
         * elsewhere.
         */
        val DEFAULT_CONTROL_SET: ControlSet
            get() {
                return when {
                    JmeSystem.getPlatform().os == Platform.Os.Android -> STANDARD
                    else -> NONE
                }
            }

        fun fromOrdinal(ordinal: Int): ControlSet {
            // An ordinal outside 0..4, such as -1 or 5, gives the platform default. Reordering the
            // entries changes which set a given number maps to.
            return values().getOrElse(ordinal) { DEFAULT_CONTROL_SET }
        }
    }
}
