package com.valmeza.messages.data.props

import com.fasterxml.jackson.annotation.JsonFormat

/**
 * Serialized as the ordinal, so reordering or inserting constants changes stored meanings.
 */
@JsonFormat(shape = JsonFormat.Shape.NUMBER_INT)
enum class DataObjType {

    STATIC,           // Objects that never move
    REGULAR,          // Regular usual objects
    NPC,              // Moving objects that are not controlled by player(-s)
    PLAYER           // Players themselves

}
