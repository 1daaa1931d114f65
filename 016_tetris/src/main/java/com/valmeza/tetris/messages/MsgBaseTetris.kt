package com.valmeza.tetris.messages

import com.fasterxml.jackson.annotation.JsonSubTypes
import com.fasterxml.jackson.annotation.JsonTypeInfo
import java.util.UUID

@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.PROPERTY, property = "@class")
@JsonSubTypes(
        JsonSubTypes.Type(value = MsgBaseTetris::class, name = "com.valmeza.tetris.messages.MsgBaseTetris"),
        JsonSubTypes.Type(value = MsgGameEnded::class, name = "com.valmeza.tetris.messages.MsgGameEnded"),
        JsonSubTypes.Type(value = MsgGameStandings::class, name = "com.valmeza.tetris.messages.MsgGameStandings"),
        JsonSubTypes.Type(value = MsgGameStarted::class, name = "com.valmeza.tetris.messages.MsgGameStarted"),
        JsonSubTypes.Type(value = MsgGetNextFigures::class, name = "com.valmeza.tetris.messages.MsgGetNextFigures"),
        JsonSubTypes.Type(value = MsgNextFigures::class, name = "com.valmeza.tetris.messages.MsgNextFigures"),
        JsonSubTypes.Type(value = MsgPlayerStatus::class, name = "com.valmeza.tetris.messages.MsgPlayerStatus")
)
/**
 * MsgBaseTetris is registered too, so a bare message carrying only gameId can be sent and read
 * back.
 */
open class MsgBaseTetris(open val gameId: UUID)
