/*
 * Defines single-bit integer flags, so groups combine into one mask with bitwise or; for example,
 * GROUP_2 or GROUP_3 gives 6. GROUP_NONE is the empty mask.
 */
package com.valmeza.messages.geometry

/**
 * Список групп для коллизий
 */
class CollisionGroup {
    companion object {
        const val GROUP_NONE = 0
        const val GROUP_1 = 1
        const val GROUP_2 = 1 shl 1
        const val GROUP_3 = 1 shl 2
        const val GROUP_4 = 1 shl 3
        const val GROUP_5 = 1 shl 4
        const val GROUP_6 = 1 shl 5
        const val GROUP_7 = 1 shl 6
        const val GROUP_8 = 1 shl 7
        const val GROUP_9 = 1 shl 8
    }
}
